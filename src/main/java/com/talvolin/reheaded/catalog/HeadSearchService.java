/*
 * Filters and ranks head entries against a free-text query. A query such as "id 42" is parsed into
 * an exact code and answered with at most one entry: the first whose visible code equals it, or
 * whose internal id equals it or starts with it plus a hyphen. Any other query gives each entry
 * one MatchTier. Internal id, display name and visible code give name tiers, and category name and
 * tags give detail tiers. search puts entries into one bucket per tier, sorts each bucket with the
 * optional comparator and joins the buckets in tier order. The scope decides which buckets are
 * kept.
 */
package com.talvolin.reheaded.catalog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HeadSearchService {
    /**
     * Matches only a whole normalized query such as "id 42", "id:42", "id#42" or "id-42" and
     * captures the digits; "ID: 0042" yields "0042", so leading zeros are kept and codes are
     * compared as text.
     */
    private static final Pattern EXACT_ID_QUERY_PATTERN = Pattern.compile("^id\\s*[:#-]?\\s*(\\d+)\\s*$", Pattern.CASE_INSENSITIVE);

    private HeadSearchService() {
    }

    public static List<HeadEntry> search(List<HeadEntry> source, String query) {
        return search(source, query, HeadSearchScope.NAMES_FIRST);
    }

    public static List<HeadEntry> search(List<HeadEntry> source, String query, HeadSearchScope scope) {
        return search(source, query, scope, null);
    }

    public static List<HeadEntry> search(
        List<HeadEntry> source,
        String query,
        HeadSearchScope scope,
        Comparator<HeadEntry> tieBreaker
    ) {
        // A blank query skips parsing and returns every entry, in source order unless a
        // tie-breaker is given.
        if (query == null || query.isBlank()) {
            return sortEntries(source, tieBreaker);
        }

        ParsedQuery parsedQuery = ParsedQuery.parse(query);
        // An exact-id query ignores scope and tie-breaker and stops at the first hit in source
        // order.
        if (parsedQuery.exactVisibleCode() != null) {
            for (HeadEntry entry : source) {
                if (matchesExactVisibleCode(entry, parsedQuery.exactVisibleCode())) {
                    return List.of(entry);
                }
            }
            return List.of();
        }

        HeadSearchScope effectiveScope = scope == null ? HeadSearchScope.NAMES_FIRST : scope;
        List<HeadEntry> namePrefixMatches = new ArrayList<>();
        List<HeadEntry> nameSubstringMatches = new ArrayList<>();
        List<HeadEntry> detailPrefixMatches = new ArrayList<>();
        List<HeadEntry> detailSubstringMatches = new ArrayList<>();

        // Each entry lands in at most one bucket. Because a name match hides any detail match, an
        // entry that matches both name and tag is dropped under TAGS_ONLY.
        for (HeadEntry entry : source) {
            MatchTier tier = matchTier(entry, parsedQuery.normalizedQuery());
            if (tier == MatchTier.NONE) {
                continue;
            }

            switch (effectiveScope) {
                case NAMES_FIRST -> {
                    if (tier.isNameMatch()) {
                        if (tier == MatchTier.NAME_PREFIX) {
                            namePrefixMatches.add(entry);
                        } else {
                            nameSubstringMatches.add(entry);
                        }
                    } else if (tier == MatchTier.DETAIL_PREFIX) {
                        detailPrefixMatches.add(entry);
                    } else {
                        detailSubstringMatches.add(entry);
                    }
                }
                case NAMES_ONLY -> {
                    if (tier == MatchTier.NAME_PREFIX) {
                        namePrefixMatches.add(entry);
                    } else if (tier == MatchTier.NAME_SUBSTRING) {
                        nameSubstringMatches.add(entry);
                    }
                }
                case TAGS_ONLY -> {
                    if (tier == MatchTier.DETAIL_PREFIX) {
                        detailPrefixMatches.add(entry);
                    } else if (tier == MatchTier.DETAIL_SUBSTRING) {
                        detailSubstringMatches.add(entry);
                    }
                }
            }
        }

        // Sorting each bucket separately means the comparator never moves an entry across tiers;
        // without one, buckets keep source order.
        sortInPlace(namePrefixMatches, tieBreaker);
        sortInPlace(nameSubstringMatches, tieBreaker);
        sortInPlace(detailPrefixMatches, tieBreaker);
        sortInPlace(detailSubstringMatches, tieBreaker);

        List<HeadEntry> results = new ArrayList<>(namePrefixMatches.size()
            + nameSubstringMatches.size()
            + detailPrefixMatches.size()
            + detailSubstringMatches.size());
        results.addAll(namePrefixMatches);
        results.addAll(nameSubstringMatches);
        results.addAll(detailPrefixMatches);
        results.addAll(detailSubstringMatches);
        return List.copyOf(results);
    }

    /**
     * Applies the same tier rules to one entry without ranking.
     */
    public static boolean matches(HeadEntry entry, String query) {
        return matches(entry, query, HeadSearchScope.NAMES_FIRST);
    }

    public static boolean matches(HeadEntry entry, String query, HeadSearchScope scope) {
        // A null or blank query parses to an empty query, which matchTier scores as NAME_PREFIX,
        // so it matches every entry under NAMES_FIRST and NAMES_ONLY but none under TAGS_ONLY.
        ParsedQuery parsedQuery = ParsedQuery.parse(query);
        if (parsedQuery.exactVisibleCode() != null) {
            return matchesExactVisibleCode(entry, parsedQuery.exactVisibleCode());
        }

        MatchTier tier = matchTier(entry, parsedQuery.normalizedQuery());
        HeadSearchScope effectiveScope = scope == null ? HeadSearchScope.NAMES_FIRST : scope;
        return switch (effectiveScope) {
            case NAMES_FIRST -> tier != MatchTier.NONE;
            case NAMES_ONLY -> tier.isNameMatch();
            case TAGS_ONLY -> tier.isDetailMatch();
        };
    }

    /**
     * Returns the captured digits, or null when the query is not an id query.
     */
    public static String exactVisibleCodeQuery(String query) {
        return ParsedQuery.parse(query).exactVisibleCode();
    }

    private static MatchTier matchTier(HeadEntry entry, String query) {
        // Only reachable from matches, because search returns early on blank queries.
        if (query.isEmpty()) {
            return MatchTier.NAME_PREFIX;
        }

        // The best of the three name fields wins; for example, a prefix hit on the display name
        // beats a substring hit on the internal id.
        MatchTier nameMatch = bestTier(
            bestTier(
                matchText(entry.internalId(), query),
                matchText(entry.displayName(), query)
            ),
            matchText(entry.visibleCode(), query)
        );

        MatchTier detailMatch = MatchTier.NONE;
        if (entry.category() != null) {
            detailMatch = asDetailTier(matchText(entry.category().displayName(), query));
        }
        for (String tag : entry.tags()) {
            detailMatch = bestTier(detailMatch, asDetailTier(matchText(tag, query)));
        }

        // Any name tier outranks every detail tier, so detail results matter only when no name
        // field matches.
        if (nameMatch.isNameMatch()) {
            return nameMatch;
        }
        if (detailMatch.isDetailMatch()) {
            return detailMatch;
        }
        return MatchTier.NONE;
    }

    /**
     * Reports generic prefix/substring results with the NAME_ tiers; asDetailTier relabels them
     * for category and tags. With text "Red Apple", "app" gives NAME_PREFIX, "ppl" gives
     * NAME_SUBSTRING and "pear" gives NONE.
     */
    private static MatchTier matchText(String rawText, String normalizedQuery) {
        String text = normalize(rawText);
        if (text.isEmpty() || normalizedQuery.isEmpty()) {
            return MatchTier.NONE;
        }
        if (containsWordPrefix(text, normalizedQuery)) {
            return MatchTier.NAME_PREFIX;
        }
        if (text.contains(normalizedQuery)) {
            return MatchTier.NAME_SUBSTRING;
        }
        return MatchTier.NONE;
    }

    /**
     * Tries the query at each position where a run of letters or digits starts. The query may span
     * spaces, so "apple pie" matches "green apple pie", and "block" matches "mushroom_block"
     * because an underscore ends a word.
     */
    private static boolean containsWordPrefix(String text, String query) {
        int textLength = text.length();
        int queryLength = query.length();
        for (int index = 0; index < textLength; index++) {
            if (!Character.isLetterOrDigit(text.charAt(index))) {
                continue;
            }

            if (index > 0 && Character.isLetterOrDigit(text.charAt(index - 1))) {
                continue;
            }

            if (index + queryLength <= textLength && text.regionMatches(index, query, 0, queryLength)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lower priority is better. The two flags split the four real tiers into name and detail
     * halves, and NONE is neither.
     */
    private enum MatchTier {
        NAME_PREFIX(0, true, false),
        NAME_SUBSTRING(1, true, false),
        DETAIL_PREFIX(2, false, true),
        DETAIL_SUBSTRING(3, false, true),
        NONE(4, false, false);

        private final int priority;
        private final boolean nameMatch;
        private final boolean detailMatch;

        MatchTier(int priority, boolean nameMatch, boolean detailMatch) {
            this.priority = priority;
            this.nameMatch = nameMatch;
            this.detailMatch = detailMatch;
        }

        private boolean isNameMatch() {
            return this.nameMatch;
        }

        private boolean isDetailMatch() {
            return this.detailMatch;
        }
    }

    private static MatchTier bestTier(MatchTier left, MatchTier right) {
        // On equal priority the left tier is kept.
        return left.priority <= right.priority ? left : right;
    }

    private static MatchTier asDetailTier(MatchTier tier) {
        return switch (tier) {
            case NAME_PREFIX -> MatchTier.DETAIL_PREFIX;
            case NAME_SUBSTRING -> MatchTier.DETAIL_SUBSTRING;
            // DETAIL_ tiers and NONE pass through unchanged.
            default -> tier;
        };
    }

    private static List<HeadEntry> sortEntries(List<HeadEntry> source, Comparator<HeadEntry> tieBreaker) {
        if (tieBreaker == null || source.size() < 2) {
            return List.copyOf(source);
        }
        List<HeadEntry> ordered = new ArrayList<>(source);
        ordered.sort(tieBreaker);
        return List.copyOf(ordered);
    }

    /**
     * Sorts the caller's list in place. List.sort is stable, so entries the comparator treats as
     * equal keep source order.
     */
    private static void sortInPlace(List<HeadEntry> source, Comparator<HeadEntry> tieBreaker) {
        if (tieBreaker == null || source.size() <= 1) {
            return;
        }
        source.sort(tieBreaker);
    }

    private static boolean matchesExactVisibleCode(HeadEntry entry, String exactVisibleCode) {
        if (entry == null || exactVisibleCode == null || exactVisibleCode.isBlank()) {
            return false;
        }
        // The exact code holds only digits, so a visible code matches only if it is those digits
        // after trimming.
        if (normalize(entry.visibleCode()).equals(exactVisibleCode)) {
            return true;
        }

        String internalId = normalize(entry.internalId());
        // Code "42" matches internal ids "42" and "42-red" but not "420".
        return internalId.equals(exactVisibleCode) || internalId.startsWith(exactVisibleCode + "-");
    }

    private static String normalize(String value) {
        // Null becomes an empty string, which matchText treats as no match.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private record ParsedQuery(String normalizedQuery, String exactVisibleCode) {
        /**
         * Normalizes by trimming and lowercasing; an exact code is set only when the id pattern
         * matches the entire normalized text.
         */
        private static ParsedQuery parse(String query) {
            String normalized = normalize(query);
            if (normalized.isEmpty()) {
                return new ParsedQuery("", null);
            }

            Matcher matcher = EXACT_ID_QUERY_PATTERN.matcher(normalized);
            if (matcher.matches()) {
                return new ParsedQuery(normalized, matcher.group(1));
            }

            return new ParsedQuery(normalized, null);
        }
    }
}
