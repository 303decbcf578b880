/*
 * Caches catalog search pages and single head details in memory and mirrors both to one JSON file
 * under the Fabric config directory. openDefault builds the cache and loads that file once. After
 * that, each find hit moves its entry to the most recent end. Each store replaces its entry,
 * evicts the oldest entries beyond the cap and rewrites the whole file. Values are kept as plain
 * Gson holder classes and rebuilt into HeadEntry and HeadCatalogPage objects on each read. Every
 * public method is synchronized on the instance, so both maps and the file writes share one lock.
 */
package com.talvolin.reheaded.client.catalog;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.talvolin.reheaded.ReheadedMod;
import com.talvolin.reheaded.catalog.HeadCatalogPage;
import com.talvolin.reheaded.catalog.HeadCatalogSort;
import com.talvolin.reheaded.catalog.HeadCategory;
import com.talvolin.reheaded.catalog.HeadEntry;
import com.talvolin.reheaded.catalog.HeadSearchScope;
import com.talvolin.reheaded.util.TextureValidator;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;

public final class MinecraftHeadsCatalogCache {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * A file with any other schemaVersion is ignored on load, and the next store overwrites it.
     */
    private static final int SCHEMA_VERSION = 3;
    private static final int MAX_CACHED_PAGES = 96;
    private static final int MAX_CACHED_DETAILS = 256;

    private final Path cachePath;
    /**
     * Insertion order doubles as recency order because touch and the store methods remove and
     * re-put keys, so the first key is always the least recently used. Keys come from pageKey.
     */
    private final LinkedHashMap<String, CachedPageRecord> pages = new LinkedHashMap<>();
    /**
     * Keyed by the trimmed source URL of each head.
     */
    private final LinkedHashMap<String, CachedHeadEntry> details = new LinkedHashMap<>();

    private MinecraftHeadsCatalogCache(Path cachePath) {
        this.cachePath = cachePath;
    }

    /**
     * Read errors are only logged, so this always returns a cache, empty when the file is missing
     * or unreadable.
     */
    public static MinecraftHeadsCatalogCache openDefault() {
        Path cachePath = FabricLoader.getInstance().getConfigDir()
                .resolve("reheaded")
                .resolve("minecraft_heads_catalog_cache.json");
        MinecraftHeadsCatalogCache cache = new MinecraftHeadsCatalogCache(cachePath);
        cache.loadFromDisk();
        return cache;
    }

    public synchronized Optional<HeadCatalogPage> findPage(
            String query,
            HeadCategory category,
            CatalogHeadSource source,
            HeadSearchScope searchScope,
            HeadCatalogSort sort,
            int pageNumber
    ) {
        // Queries that differ only in case or surrounding whitespace, and null versus default
        // arguments, map to the same key.
        String key = pageKey(query, category, source, searchScope, sort, pageNumber);
        CachedPageRecord cachedPage = pages.get(key);
        if (cachedPage == null || cachedPage.page == null) {
            return Optional.empty();
        }

        touch(pages, key, cachedPage);
        // A new HeadCatalogPage is built on every hit, so callers never hold the cached record.
        return Optional.of(toPage(cachedPage.page));
    }

    public synchronized Optional<HeadEntry> findDetail(String sourceUrl) {
        // A null URL becomes "", so null and blank URLs both miss without a lookup.
        String normalizedSourceUrl = normalize(sourceUrl);
        if (normalizedSourceUrl.isBlank()) {
            return Optional.empty();
        }

        CachedHeadEntry cachedEntry = details.get(normalizedSourceUrl);
        if (cachedEntry == null) {
            return Optional.empty();
        }

        touch(details, normalizedSourceUrl, cachedEntry);
        return Optional.of(toEntry(cachedEntry));
    }

    public synchronized void storePage(
            String query,
            HeadCategory category,
            CatalogHeadSource source,
            HeadSearchScope searchScope,
            HeadCatalogSort sort,
            int pageNumber,
            HeadCatalogPage page
    ) {
        if (page == null) {
            return;
        }

        String key = pageKey(query, category, source, searchScope, sort, pageNumber);
        // Removing first matters because put on an existing LinkedHashMap key keeps its old
        // position; this moves a replaced page to the most recent end.
        pages.remove(key);
        pages.put(key, new CachedPageRecord(fromPage(page)));
        prune(pages, MAX_CACHED_PAGES);
        // Every store rewrites the full file synchronously on the calling thread while holding the
        // lock.
        saveToDisk();
    }

