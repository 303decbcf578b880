/*
 * Exercises the client's custom-head catalog in its two modes. With no server connection, it syncs
 * the web services API's pages into a snapshot on disk and answers searches, category filters and
 * sorts from that snapshot. A new instance then warms from the saved file instead of syncing
 * again. With a connection to a server running the mod, each page is a request that the server
 * answers from its own snapshot file through CatalogPageResultPayload. A JVM-wide receiver hands
 * that payload to whichever catalog the current test stored in receivingCatalog.
 */
package com.talvolin.reheaded.client.catalog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvolin.reheaded.ServerTestSupport;
import com.talvolin.reheaded.catalog.HeadCatalogPage;
import com.talvolin.reheaded.catalog.HeadCatalogSort;
import com.talvolin.reheaded.catalog.HeadCategory;
import com.talvolin.reheaded.catalog.HeadEntry;
import com.talvolin.reheaded.catalog.HeadSearchScope;
import com.talvolin.reheaded.client.ClientWebTestSupport;
import com.talvolin.reheaded.network.CatalogPageResultPayload;
import com.talvolin.reheaded.service.MinecraftHeadsSnapshotCache;
import com.talvolin.reheaded.service.WebServicesTestSupport;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

/**
 * Registers WebServicesTestSupport as a JUnit extension for every test here; setUpClientGame
 * writes API settings naming its known app.
 */
@ExtendWith(WebServicesTestSupport.class)
class MinecraftHeadsCatalogClientTest {
    private static final CatalogHeadSource HEADS = CatalogHeadSource.CUSTOM_HEADS;
    private static final HeadSearchScope BOTH = HeadSearchScope.NAMES_FIRST;
    // Client receivers are global for the JVM, so the one registered here answers the current test's catalog.
    private static volatile MinecraftHeadsCatalogClient receivingCatalog;

    @Test
    void firstWarmupSyncsEveryApiPageAndANewClientWarmsFromTheSavedSnapshot(@TempDir Path dir) throws Exception {
        ClientWebTestSupport.setUpClientGame(dir);
        // A null connection leaves the client without a server, so the catalog uses the live API
        // path, as the next two assertions check.
        ClientPlayNetworking.setConnection(null);
        MinecraftHeadsCatalogClient catalog = new MinecraftHeadsCatalogClient();
        assertFalse(catalog.usingRemoteServerCatalog());
        assertTrue(catalog.liveCatalogConfigured());

        // The warm-up's own future ends with the disk step; the first sync runs on behind the flag.
        var warmup = catalog.refreshSnapshotAsync(false);
        assertTrue(catalog.snapshotWarmupInProgress());
        // Completes with false because the fresh directory holds no snapshot yet, so the disk step
        // finds nothing.
        assertFalse(warmup.get(10, TimeUnit.SECONDS));
        Set<String> seen = new LinkedHashSet<>();
        List<Integer> loadedPages = new ArrayList<>();
        long deadline = System.currentTimeMillis() + 60_000L;
        // Samples the status text, the estimate flag and the loaded page count every 20 ms until
        // the sync ends, giving up after 60 s.
        while (catalog.snapshotWarmupInProgress() && System.currentTimeMillis() < deadline) {
            boolean ready = catalog.snapshotRefreshEstimateReady();
            seen.add(catalog.snapshotWarmupStatusText() + " | " + ready);
            loadedPages.add(catalog.snapshotLoadedPages());
            Thread.sleep(20L);
        }
        assertFalse(catalog.snapshotWarmupInProgress());
        // 95 heads at 40 a page: the estimate is ready once page 1 tells the page count.
        assertTrue(seen.containsAll(List.of(
                "Syncing custom-head API in background... | false",
                "Syncing custom-head API in background (1/3 pages)... | true",
                "Syncing custom-head API in background (2/3 pages)... | true")), seen.toString());
        // The samples, in the order taken, must already be sorted, so the loaded page count never
        // goes down during a sync.
        assertEquals(loadedPages.stream().sorted().toList(), loadedPages);
        // The final count ends more than two pages above the first sample, which shows the sync
        // was observed while it was still loading.
        assertTrue(catalog.snapshotLoadedPages() > loadedPages.getFirst() + 2);
        assertEquals("", catalog.snapshotWarmupStatusText());
        assertEquals(95, catalog.tryLoadPageImmediately("", null, HEADS, BOTH, null, 0).totalEntries());

        MinecraftHeadsCatalogClient restarted = new MinecraftHeadsCatalogClient();
        // A new instance holds nothing in memory until its warm-up reads the saved file, so an
        // immediate page is null.
        assertNull(restarted.tryLoadPageImmediately("", null, HEADS, BOTH, null, 0));
        // Completes with true this time, because the disk step finds the first instance's
        // snapshot.
        assertTrue(restarted.refreshSnapshotAsync(false).get(10, TimeUnit.SECONDS));
        Thread.sleep(200L);
        // A sync would still be running (every request waits 2 s) and would stamp a new time.
        assertFalse(restarted.snapshotWarmupInProgress());
        // The sync time matches the first instance's, so the data came from the file and no new
        // sync stamped it.
        assertEquals(catalog.snapshotSyncedAtEpochMillis(), restarted.snapshotSyncedAtEpochMillis());
        assertEquals(95, restarted.tryLoadPageImmediately("", null, HEADS, BOTH, null, 0).totalEntries());
    }

