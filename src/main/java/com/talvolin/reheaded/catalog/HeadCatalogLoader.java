/*
 * Reads a JSON head catalog from the classpath with Gson and turns it into a validated,
 * unmodifiable list of HeadEntry records. loadBundledCatalog opens the resource as UTF-8 and
 * decodes it into the private CatalogFile and CatalogHeadEntry mirrors. validateEntries then
 * checks the schema version, rejects an empty catalog and duplicate ids, and converts each raw
 * entry through toHeadEntry. A missing resource, an I/O or JSON error, or invalid content is
 * reported as IllegalStateException with the resource path in the message.
 */
package com.talvolin.reheaded.catalog;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

public final class HeadCatalogLoader {
    private static final Gson GSON = new Gson();

    private HeadCatalogLoader() {
    }

    public static List<HeadEntry> loadBundledCatalog(final String resourcePath) {
        // The class loader resolves the path from the classpath root without a leading slash, as
        // in DEFAULT_CATALOG_RESOURCE.
        try (InputStream inputStream = HeadCatalogLoader.class.getClassLoader().getResourceAsStream(resourcePath)) {
            if (inputStream == null) {
                throw new IllegalStateException("Missing bundled catalog resource: " + resourcePath);
            }

            try (Reader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
                final CatalogFile catalogFile = decodeJson(reader, CatalogFile.class);
                // Gson returns null rather than throwing when the input holds no JSON value, such
                // as an empty file.
                if (catalogFile == null) {
                    throw new IllegalStateException("Bundled catalog resource is empty: " + resourcePath);
                }

                return validateEntries(catalogFile, resourcePath);
            }
        } catch (final IOException | JsonParseException exception) {
            // Checked I/O errors and Gson parse errors are wrapped into the same unchecked
            // exception type used for validation failures.
            throw new IllegalStateException("Unable to read bundled catalog resource: " + resourcePath, exception);
        }
    }

    private static <T> T decodeJson(final Reader reader, final Class<T> type) {
        return GSON.fromJson(reader, type);
    }

    private static List<HeadEntry> validateEntries(final CatalogFile catalogFile, final String resourcePath) {
        // A missing schemaVersion field leaves the int at 0, so it is rejected here too.
        if (catalogFile.schemaVersion != 1) {
            throw new IllegalStateException("Unsupported bundled catalog schema version "
                    + catalogFile.schemaVersion
                    + " in "
                    + resourcePath);
        }

        // A missing entries array and an empty one are both rejected.
        if (catalogFile.entries == null || catalogFile.entries.isEmpty()) {
            throw new IllegalStateException("Bundled catalog contains no entries: " + resourcePath);
        }

        final Set<String> seenIds = new LinkedHashSet<>();
        final List<HeadEntry> entries = new ArrayList<>(catalogFile.entries.size());

        for (final CatalogHeadEntry rawEntry : catalogFile.entries) {
            final HeadEntry entry = toHeadEntry(rawEntry, resourcePath);
            // Ids are compared after trimming but case-sensitively, so 'Foo' and 'foo' both pass.
            if (!seenIds.add(entry.internalId())) {
                throw new IllegalStateException("Duplicate bundled head id '"
                        + entry.internalId()
                        + "' in "
                        + resourcePath);
            }

            entries.add(entry);
        }

        // The list keeps file order; HeadCatalogManager.replaceEntries sorts it later.
        return List.copyOf(entries);
    }

    private static HeadEntry toHeadEntry(final CatalogHeadEntry raw, final String resourcePath) {
        if (raw == null) {
            throw new IllegalStateException("Bundled catalog contains a null entry in " + resourcePath);
        }

        final String internalId = requireText(raw.internalId, "internal id", resourcePath);
        final String displayName = requireText(raw.displayName, "display name", resourcePath);
        final String author = normalizeOptional(raw.author);
        // The category is matched through HeadCategory.fromId, so a missing or unknown category
        // rejects the whole catalog, not just this entry.
        final HeadCategory category = HeadCategory.fromId(raw.category)
                .orElseThrow(() -> new IllegalStateException("Unknown category '"
                        + raw.category
                        + "' for bundled head '"
                        + internalId
                        + "' in "
                        + resourcePath));
        final String visibleCode = requireText(raw.visibleCode, "visible code", resourcePath);
        final String textureValue = requireText(raw.textureValue, "texture value", resourcePath);
        final List<String> tags = normalizeTags(raw.tags);
        final String sourceUrl = normalizeOptional(raw.sourceUrl);
        final String thumbnailUrl = normalizeOptional(raw.thumbnailUrl);
        // Absent optional fields get defaults: sortWeight becomes 0 and enabled becomes true, so
        // only an explicit false disables an entry.
        final int sortWeight = raw.sortWeight == null ? 0 : raw.sortWeight;
        final boolean enabled = raw.enabled == null || raw.enabled;

        return new HeadEntry(
                internalId,
                displayName,
                author,
                category,
                tags,
                visibleCode,
                textureValue,
                sourceUrl,
                thumbnailUrl,
                sortWeight,
                enabled
        );
    }

    private static List<String> normalizeTags(final List<String> rawTags) {
        if (rawTags == null || rawTags.isEmpty()) {
            return List.of();
        }

        // Drops null and blank tags, trims and lower-cases the rest, and removes duplicates in
        // first-seen order, e.g. [' Red', 'red', null, ''] becomes ['red'].
        return rawTags.stream()
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter(tag -> !tag.isEmpty())
                .map(tag -> tag.toLowerCase(Locale.ROOT))
                .distinct()
                .toList();
    }

    private static String requireText(final String value, final String label, final String resourcePath) {
        // A required string must contain a non-whitespace character, and the trimmed value is
        // stored.
        if (value == null || value.isBlank()) {
            throw new IllegalStateException("Missing " + label + " in bundled catalog resource " + resourcePath);
        }

        return value.trim();
    }

    private static String normalizeOptional(final String value) {
        // Null and blank both become empty, so later code never gets null for these fields.
        return value == null || value.isBlank() ? "" : value.trim();
    }

    /**
     * Gson mirror of the top-level JSON object, filled reflectively, which is why the fields carry
     * unused warnings.
     */
    private static final class CatalogFile {
        @SuppressWarnings("unused")
        @SerializedName("schemaVersion")
        int schemaVersion;

        @SuppressWarnings("unused")
        @SerializedName("entries")
        List<CatalogHeadEntry> entries;
    }

    /**
     * Raw mirror of one entry; the boxed Integer and Boolean let a missing field be told apart
     * from 0 or false.
     */
    private static final class CatalogHeadEntry {
        @SuppressWarnings("unused")
        @SerializedName("internalId")
        String internalId;

        @SuppressWarnings("unused")
        @SerializedName("displayName")
        String displayName;

        @SuppressWarnings("unused")
        @SerializedName("author")
        String author;

        @SuppressWarnings("unused")
        @SerializedName("category")
        String category;

        @SuppressWarnings("unused")
        @SerializedName("tags")
        List<String> tags;

        @SuppressWarnings("unused")
        @SerializedName("visibleCode")
        String visibleCode;

        @SuppressWarnings("unused")
        @SerializedName("textureValue")
        String textureValue;

        @SuppressWarnings("unused")
        @SerializedName("sourceUrl")
        String sourceUrl;

        @SuppressWarnings("unused")
        @SerializedName("thumbnailUrl")
        String thumbnailUrl;

        @SuppressWarnings("unused")
        @SerializedName("sortWeight")
        Integer sortWeight;

        @SuppressWarnings("unused")
        @SerializedName("enabled")
        Boolean enabled;
    }
}