    public synchronized void storeDetail(HeadEntry entry) {
        // Details without a source URL or with a texture that TextureValidator rejects are
        // silently not cached. Pages stored through storePage get no such check.
        if (entry == null || entry.sourceUrl().isBlank() || !TextureValidator.isTextureValueRenderable(entry.textureValue())) {
            return;
        }

        String normalizedSourceUrl = normalize(entry.sourceUrl());
        details.remove(normalizedSourceUrl);
        details.put(normalizedSourceUrl, fromEntry(entry));
        prune(details, MAX_CACHED_DETAILS);
        saveToDisk();
    }

    private void loadFromDisk() {
        // A missing file, as on first launch, just leaves both maps empty.
        if (!Files.isRegularFile(cachePath)) {
            return;
        }

        try (Reader reader = Files.newBufferedReader(cachePath, StandardCharsets.UTF_8)) {
            CacheFile cacheFile = GSON.fromJson(reader, CacheFile.class);
            // Gson returns null for an empty file, and that case is treated like a version
            // mismatch.
            if (cacheFile == null || cacheFile.schemaVersion != SCHEMA_VERSION) {
                return;
            }

            // The maps are cleared only after parsing and the version check succeed, so a bad file
            // leaves them untouched.
            pages.clear();
            if (cacheFile.pages != null) {
                // Records with a null key, a null value or no page are dropped, so findPage never
                // sees them.
                cacheFile.pages.entrySet().stream()
                        .filter(entry -> entry.getKey() != null && entry.getValue() != null && entry.getValue().page != null)
                        .forEach(entry -> pages.put(entry.getKey(), entry.getValue()));
            }

            details.clear();
            if (cacheFile.details != null) {
                cacheFile.details.entrySet().stream()
                        .filter(entry -> entry.getKey() != null && entry.getValue() != null)
                        .forEach(entry -> details.put(entry.getKey(), entry.getValue()));
            }

            // Trims files written with larger caps down to the current limits.
            prune(pages, MAX_CACHED_PAGES);
            prune(details, MAX_CACHED_DETAILS);
        } catch (IOException | JsonParseException exception) {
            ReheadedMod.LOGGER.warn("Unable to read Minecraft-Heads catalog cache from {}", cachePath, exception);
        }
    }

    private void saveToDisk() {
        try {
            // The default path always has a parent, the reheaded folder, which is created if
            // missing.
            Files.createDirectories(Objects.requireNonNull(cachePath.getParent()));
            // The writer truncates the existing file, so each save is a full snapshot and not an
            // append.
            try (Writer writer = Files.newBufferedWriter(cachePath, StandardCharsets.UTF_8)) {
                CacheFile cacheFile = new CacheFile();
                cacheFile.schemaVersion = SCHEMA_VERSION;
                // The copies give Gson its own maps to serialize.
                cacheFile.pages = new LinkedHashMap<>(pages);
                cacheFile.details = new LinkedHashMap<>(details);
                GSON.toJson(cacheFile, writer);
            }
        } catch (IOException exception) {
            // A failed write is only logged; the in-memory maps keep the new state and are written
            // again on the next store.
            ReheadedMod.LOGGER.warn("Unable to persist Minecraft-Heads catalog cache to {}", cachePath, exception);
        }
    }

    private static CachedPage fromPage(HeadCatalogPage page) {
        CachedPage cachedPage = new CachedPage();
        cachedPage.pageNumber = page.pageNumber();
        cachedPage.pageSize = page.pageSize();
        cachedPage.totalEntries = page.totalEntries();
        cachedPage.totalPages = page.totalPages();
        cachedPage.entries = page.entries().stream()
                .map(MinecraftHeadsCatalogCache::fromEntry)
                .toList();
        return cachedPage;
    }

    private static HeadCatalogPage toPage(CachedPage cachedPage) {
        // A missing entries list yields an empty page, and null elements are skipped.
        List<HeadEntry> entries = cachedPage.entries == null
                ? List.of()
                : cachedPage.entries.stream()
                        .filter(Objects::nonNull)
                        .map(MinecraftHeadsCatalogCache::toEntry)
                        .toList();

        return new HeadCatalogPage(
                cachedPage.pageNumber,
                cachedPage.pageSize,
                cachedPage.totalEntries,
                Math.max(1, cachedPage.totalPages),
                entries
        );
    }

    private static CachedHeadEntry fromEntry(HeadEntry entry) {
        CachedHeadEntry cachedEntry = new CachedHeadEntry();
        cachedEntry.internalId = normalize(entry.internalId());
        cachedEntry.displayName = normalize(entry.displayName());
        cachedEntry.author = normalize(entry.author());
        // The category is stored as its id, or "" when it is absent.
        cachedEntry.categoryId = entry.category() == null ? "" : entry.category().id();
        // Copied into a new list so the cached record does not share the entry's list.
        cachedEntry.tags = new ArrayList<>(entry.tags());
        cachedEntry.visibleCode = normalize(entry.visibleCode());
        cachedEntry.textureValue = normalize(entry.textureValue());
        cachedEntry.sourceUrl = normalize(entry.sourceUrl());
        cachedEntry.thumbnailUrl = normalize(entry.thumbnailUrl());
        cachedEntry.sortWeight = entry.sortWeight();
        cachedEntry.enabled = entry.enabled();
        return cachedEntry;
    }

