/*
 * Sort orders for catalog results, each turned into a comparator that ranks entries either by
 * numeric visible code or by display name, with the other key breaking ties.
 */
package com.talvolin.reheaded.catalog;

import java.util.Comparator;

public enum HeadCatalogSort {
    ID_DESCENDING,
    ID_ASCENDING,
    NAME_DESCENDING,
    NAME_ASCENDING;

    public Comparator<HeadEntry> comparator() {
        // Name first, then visible code, then internal id, all ignoring case.
        final Comparator<HeadEntry> stableName = Comparator
                .comparing(HeadEntry::displayName, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(HeadEntry::visibleCode, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(HeadEntry::internalId, String.CASE_INSENSITIVE_ORDER);
        final Comparator<HeadEntry> reverseStableName = stableName.reversed();
        return switch (this) {
            case ID_DESCENDING -> Comparator
                    .comparingInt(HeadCatalogSort::numericVisibleCode)
                    .reversed()
                    .thenComparing(stableName);
            case ID_ASCENDING -> Comparator
                    .comparingInt(HeadCatalogSort::numericVisibleCode)
                    .thenComparing(stableName);
            // Both name orders break any remaining ties by numeric code, in descending order.
            case NAME_DESCENDING -> reverseStableName.thenComparing(Comparator
                    .comparingInt(HeadCatalogSort::numericVisibleCode)
                    .reversed());
            case NAME_ASCENDING -> stableName.thenComparing(Comparator
                    .comparingInt(HeadCatalogSort::numericVisibleCode)
                    .reversed());
        };
    }

    private static int numericVisibleCode(final HeadEntry entry) {
        if (entry == null) {
            return 0;
        }
        final String code = entry.visibleCode() == null ? "" : entry.visibleCode().trim();
        // A code with any non-digit falls back to sortWeight. An empty code passes allMatch but
        // fails parseInt, as does a number too large for an int, and both also fall back, e.g.
        // '1042' ranks as 1042 while 'abc' ranks as its sortWeight.
        if (!code.chars().allMatch(Character::isDigit)) {
            return entry.sortWeight();
        }
        try {
            return Integer.parseInt(code);
        } catch (final NumberFormatException ignored) {
            return entry.sortWeight();
        }
    }
}
