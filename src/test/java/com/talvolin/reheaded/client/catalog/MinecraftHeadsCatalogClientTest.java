package com.talvolin.reheaded.client.catalog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvolin.reheaded.catalog.HeadCatalogPage;
import com.talvolin.reheaded.catalog.HeadCatalogSort;
import com.talvolin.reheaded.catalog.HeadCategory;
import com.talvolin.reheaded.catalog.HeadEntry;
import com.talvolin.reheaded.catalog.HeadSearchScope;
import com.talvolin.reheaded.client.ClientWebTestSupport;
import com.talvolin.reheaded.service.MinecraftHeadsSnapshotCache;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MinecraftHeadsCatalogClientTest {
    private static final CatalogHeadSource HEADS = CatalogHeadSource.CUSTOM_HEADS;
    private static final HeadSearchScope BOTH = HeadSearchScope.NAMES_FIRST;

    @Test
    void firstWarmupSyncsEveryApiPageAndANewClientWarmsFromTheSavedSnapshot(@TempDir Path dir) throws Exception {
        ClientWebTestSupport.WEB.port();
        ClientWebTestSupport.clientGameDir(dir);
        ClientPlayNetworking.setConnection(null);
        MinecraftHeadsCatalogClient catalog = new MinecraftHeadsCatalogClient();
        assertFalse(catalog.usingRemoteServerCatalog());
        assertTrue(catalog.liveCatalogConfigured());

        // The warm-up's own future ends with the disk step; the first sync runs on behind the flag.
        var warmup = catalog.refreshSnapshotAsync(false);
        assertTrue(catalog.snapshotWarmupInProgress());
        assertFalse(warmup.get(10, TimeUnit.SECONDS));
        Set<String> seen = new LinkedHashSet<>();
        List<Integer> loadedPages = new ArrayList<>();
        long deadline = System.currentTimeMillis() + 60_000L;
        while (catalog.snapshotWarmupInProgress() && System.currentTimeMillis() < deadline) {
            boolean ready = catalog.snapshotRefreshEstimateReady();
            seen.add(catalog.snapshotWarmupStatusText() + " | " + ready);
            loadedPages.add(catalog.snapshotLoadedPages());
            Thread.sleep(20L);
        }
        assertFalse(catalog.snapshotWarmupInProgress());
        // 35 heads at 12 a page: the estimate is ready once page 1 tells the page count.
        assertTrue(seen.containsAll(List.of(
                "Syncing custom-head API in background... | false",
                "Syncing custom-head API in background (1/3 pages)... | true",
                "Syncing custom-head API in background (2/3 pages)... | true")), seen.toString());
        assertEquals(loadedPages.stream().sorted().toList(), loadedPages);
        assertTrue(catalog.snapshotLoadedPages() > loadedPages.getFirst() + 2);
        assertEquals("", catalog.snapshotWarmupStatusText());
        assertEquals(35, catalog.tryLoadPageImmediately("", null, HEADS, BOTH, null, 0).totalEntries());

        MinecraftHeadsCatalogClient restarted = new MinecraftHeadsCatalogClient();
        assertNull(restarted.tryLoadPageImmediately("", null, HEADS, BOTH, null, 0));
        assertTrue(restarted.refreshSnapshotAsync(false).get(10, TimeUnit.SECONDS));
        Thread.sleep(200L);
        // A sync would still be running (every request waits 2 s) and would stamp a new time.
        assertFalse(restarted.snapshotWarmupInProgress());
        assertEquals(catalog.snapshotSyncedAtEpochMillis(), restarted.snapshotSyncedAtEpochMillis());
        assertEquals(35, restarted.tryLoadPageImmediately("", null, HEADS, BOTH, null, 0).totalEntries());
    }

    @Test
    void pagesAnswerSearchCategoryAndSortWithNewestFirstWithoutACategory(@TempDir Path dir) throws Exception {
        ClientWebTestSupport.clientGameDir(dir);
        ClientPlayNetworking.setConnection(null);
        MinecraftHeadsSnapshotCache.openClientCatalog().storeEntries(List.of(
                entry(1, "Oak Crate", HeadCategory.BLOCKS, "crate"),
                entry(2, "Sleepy Cat", HeadCategory.ANIMALS, "pet"),
                entry(3, "Barn Cow", HeadCategory.ANIMALS, "farm"),
                entry(4, "Tabby Cat", HeadCategory.ANIMALS, "pet")), 1_000L);
        MinecraftHeadsCatalogClient catalog = new MinecraftHeadsCatalogClient();
        ExecutionException notReady = assertThrows(ExecutionException.class,
                () -> catalog.loadPage("", null, HEADS, BOTH, null, 0).get(10, TimeUnit.SECONDS));
        assertTrue(notReady.getCause().getMessage().contains("not ready"), notReady.getCause().getMessage());

        assertTrue(catalog.refreshSnapshotAsync(false).get(10, TimeUnit.SECONDS));
        assertEquals(1_000L, catalog.snapshotSyncedAtEpochMillis());
        assertEquals(List.of("4", "3", "2", "1"), codes(catalog.loadPage("", null, HEADS, BOTH, null, 0).get()));
        assertEquals(List.of("2", "3", "4"), codes(catalog.loadPage("", HeadCategory.ANIMALS, HEADS, BOTH, null, 0).get()));
        assertEquals(List.of("4", "2"), codes(catalog.loadPage("cat", null, HEADS, BOTH, null, 0).get()));
        assertEquals(List.of("4", "2"), codes(catalog.loadPage("pet", null, HEADS, HeadSearchScope.TAGS_ONLY, null, 0).get()));
        assertEquals(List.of("3", "1", "2", "4"), codes(catalog.loadPage("", null, HEADS, BOTH, HeadCatalogSort.NAME_ASCENDING, 0).get()));
    }

    private static HeadEntry entry(int id, String name, HeadCategory category, String tag) {
        return new HeadEntry(id + "-" + name.toLowerCase().replace(' ', '-'), name, "", category, List.of(tag), Integer.toString(id),
                ClientWebTestSupport.textureValue("%064x".formatted(id)), "https://minecraft-heads.com/custom-heads/head/" + id, "", id, true);
    }

    private static List<String> codes(HeadCatalogPage page) {
        return page.entries().stream().map(HeadEntry::visibleCode).toList();
    }
}
