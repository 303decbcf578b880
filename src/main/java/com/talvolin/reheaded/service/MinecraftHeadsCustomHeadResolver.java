package com.talvolin.reheaded.service;

import com.talvolin.reheaded.catalog.HeadEntry;
import com.talvolin.reheaded.gameplay.HeadSelectionData;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves Minecraft-Heads custom-head ids and links against the server's persisted API v2
 * snapshot (the file MinecraftHeadsServerCatalogService writes). Nothing is fetched here; the
 * snapshot is read lazily on the first warmup or resolve and kept until resetState().
 */
public final class MinecraftHeadsCustomHeadResolver {
    /**
     * Finds "custom-heads/head/<slug>" at the start or after any '/', case-insensitively, as
     * HeadSelectionData does.
     */
    private static final Pattern CUSTOM_HEAD_PATH_PATTERN = Pattern.compile(
            "(?i)(?:^|/)custom-heads/head/(?<slug>[^/?#]+)"
    );
    private static final Pattern HEAD_ID_PATTERN = Pattern.compile("^(?<id>\\d+)(?:-.+)?$");
    private static final Pattern DIGITS_PATTERN = Pattern.compile("^\\d+$");
    private static final int TAG_SUMMARY_LENGTH = 220;

    private final MinecraftHeadsSnapshotCache persistedSnapshot;
    private final Object loadLock = new Object();
    /**
     * Null until a non-empty snapshot has been read. The index and its maps are immutable, so
     * resolving threads read it without locking.
     */
    private volatile SnapshotIndex index;

    public MinecraftHeadsCustomHeadResolver() {
        this.persistedSnapshot = MinecraftHeadsSnapshotCache.openServerResolver();
    }

    /**
     * Reads the persisted snapshot if it is not loaded yet. Returns true once a non-empty snapshot
     * is loaded, now or earlier.
     */
    public boolean warmupSnapshotFromPersistedCache() {
        return loadPersistedSnapshotIfAvailable() != null;
    }

    /**
     * Forgets the loaded snapshot; the next warmup or resolve reads the file again.
     */
    public void resetState() {
        synchronized (loadLock) {
            index = null;
        }
    }

    /**
     * The link is expected as https://minecraft-heads.com/custom-heads/head/<slug>. It is matched
     * by slug, then by the numeric id the slug starts with.
     */
    public HeadSelectionData resolveCustomHeadUrl(String normalizedUrl) {
        Matcher slugMatcher = CUSTOM_HEAD_PATH_PATTERN.matcher(normalizedUrl == null ? "" : normalizedUrl.trim());
        if (!slugMatcher.find()) {
            throw new IllegalArgumentException("That minecraft-heads link is not a custom head link.");
        }

        String slug = slugMatcher.group("slug");
        SnapshotIndex loaded = requireSnapshot();
        HeadSelectionData selection = loaded.bySlug().get(slug.toLowerCase(Locale.ROOT));
        if (selection == null) {
            Matcher idMatcher = HEAD_ID_PATTERN.matcher(slug);
            if (idMatcher.matches()) {
                selection = loaded.byHeadId().get(canonicalHeadId(idMatcher.group("id")));
            }
        }
        if (selection == null) {
            throw new IllegalStateException("That custom head link was not found in the synced catalog.");
        }
        return selection;
    }

    /**
     * Ids are matched by number, so "007" finds head 7.
     */
    public HeadSelectionData resolveCustomHeadId(String headId) {
        String normalizedId = headId == null ? "" : headId.trim();
        if (!DIGITS_PATTERN.matcher(normalizedId).matches()) {
            throw new IllegalArgumentException("That custom head ID is not valid.");
        }

        HeadSelectionData selection = requireSnapshot().byHeadId().get(canonicalHeadId(normalizedId));
        if (selection == null) {
            throw new IllegalStateException("That custom head ID was not found in the synced catalog.");
        }
        return selection;
    }

    private SnapshotIndex requireSnapshot() {
        SnapshotIndex loaded = loadPersistedSnapshotIfAvailable();
        if (loaded == null) {
            throw new IllegalStateException("The server custom-head catalog is not ready yet.");
        }
        return loaded;
    }

    private SnapshotIndex loadPersistedSnapshotIfAvailable() {
        SnapshotIndex loaded = index;
        if (loaded != null) {
            return loaded;
        }

        synchronized (loadLock) {
            if (index != null) {
                return index;
            }

            List<HeadEntry> entries = persistedSnapshot.readSnapshot().entries();
            // An empty snapshot leaves the resolver unloaded, so the file is read again on the
            // next call until a refresh has written one.
            if (entries.isEmpty()) {
                return null;
            }
            index = SnapshotIndex.of(entries);
            return index;
        }
    }

    private static String canonicalHeadId(String digits) {
        return digits.replaceFirst("^0+(?=\\d)", "");
    }

    /**
     * Disabled entries and entries that would not give a valid head are left out. When keys
     * repeat, the first entry in snapshot order wins.
     */
    private record SnapshotIndex(Map<String, HeadSelectionData> byHeadId, Map<String, HeadSelectionData> bySlug) {
        private static SnapshotIndex of(List<HeadEntry> entries) {
            Map<String, HeadSelectionData> byHeadId = new HashMap<>();
            Map<String, HeadSelectionData> bySlug = new HashMap<>();
            for (HeadEntry entry : entries) {
                if (!entry.enabled()) {
                    continue;
                }

                HeadSelectionData selection = toSelection(entry);
                if (!selection.isValid() || !selection.usesTextureValue()) {
                    continue;
                }

                if (DIGITS_PATTERN.matcher(entry.visibleCode()).matches()) {
                    byHeadId.putIfAbsent(canonicalHeadId(entry.visibleCode()), selection);
                }
                Matcher slugMatcher = CUSTOM_HEAD_PATH_PATTERN.matcher(entry.sourceUrl());
                if (slugMatcher.find()) {
                    String slug = slugMatcher.group("slug");
                    bySlug.putIfAbsent(slug.toLowerCase(Locale.ROOT), selection);
                    Matcher idMatcher = HEAD_ID_PATTERN.matcher(slug);
                    if (idMatcher.matches()) {
                        byHeadId.putIfAbsent(canonicalHeadId(idMatcher.group("id")), selection);
                    }
                }
                bySlug.putIfAbsent(entry.internalId().toLowerCase(Locale.ROOT), selection);
            }
            return new SnapshotIndex(Map.copyOf(byHeadId), Map.copyOf(bySlug));
        }
    }

    private static HeadSelectionData toSelection(HeadEntry entry) {
        return new HeadSelectionData(
                entry.internalId(),
                entry.displayName(),
                entry.visibleCode(),
                entry.textureValue(),
                entry.category() == null ? "" : entry.category().id(),
                "",
                "",
                entry.sourceUrl(),
                truncate(String.join(", ", entry.tags()), TAG_SUMMARY_LENGTH)
        );
    }

    /**
     * Same rule as the browser screen's tag summary: over the limit, the text is cut and ends in
     * "...".
     */
    private static String truncate(String value, int maxLength) {
        if (value.length() <= maxLength) {
            return value;
        }
        return value.substring(0, maxLength - 3) + "...";
    }
}
