/*
 * Saves a list of head catalog entries as a versioned JSON snapshot under the loader's config
 * directory and reads it back. Each factory method picks a file: the default cache reads and
 * writes one shared file. The client-catalog and server-resolver caches write their own files, but
 * read the shared file while their own does not exist yet. Reading maps stored records through
 * toEntry and writing maps entries through fromEntry, and both sides trim strings and turn nulls
 * into empty strings. Read and write I/O errors are logged and become an empty result or a skipped
 * write instead of an exception.
 */
package com.talvolin.reheaded.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.talvolin.reheaded.ReheadedMod;
import com.talvolin.reheaded.catalog.HeadCategory;
import com.talvolin.reheaded.catalog.HeadEntry;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.fabricmc.loader.api.FabricLoader;

import org.jspecify.annotations.Nullable;

public final class MinecraftHeadsSnapshotCache {
    /**
     * Disabling HTML escaping makes Gson write characters such as <, >, = and & in URLs and
     * texture values as they are, not as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Reads accept any schemaVersion from 1 up to this value, and every write stamps this value.
     */
    private static final int SCHEMA_VERSION = 2;
    /**
     * The default cache's own file, which is also the fallback read source for the client and
     * server caches.
     */
    private static final String LEGACY_FILE_NAME = "minecraft_heads_snapshot.json";

    private final Path cachePath;
    /**
     * Only read, and only when cachePath is not a regular file; it is never written to.
     */
    private final @Nullable Path fallbackReadPath;

    private MinecraftHeadsSnapshotCache(Path cachePath, @Nullable Path fallbackReadPath) {
        this.cachePath = cachePath;
        this.fallbackReadPath = fallbackReadPath;
    }

    public static MinecraftHeadsSnapshotCache openDefault() {
        Path root = FabricLoader.getInstance().getConfigDir().resolve("reheaded");
        return new MinecraftHeadsSnapshotCache(root.resolve(LEGACY_FILE_NAME), null);
    }

    public static MinecraftHeadsSnapshotCache openClientCatalog() {
        Path root = FabricLoader.getInstance().getConfigDir().resolve("reheaded");
        return new MinecraftHeadsSnapshotCache(
            root.resolve("minecraft_heads_catalog_snapshot.json"),
            root.resolve(LEGACY_FILE_NAME)
        );
    }

    public static MinecraftHeadsSnapshotCache openServerResolver() {
        Path root = FabricLoader.getInstance().getConfigDir().resolve("reheaded");
        return new MinecraftHeadsSnapshotCache(
            root.resolve("minecraft_heads_server_snapshot.json"),
            root.resolve(LEGACY_FILE_NAME)
        );
    }

    /**
     * Reads the file chosen by resolveReadPath and returns its non-null entries with the sync
     * time. It returns empty data (no entries, time 0) when no file exists, the file is unreadable
     * or malformed, or its schema is outside 1..SCHEMA_VERSION.
     */
    public synchronized SnapshotData readSnapshot() {
        Path sourcePath = resolveReadPath();
        if (sourcePath == null) {
            return SnapshotData.empty();
        }

        try (Reader reader = Files.newBufferedReader(sourcePath, StandardCharsets.UTF_8)) {
            SnapshotFile file = GSON.fromJson(reader, SnapshotFile.class);
            // Gson yields null for an empty document, and a file with no schemaVersion field
            // leaves the int at 0, so both are treated as unusable.
            if (file == null || file.entries == null || file.schemaVersion < 1 || file.schemaVersion > SCHEMA_VERSION) {
                return SnapshotData.empty();
            }

            List<HeadEntry> entries = new ArrayList<>();
            for (CachedHeadEntry cachedEntry : file.entries) {
                HeadEntry entry = toEntry(cachedEntry);
                if (entry != null) {
                    entries.add(entry);
                }
            }

            // Older snapshots carry no sync time; fall back to the file's modification time.
            long syncedAtEpochMillis = file.syncedAtEpochMillis > 0L ? file.syncedAtEpochMillis : readLastModifiedEpochMillis(sourcePath);
            // List.copyOf hands callers an unmodifiable list.
            return new SnapshotData(List.copyOf(entries), syncedAtEpochMillis);
        } catch (IOException | JsonParseException exception) {
            ReheadedMod.LOGGER.warn("Unable to read Minecraft-Heads snapshot cache from {}", sourcePath, exception);
            return SnapshotData.empty();
        }
    }

