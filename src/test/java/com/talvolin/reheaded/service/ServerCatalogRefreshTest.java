/*
 * Runs MinecraftHeadsServerCatalogService.refreshSnapshotAsync against catalog API answers served
 * from the stubs/web files, each test in its own temporary game directory. The first test checks
 * that a page asked for during the first download fails with "still syncing". It then checks that
 * the persisted snapshot holds every head in heads.json with its name, position, texture and tags.
 * The second test seeds a snapshot, refreshes with an app id the API rejects, and checks that the
 * API error is logged and that the earlier entries and sync time stay in memory and on disk.
 */
package com.talvolin.reheaded.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talvolin.reheaded.catalog.HeadCatalogSort;
import com.talvolin.reheaded.catalog.HeadCategory;
import com.talvolin.reheaded.catalog.HeadEntry;
import com.talvolin.reheaded.catalog.HeadSearchScope;
import com.talvolin.reheaded.util.TextureValueCodec;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

// MinecraftHeadsServerCatalogService.refreshSnapshotAsync against the Minecraft-Heads API stand-in (stubs/web).
@ExtendWith(WebServicesTestSupport.class)
class ServerCatalogRefreshTest {
    @Test
    void refreshLoadsEveryApiPageWithCategoriesAndTagNames(@TempDir Path gameDir) throws Exception {
        WebServicesTestSupport.setUpServerGame(gameDir, WebServicesTestSupport.KNOWN_APP);
        MinecraftHeadsServerCatalogService service = new MinecraftHeadsServerCatalogService();

        CompletableFuture<Boolean> refresh = service.refreshSnapshotAsync();
        // While the first refresh downloads its pages (2 s apart), a page asks the caller to wait
        // instead of blocking until the download ends.
        Thread.sleep(500);
        // Half a second in, the download is inside its first 2 s gap, so the page is refused at
        // once and the refresh is not yet done.
        IllegalStateException syncing = assertThrows(IllegalStateException.class,
            () -> service.page("", null, HeadSearchScope.NAMES_FIRST, HeadCatalogSort.ID_DESCENDING, 0));
        assertTrue(syncing.getMessage().contains("still syncing"), syncing.getMessage());
        assertFalse(refresh.isDone());
        assertTrue(refresh.get(60, TimeUnit.SECONDS));

        // 95 heads at 40 per API page: every page is fetched and each head keeps its API position.
        JsonArray heads = JsonParser.parseString(Files.readString(Path.of("stubs/web/heads.json"))).getAsJsonArray();
        // Read back from disk, so this checks what was stored and not only what the service holds
        // in memory.
        MinecraftHeadsSnapshotCache.SnapshotData persisted = MinecraftHeadsSnapshotCache.openServerResolver().readSnapshot();
        // toMap throws on a duplicate key, so a map as large as the head list also shows that each
        // visible code is unique.
        Map<String, HeadEntry> byCode = persisted.entries().stream()
            .collect(Collectors.toMap(HeadEntry::visibleCode, Function.identity()));
        assertEquals(heads.size(), byCode.size());
        for (int position = 0; position < heads.size(); position++) {
            JsonObject head = heads.get(position).getAsJsonObject();
            HeadEntry entry = byCode.get(head.get("id").getAsString());
            assertEquals(head.get("name").getAsString(), entry.displayName());
            // The sort weight is the head's index in the API order, e.g. the first head in
            // heads.json has weight 0.
            assertEquals(position, entry.sortWeight());
            // The stored texture value must decode to the textures host URL followed by the head's
            // hash.
            assertEquals("http://textures.minecraft.net/texture/" + head.get("hash").getAsString(),
                TextureValueCodec.extractSkinUrl(entry.textureValue()).orElseThrow());
        }
        // An empty query with no category counts every head in the refreshed snapshot.
        assertEquals(heads.size(), service.page("", null, HeadSearchScope.NAMES_FIRST, HeadCatalogSort.ID_DESCENDING, 0).totalEntries());
        // The sync time the service reports is the one persisted with the snapshot.
        assertEquals(service.snapshotSyncedAtEpochMillis(), persisted.syncedAtEpochMillis());

        // "Food & Drinks" matches the local category; tag ids are named, text tags kept, unknown ids dropped.
        HeadEntry apple = byCode.get("8400");
        assertEquals(HeadCategory.FOOD_AND_DRINKS, apple.category());
        assertEquals(List.of("fruit", "red"), apple.tags());
        assertEquals("https://minecraft-heads.com/custom-heads/head/8400-red-apple", apple.sourceUrl());
        assertEquals(List.of("cute", "pet"), byCode.get("5210").tags());
        assertEquals(List.of("mystery"), byCode.get("9301").tags());
        // "Seasonal" has no local category.
        assertNull(byCode.get("9900").category());
    }

    @Test
    void unknownAppFailsWithTheApiErrorAndKeepsTheEarlierSnapshot(@TempDir Path gameDir) throws Exception {
        // This app id is expected to be rejected by the API, so the refresh has to fail.
        WebServicesTestSupport.setUpServerGame(gameDir, "00000000-0000-4000-8000-000000000000");
        // The earlier head's texture uses a 64-character hash ("ab" repeated 32 times) so it is
        // well formed.
        HeadEntry earlier = new HeadEntry("1-earlier-head", "Earlier Head", "", HeadCategory.BLOCKS, List.of("old"), "1",
            TextureValueCodec.encodeSkinUrl("http://textures.minecraft.net/texture/" + "ab".repeat(32)),
            "https://minecraft-heads.com/custom-heads/head/1-earlier-head", "", 0, true);
        // The seeded snapshot has sync time 1234, which the failed refresh must keep.
        MinecraftHeadsSnapshotCache.openServerResolver().storeEntries(List.of(earlier), 1234L);
        MinecraftHeadsServerCatalogService service = new MinecraftHeadsServerCatalogService();
        // Warm-up loads the seeded file and returns true, so the service starts with the earlier
        // snapshot in memory.
        assertTrue(service.warmupSnapshotFromPersistedCache());

        PrintStream originalErr = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // System.err is captured to read the logged API error and is restored in finally, even if
        // the refresh times out.
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        boolean refreshed;
        try {
            refreshed = service.refreshSnapshotAsync().get(60, TimeUnit.SECONDS);
        } finally {
            System.setErr(originalErr);
        }

        // A rejected refresh completes with false rather than completing exceptionally.
        assertFalse(refreshed);
        String logged = log.toString(StandardCharsets.UTF_8);
        assertTrue(logged.contains("Unknown app_uuid. Register the app to use the API."), logged);
        // Once the failed refresh ends, no sync is reported as in progress and the in-memory sync
        // time is unchanged.
        assertFalse(service.snapshotSyncInProgress());
        assertEquals(1234L, service.snapshotSyncedAtEpochMillis());
        // Pages are still served from the earlier snapshot after the failure.
        assertEquals(List.of("1-earlier-head"), service.page("", null, HeadSearchScope.NAMES_FIRST, HeadCatalogSort.ID_DESCENDING, 0)
            .entries().stream().map(HeadEntry::internalId).toList());
        MinecraftHeadsSnapshotCache.SnapshotData persisted = MinecraftHeadsSnapshotCache.openServerResolver().readSnapshot();
        // The file on disk keeps the earlier entry and its sync time as well.
        assertEquals(1234L, persisted.syncedAtEpochMillis());
        assertEquals(List.of("1-earlier-head"), persisted.entries().stream().map(HeadEntry::internalId).toList());
    }
}
