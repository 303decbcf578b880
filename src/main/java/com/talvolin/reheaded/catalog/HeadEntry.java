/*
 * Unmodifiable catalog record for one head. The compact constructor trims author and source URL
 * into non-null strings and copies the tags. It also fills a blank visible code from the source
 * URL when the URL has a custom-heads/head/ path whose segment starts with digits.
 */
package com.talvolin.reheaded.catalog;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public record HeadEntry(
        String internalId,
        String displayName,
        /* Optional author metadata; empty when none is provided. */
        String author,
        HeadCategory category,
        List<String> tags,
        String visibleCode,
        String textureValue,
        String sourceUrl,
        String thumbnailUrl,
        int sortWeight,
        boolean enabled
) {
    /**
     * Captures the path segment after custom-heads/head/, ignoring case, and stops at '/', '?' or
     * '#'.
     */
    private static final Pattern CUSTOM_HEAD_PATH_PATTERN = Pattern.compile(
            "(?i)(?:^|/)custom-heads/head/(?<slug>[^/?#]+)"
    );
    /**
     * Accepts digits alone, or digits followed by a hyphen and more text, and keeps only the
     * digits, e.g. slug '1234-red-apple' yields '1234'.
     */
    private static final Pattern HEAD_ID_PATTERN = Pattern.compile(
            "^(?<id>\\d+)(?:-.+)?$"
    );

    public HeadEntry {
        final String normalizedAuthor = author == null ? "" : author.trim();
        final String normalizedSourceUrl = sourceUrl == null ? "" : sourceUrl.trim();
        final String normalizedVisibleCode = normalizeVisibleCode(visibleCode, normalizedSourceUrl);
        // List.copyOf makes the tags unmodifiable and throws on a null list or a null element.
        tags = List.copyOf(tags);

        author = normalizedAuthor;
        sourceUrl = normalizedSourceUrl;
        visibleCode = normalizedVisibleCode;
    }

    private static String normalizeVisibleCode(final String visibleCode, final String sourceUrl) {
        final String normalizedValue = visibleCode == null ? "" : visibleCode.trim();
        // An explicit visible code always takes precedence over the URL, and if the URL yields no
        // code, the code stays empty.
        if (!normalizedValue.isBlank()) {
            return normalizedValue;
        }

        final Matcher matcher = CUSTOM_HEAD_PATH_PATTERN.matcher(sourceUrl == null ? "" : sourceUrl.trim());
        if (!matcher.find()) {
            return "";
        }

        final Matcher idMatcher = HEAD_ID_PATTERN.matcher(matcher.group("slug"));
        if (!idMatcher.matches()) {
            return "";
        }
        return idMatcher.group("id");
    }
}