    private static HeadEntry toEntry(CachedHeadEntry cachedEntry) {
        // Tags are trimmed and blanks dropped, for example [" a ", "", null] becomes ["a"].
        List<String> tags = cachedEntry.tags == null
                ? List.of()
                : cachedEntry.tags.stream()
                        .filter(Objects::nonNull)
                        .map(String::trim)
                        .filter(tag -> !tag.isEmpty())
                        .toList();

        return new HeadEntry(
                normalize(cachedEntry.internalId),
                normalize(cachedEntry.displayName),
                normalize(cachedEntry.author),
                HeadCategory.fromId(cachedEntry.categoryId).orElse(null),
                tags,
                normalize(cachedEntry.visibleCode),
                normalize(cachedEntry.textureValue),
                normalize(cachedEntry.sourceUrl),
                normalize(cachedEntry.thumbnailUrl),
                cachedEntry.sortWeight,
                cachedEntry.enabled
        );
    }

    private static String pageKey(
            String query,
            HeadCategory category,
            CatalogHeadSource source,
            HeadSearchScope searchScope,
            HeadCatalogSort sort,
            int pageNumber
    ) {
        // Example: query " Creeper ", null category, null source, scope and sort, and page -1 give
        // "custom-heads-api|creeper||NAMES_FIRST|ID_DESCENDING|0".
        String normalizedQuery = normalize(query).toLowerCase(Locale.ROOT);
        String categoryId = category == null ? "" : category.id();
        CatalogHeadSource effectiveSource = source == null ? CatalogHeadSource.CUSTOM_HEADS : source;
        HeadSearchScope effectiveSearchScope = searchScope == null ? HeadSearchScope.NAMES_FIRST : searchScope;
        HeadCatalogSort effectiveSort = sort == null ? HeadCatalogSort.ID_DESCENDING : sort;
        // Negative page numbers are clamped to 0 and share that key.
        return effectiveSource.cacheKey() + "|" + normalizedQuery + "|" + categoryId + "|" + effectiveSearchScope.name() + "|" + effectiveSort.name() + "|" + Math.max(0, pageNumber);
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim();
    }

    // Re-inserts the entry so it becomes the most recently used one.
    private static <K, V> void touch(LinkedHashMap<K, V> map, K key, V value) {
        map.remove(key);
        map.put(key, value);
    }

    // Evicts the least recently used entries until the map fits the limit.
    private static <K, V> void prune(LinkedHashMap<K, V> map, int maxEntries) {
        // Each pass removes the first key, the oldest one; for example 98 entries with a cap of 96
        // take two removals.
        while (map.size() > maxEntries) {
            K firstKey = map.keySet().iterator().next();
            map.remove(firstKey);
        }
    }

    /**
     * Root object of the JSON file; pages and details may be null when read from an older or
     * hand-edited file.
     */
    private static final class CacheFile {
        @SerializedName("schemaVersion")
        int schemaVersion;

        @SerializedName("pages")
        Map<String, CachedPageRecord> pages;

        @SerializedName("details")
        Map<String, CachedHeadEntry> details;
    }

    /**
     * Wraps a page so that a record without one can be detected and skipped on load and lookup.
     */
    private static final class CachedPageRecord {
        @SerializedName("page")
        CachedPage page;

        private CachedPageRecord(CachedPage page) {
            this.page = page;
        }
    }

    private static final class CachedPage {
        @SerializedName("pageNumber")
        int pageNumber;

        @SerializedName("pageSize")
        int pageSize;

        @SerializedName("totalEntries")
        int totalEntries;

        @SerializedName("totalPages")
        int totalPages;

        @SerializedName("entries")
        List<CachedHeadEntry> entries;
    }

    /**
     * Mirrors HeadEntry field by field, with strings stored trimmed and the category kept as its
     * id.
     */
    private static final class CachedHeadEntry {
        @SerializedName("internalId")
        String internalId;

        @SerializedName("displayName")
        String displayName;

        @SerializedName("author")
        String author;

        @SerializedName("categoryId")
        String categoryId;

        @SerializedName("tags")
        List<String> tags;

        @SerializedName("visibleCode")
        String visibleCode;

        @SerializedName("textureValue")
        String textureValue;

        @SerializedName("sourceUrl")
        String sourceUrl;

        @SerializedName("thumbnailUrl")
        String thumbnailUrl;

        @SerializedName("sortWeight")
        int sortWeight;

        @SerializedName("enabled")
        boolean enabled;
    }
}