    /**
     * Overwrites cachePath with the non-null entries. A null list, an empty list or a list of only
     * nulls writes nothing, so an existing snapshot is never replaced by an empty one. A negative
     * sync time is stored as 0, which readSnapshot treats as missing and replaces with the file's
     * modification time.
     */
    public synchronized void storeEntries(List<HeadEntry> entries, long syncedAtEpochMillis) {
        if (entries == null || entries.isEmpty()) {
            return;
        }

        SnapshotFile file = new SnapshotFile();
        file.schemaVersion = SCHEMA_VERSION;
        file.syncedAtEpochMillis = Math.max(0L, syncedAtEpochMillis);
        List<CachedHeadEntry> cachedEntries = new ArrayList<>(entries.size());
        for (HeadEntry entry : entries) {
            if (entry == null) {
                continue;
            }
            cachedEntries.add(fromEntry(entry));
        }
        file.entries = cachedEntries;
        // For example, [null, null] passes the first check but leaves no cached entries, so the
        // method returns here without touching the file.
        if (file.entries.isEmpty()) {
            return;
        }

        try {
            // Every factory builds cachePath under the config directory, so it has a parent; the
            // directories are created on the first write.
            Files.createDirectories(Objects.requireNonNull(cachePath.getParent()));
            // Default open options create the file or truncate an existing one before the JSON is
            // written.
            try (Writer writer = Files.newBufferedWriter(cachePath, StandardCharsets.UTF_8)) {
                GSON.toJson(file, writer);
            }
        } catch (IOException exception) {
            ReheadedMod.LOGGER.warn("Unable to persist Minecraft-Heads snapshot cache to {}", cachePath, exception);
        }
    }

    /**
     * Prefers this cache's own file and falls back only when that file is absent; null means
     * neither file exists.
     */
    private @Nullable Path resolveReadPath() {
        if (Files.isRegularFile(cachePath)) {
            return cachePath;
        }
        if (fallbackReadPath != null && Files.isRegularFile(fallbackReadPath)) {
            return fallbackReadPath;
        }
        return null;
    }

    /**
     * Returns 0 when the time cannot be read, and clamps times before the epoch to 0.
     */
    private static long readLastModifiedEpochMillis(Path sourcePath) {
        try {
            return Math.max(0L, Files.getLastModifiedTime(sourcePath).toMillis());
        } catch (IOException exception) {
            return 0L;
        }
    }

    /**
     * A null category is stored as an empty id; tags are copied into a fresh list for
     * serialization.
     */
    private static CachedHeadEntry fromEntry(HeadEntry entry) {
        CachedHeadEntry cached = new CachedHeadEntry();
        cached.internalId = normalize(entry.internalId());
        cached.displayName = normalize(entry.displayName());
        cached.author = normalize(entry.author());
        cached.categoryId = entry.category() == null ? "" : entry.category().id();
        cached.tags = new ArrayList<>(entry.tags());
        cached.visibleCode = normalize(entry.visibleCode());
        cached.textureValue = normalize(entry.textureValue());
        cached.sourceUrl = normalize(entry.sourceUrl());
        cached.thumbnailUrl = normalize(entry.thumbnailUrl());
        cached.sortWeight = entry.sortWeight();
        cached.enabled = entry.enabled();
        return cached;
    }

    /**
     * A null record gives null, which readSnapshot skips. Tags are trimmed, and null or blank tags
     * are dropped, so [" red ", null, ""] becomes ["red"]. Category ids that HeadCategory.fromId
     * does not resolve become a null category.
     */
    private static HeadEntry toEntry(CachedHeadEntry cachedEntry) {
        if (cachedEntry == null) {
            return null;
        }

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

    /**
     * Null turns into "", so no string field that is stored or loaded is ever null.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Result of a read; a syncedAtEpochMillis of 0 means no time is known.
     */
    public record SnapshotData(List<HeadEntry> entries, long syncedAtEpochMillis) {
        private static SnapshotData empty() {
            return new SnapshotData(List.of(), 0L);
        }
    }

    /**
     * JSON shape of the snapshot file; fields missing from the JSON keep Java defaults (0 or
     * null).
     */
    private static final class SnapshotFile {
        @SerializedName("schemaVersion")
        int schemaVersion;
        @SerializedName("syncedAtEpochMillis")
        long syncedAtEpochMillis;
        @SerializedName("entries")
        List<@Nullable CachedHeadEntry> entries;
    }

    /**
     * One stored entry; sortWeight and enabled fall back to 0 and false when absent from the JSON.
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