    @Test
    void pagesAnswerSearchCategoryAndSortWithNewestFirstWithoutACategory(@TempDir Path dir) throws Exception {
        ClientWebTestSupport.setUpClientGame(dir);
        ClientPlayNetworking.setConnection(null);
        // Seeds the client snapshot file directly with a sync time of 1000, without calling the
        // API; entry() makes each code equal to its sort weight.
        MinecraftHeadsSnapshotCache.openClientCatalog().storeEntries(List.of(
                entry(1, "Oak Crate", HeadCategory.BLOCKS, "crate"),
                entry(2, "Sleepy Cat", HeadCategory.ANIMALS, "pet"),
                entry(3, "Barn Cow", HeadCategory.ANIMALS, "farm"),
                entry(4, "Tabby Cat", HeadCategory.ANIMALS, "pet")), 1_000L);
        MinecraftHeadsCatalogClient catalog = new MinecraftHeadsCatalogClient();
        // Before refreshSnapshotAsync loads the file, loadPage fails rather than returning an
        // empty page.
        ExecutionException notReady = assertThrows(ExecutionException.class,
                () -> catalog.loadPage("", null, HEADS, BOTH, null, 0).get(10, TimeUnit.SECONDS));
        assertTrue(notReady.getCause().getMessage().contains("not ready"), notReady.getCause().getMessage());

        assertTrue(catalog.refreshSnapshotAsync(false).get(10, TimeUnit.SECONDS));
        assertEquals(1_000L, catalog.snapshotSyncedAtEpochMillis());
        // Without a category the order is newest first: codes 4, 3, 2, 1.
        assertEquals(List.of("4", "3", "2", "1"), codes(catalog.loadPage("", null, HEADS, BOTH, null, 0).get()));
        // With a category the order is ascending instead: 2, 3, 4. The BLOCKS entry, Oak Crate, is
        // filtered out.
        assertEquals(List.of("2", "3", "4"), codes(catalog.loadPage("", HeadCategory.ANIMALS, HEADS, BOTH, null, 0).get()));
        // Only the two Cat names match, still newest first: Tabby Cat (4) before Sleepy Cat (2).
        assertEquals(List.of("4", "2"), codes(catalog.loadPage("cat", null, HEADS, BOTH, null, 0).get()));
        assertEquals(List.of("4", "2"), codes(catalog.loadPage("pet", null, HEADS, HeadSearchScope.TAGS_ONLY, null, 0).get()));
        // By name this is Barn Cow, Oak Crate, Sleepy Cat, Tabby Cat.
        assertEquals(List.of("3", "1", "2", "4"), codes(catalog.loadPage("", null, HEADS, BOTH, HeadCatalogSort.NAME_ASCENDING, 0).get()));
    }

