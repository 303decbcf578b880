/*
 * Holds the loaded head catalog as unmodifiable lists and maps and answers lookups and paged
 * searches over it. replaceEntries sorts the new entries and builds the id index, the visible-code
 * index and the enabled-only list. Each collection is complete before its volatile field is
 * written, though the four fields are assigned one after another. page is the main query path: a
 * query that HeadSearchService reads as an exact visible code is answered from the code index. Any
 * other query filters the enabled entries by category, searches them and slices out one page.
 */
package com.talvolin.reheaded.catalog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Read-mostly snapshot of the built-in head catalog.
 */
public final class HeadCatalogManager {
    /**
     * Default order is ascending sortWeight, then display name, then internal id, ignoring case,
     * e.g. (5, 'beta'), (0, 'Zed'), (0, 'alpha') sort as alpha, Zed, beta.
     */
    private static final Comparator<HeadEntry> ENTRY_ORDER = Comparator
            .comparingInt(HeadEntry::sortWeight)
            .thenComparing(HeadEntry::displayName, String.CASE_INSENSITIVE_ORDER)
            .thenComparing(HeadEntry::internalId, String.CASE_INSENSITIVE_ORDER);

    private volatile List<HeadEntry> entries = List.of();
    private volatile List<HeadEntry> enabledEntries = List.of();
    private volatile Map<String, HeadEntry> entriesById = Map.of();
    private volatile Map<String, HeadEntry> entriesByVisibleCode = Map.of();

    public void replaceEntries(final List<HeadEntry> newEntries) {
        final List<HeadEntry> sorted = newEntries.stream()
                .sorted(ENTRY_ORDER)
                .toList();
        final Map<String, HeadEntry> indexedEntries = new LinkedHashMap<>(sorted.size());
        final Map<String, HeadEntry> indexedVisibleCodes = new LinkedHashMap<>(sorted.size());
        final List<HeadEntry> mutableEnabled = new ArrayList<>(sorted.size());
        for (final HeadEntry entry : sorted) {
            // If an internal id repeats, the later entry in sorted order replaces the earlier one
            // in this index.
            indexedEntries.put(entry.internalId(), entry);
            if (!entry.visibleCode().isBlank()) {
                // putIfAbsent keeps the first entry in sorted order when several share a visible
                // code, and blank codes are never indexed.
                indexedVisibleCodes.putIfAbsent(entry.visibleCode(), entry);
            }
            if (entry.enabled()) {
                mutableEnabled.add(entry);
            }
        }

        // entries keeps disabled entries as well, so size, allEntries and findById still see them,
        // while search and page use only enabledEntries.
        this.entries = sorted;
        this.enabledEntries = List.copyOf(mutableEnabled);
        this.entriesById = Map.copyOf(indexedEntries);
        this.entriesByVisibleCode = Map.copyOf(indexedVisibleCodes);
    }

    public int size() {
        return entries.size();
    }

    public List<HeadEntry> allEntries() {
        return entries;
    }

    public List<HeadEntry> search(final String query) {
        return search(query, HeadSearchScope.NAMES_FIRST);
    }

    public List<HeadEntry> search(final String query, final HeadSearchScope scope) {
        return HeadSearchService.search(enabledEntries(), query, scope);
    }

    public HeadCatalogPage page(
            final String query,
            final HeadCategory category,
            final int page,
            final int pageSize
    ) {
        return page(query, category, page, pageSize, false, HeadSearchScope.NAMES_FIRST);
    }

    public HeadCatalogPage page(
            final String query,
            final HeadCategory category,
            final int page,
            final int pageSize,
            final boolean reverse
    ) {
        return page(query, category, page, pageSize, reverse, HeadSearchScope.NAMES_FIRST);
    }

    public HeadCatalogPage page(
            final String query,
            final HeadCategory category,
            final int page,
            final int pageSize,
            final boolean reverse,
            final HeadSearchScope scope
    ) {
        return page(query, category, page, pageSize, reverse, scope, null);
    }

    public HeadCatalogPage page(
            final String query,
            final HeadCategory category,
            final int page,
            final int pageSize,
            final boolean reverse,
            final HeadSearchScope scope,
            final HeadCatalogSort sort
    ) {
        // A page size of zero or less becomes 1, which also keeps the page-count division below
        // from dividing by zero.
        final int safePageSize = Math.max(1, pageSize);
        final String exactId = HeadSearchService.exactVisibleCodeQuery(query);
        // An exact-code query skips text search, reverse, scope and sort.
        if (exactId != null) {
            return exactIdPage(exactId, category, safePageSize);
        }

        final List<HeadEntry> candidateEntries = enabledEntries().stream()
                .filter(entry -> category == null || entry.category() == category)
                .toList();
        // The reverse flag flips the candidate list before it reaches HeadSearchService, and a
        // missing sort is passed as a null comparator.
        final List<HeadEntry> filtered = HeadSearchService.search(
                reverse ? reverseEntries(candidateEntries) : candidateEntries,
                query,
                scope,
                sort == null ? null : sort.comparator()
        );

        final int totalEntries = filtered.size();
        // Ceiling division with at least one page even when nothing matches: 0 results give 1
        // page, and 25 results at size 10 give 3.
        final int totalPages = Math.max(1, (totalEntries + safePageSize - 1) / safePageSize);
        // The page index is clamped into range: with 3 pages, -2 becomes 0 and 7 becomes 2, so
        // fromIndex is 20 and toIndex stops at 25.
        final int safePage = Math.max(0, Math.min(page, totalPages - 1));
        final int fromIndex = Math.min(safePage * safePageSize, totalEntries);
        final int toIndex = Math.min(fromIndex + safePageSize, totalEntries);

        return new HeadCatalogPage(
                safePage,
                safePageSize,
                totalEntries,
                totalPages,
                filtered.subList(fromIndex, toIndex)
        );
    }

    public Optional<HeadEntry> findById(final String internalId) {
        return Optional.ofNullable(entriesById.get(internalId));
    }

    private List<HeadEntry> enabledEntries() {
        return enabledEntries;
    }

    private HeadCatalogPage exactIdPage(
            final String exactId,
            final HeadCategory category,
            final int pageSize
    ) {
        final HeadEntry entry = entriesByVisibleCode.get(exactId);
        if (entry == null || !entry.enabled() || (category != null && entry.category() != category)) {
            // No match, a disabled entry and a category mismatch all give an empty one-page
            // result, with no fallback to text search.
            return new HeadCatalogPage(0, pageSize, 0, 1, List.of());
        }
        return new HeadCatalogPage(0, pageSize, 1, 1, List.of(entry));
    }

    private static List<HeadEntry> reverseEntries(final List<HeadEntry> entries) {
        if (entries.size() < 2) {
            return entries;
        }
        // The copy keeps the caller's list untouched, and List.copyOf then snapshots the reversed
        // view.
        final List<HeadEntry> reversed = new ArrayList<>(entries).reversed();
        return List.copyOf(reversed);
    }
}