    @Test
    void onAServerWithTheModPagesComeFromItsResultPayloadsAndAFailurePayloadFailsThePage(@TempDir Path dir) throws Exception {
        // No app UUID on this server: its start-up refresh fails at once, so its snapshot is only the file written below.
        ServerTestSupport.setUpServerGame(dir);
        // Receivers are registered for the whole JVM, so the handler reads the volatile field at
        // call time instead of holding one catalog.
        ClientPlayNetworking.registerGlobalReceiver(CatalogPageResultPayload.TYPE, (payload, context) -> receivingCatalog.handleCatalogPageResult(payload));
        MinecraftServer server = ServerTestSupport.startServer();
        // The client networking and the joined player Alex share this in-process connection, which
        // is what makes the catalog see a server with the mod.
        Connection connection = Connection.local(server, Runnable::run, true, null);
        ClientPlayNetworking.setConnection(connection);
        ServerTestSupport.join(server, "Alex", connection);
        try {
            MinecraftHeadsCatalogClient catalog = new MinecraftHeadsCatalogClient();
            receivingCatalog = catalog;
            assertTrue(catalog.usingRemoteServerCatalog());
            assertTrue(catalog.liveCatalogConfigured());
            // In remote mode there is no local copy to answer from at once.
            assertNull(catalog.tryLoadPageImmediately("", null, HEADS, BOTH, null, 0));

            ExecutionException failed = assertThrows(ExecutionException.class,
                    () -> answered(server, catalog.loadPage("", null, HEADS, BOTH, null, 0)));
            assertTrue(failed.getCause().getMessage().contains("server custom-head catalog"), failed.getCause().getMessage());

            // Written while the server is already running, yet the next request sees both entries.
            ServerTestSupport.writeServerSnapshot(dir, new String[] {"7", "red-number-7", "Red Number 7"},
                    new String[] {"8", "blue-letter-c", "Blue Letter C"});
            // "number" matches only Red Number 7; neither Blue Letter C nor the shared tags fruit
            // and food contain it.
            HeadCatalogPage page = answered(server, catalog.loadPage("number", null, HEADS, BOTH, null, 0));
            assertEquals(List.of("Red Number 7"), page.entries().stream().map(HeadEntry::displayName).toList());

            // The server's snapshot state reaches the screen only through the status update.
            assertFalse(catalog.hasSnapshotEntries());
            int pagesBefore = catalog.snapshotLoadedPages();
            // Passes in the snapshot file's sync time; only this status call changes the flags the
            // screen reads.
            catalog.updateRemoteServerSnapshotStatus(false, 1_700_000_000_000L);
            assertTrue(catalog.hasSnapshotEntries());
            assertTrue(catalog.snapshotLoadedPages() > pagesBefore);
        } finally {
            // Drops the connection and stops the server even when an assertion fails, so later
            // tests in this JVM start without a server.
            ClientPlayNetworking.setConnection(null);
            server.stop();
        }
    }

    /**
     * Requests and answers only move when the server ticks, so it is ticked until the future
     * completes (at most 5 s) before the result is read.
     */
    private static HeadCatalogPage answered(MinecraftServer server, CompletableFuture<HeadCatalogPage> page) throws Exception {
        ServerTestSupport.tickUntil(server, page::isDone);
        return page.get(1, TimeUnit.SECONDS);
    }

    private static HeadEntry entry(int id, String name, HeadCategory category, String tag) {
        // For id 3, "Barn Cow" this gives internal id "3-barn-cow", visible code "3", sort weight
        // 3, and a texture hash that %064x pads to 63 zeros followed by 3.
        return new HeadEntry(id + "-" + name.toLowerCase().replace(' ', '-'), name, "", category, List.of(tag), Integer.toString(id),
                ClientWebTestSupport.textureValue("%064x".formatted(id)), "https://minecraft-heads.com/custom-heads/head/" + id, "", id, true);
    }

    private static List<String> codes(HeadCatalogPage page) {
        // Visible codes in page order, so the assertions check the ordering as well as membership.
        return page.entries().stream().map(HeadEntry::visibleCode).toList();
    }
}
