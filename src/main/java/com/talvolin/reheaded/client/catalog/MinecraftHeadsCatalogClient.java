package com.talvolin.reheaded.client.catalog;

import com.talvolin.reheaded.ReheadedMod;
import com.talvolin.reheaded.catalog.HeadCatalogManager;
import com.talvolin.reheaded.catalog.HeadCatalogPage;
import com.talvolin.reheaded.catalog.HeadCatalogSort;
import com.talvolin.reheaded.catalog.HeadCategory;
import com.talvolin.reheaded.catalog.HeadEntry;
import com.talvolin.reheaded.catalog.HeadSearchScope;
import com.talvolin.reheaded.network.CatalogPageResultPayload;
import com.talvolin.reheaded.network.RequestCatalogPagePayload;
import com.talvolin.reheaded.service.MinecraftHeadsApiV2Settings;
import com.talvolin.reheaded.service.MinecraftHeadsServerCatalogService;
import com.talvolin.reheaded.service.MinecraftHeadsSnapshotCache;
import com.talvolin.reheaded.util.TextureValidator;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

/**
 * The head browser's custom-head catalog. On a server with the mod's receivers the pages come from
 * the server; otherwise from this client's own snapshot of the Minecraft-Heads API v2. Getters are
 * read every frame from the render thread, so all state is volatile or concurrent.
 */
public final class MinecraftHeadsCatalogClient {
    // Same local page size as the server catalog.
    private static final int PAGE_SIZE = 80;
    // Each API request waits for the 2-second throttle; categories and tags add two requests.
    private static final long SECONDS_PER_REQUEST = 2L;
    private static final long DEFAULT_REFRESH_ESTIMATE_SECONDS = 60L;
    private static final long REMOTE_PAGE_TIMEOUT_SECONDS = 30L;
    // Syncs run one at a time on their own daemon thread, so a long sync never holds up a page.
    private static final ExecutorService SYNC_EXECUTOR = daemonExecutor("reheaded-client-catalog-sync");
    private static final ExecutorService PAGE_EXECUTOR = daemonExecutor("reheaded-client-catalog");

    private final HeadCatalogManager snapshotCatalog = new HeadCatalogManager();
    private final Object syncLock = new Object();
    private final AtomicInteger nextRequestId = new AtomicInteger();
    private final Map<Integer, CompletableFuture<HeadCatalogPage>> pendingPages = new ConcurrentHashMap<>();

    // Opened on first use: the constructor runs while entrypoints load, before the config is read.
    private MinecraftHeadsSnapshotCache persistedSnapshot;
    private MinecraftHeadsCatalogCache pageCache;
    private MinecraftHeadsServerCatalogService apiSource;
    private volatile MinecraftHeadsApiV2Settings apiSettings;

    private volatile boolean syncInProgress;
    private volatile boolean forcedRefresh;
    private CompletableFuture<Boolean> warmupFuture;
    private volatile long snapshotSyncedAtEpochMillis;
    // Grows whenever snapshot data arrives; the screen only watches it for changes.
    private final AtomicInteger loadedPages = new AtomicInteger();
    private volatile int syncPagesLoaded;
    private volatile int syncPageCount;
    private volatile int lastKnownPageCount;

    private volatile boolean remoteSyncInProgress;
    private volatile long remoteSyncedAtEpochMillis;

    public MinecraftHeadsCatalogClient() {
    }

    /**
     * With force false this is the warm-up: the future completes once the persisted snapshot is
     * read, and the first network sync runs on only when there is none. With force true the local
     * catalog is synced again and newly published heads are merged in; the future completes when
     * that ends.
     */
    public CompletableFuture<Boolean> refreshSnapshotAsync(boolean force) {
        if (!force && snapshotCatalog.size() > 0) {
            return CompletableFuture.completedFuture(true);
        }

        CompletableFuture<Boolean> future;
        synchronized (syncLock) {
            if (syncInProgress) {
                return !force && warmupFuture != null ? warmupFuture : CompletableFuture.completedFuture(false);
            }
            syncInProgress = true;
            forcedRefresh = force;
            syncPagesLoaded = 0;
            syncPageCount = 0;
            future = new CompletableFuture<>();
            warmupFuture = force ? null : future;
        }

        SYNC_EXECUTOR.execute(() -> runRefresh(force, future));
        return future;
    }

    public boolean usingRemoteServerCatalog() {
        return ClientPlayNetworking.canSend(RequestCatalogPagePayload.TYPE);
    }

    public void updateRemoteServerSnapshotStatus(boolean inProgress, long syncedAtEpochMillis) {
        long safeSyncedAt = Math.max(0L, syncedAtEpochMillis);
        boolean changed = safeSyncedAt != remoteSyncedAtEpochMillis || (remoteSyncInProgress && !inProgress);
        remoteSyncInProgress = inProgress;
        remoteSyncedAtEpochMillis = safeSyncedAt;
        if (changed) {
            // A finished server refresh makes the open screen reload its page.
            loadedPages.incrementAndGet();
        }
        // (false, 0) is the reset on disconnect; no reply can come for what is still pending.
        if (!inProgress && safeSyncedAt == 0L) {
            failPendingPages("The connection to the server catalog was closed.");
        }
    }

    // Only the local sync; callers add the server's refresh state themselves.
    public boolean snapshotWarmupInProgress() {
        return syncInProgress;
    }

    public boolean snapshotRefreshEstimateReady() {
        return syncInProgress ? syncPageCount > 0 : lastKnownPageCount > 0;
    }

    public long estimatedSnapshotRefreshSeconds() {
        int pages = syncPageCount > 0 ? syncPageCount : lastKnownPageCount;
        return pages > 0 ? (pages + 2L) * SECONDS_PER_REQUEST : DEFAULT_REFRESH_ESTIMATE_SECONDS;
    }

    public long estimatedSnapshotRefreshSecondsRemaining() {
        if (!syncInProgress || syncPageCount <= 0) {
            return estimatedSnapshotRefreshSeconds();
        }
        return Math.max(0L, (syncPageCount - syncPagesLoaded) * SECONDS_PER_REQUEST);
    }

    /**
     * Empty when idle. The screen shows and later clears only these exact forms.
     */
    public String snapshotWarmupStatusText() {
        if (!syncInProgress) {
            return "";
        }
        if (forcedRefresh) {
            return "Refreshing custom-head API in background...";
        }
        int pageCount = syncPageCount;
        return pageCount > 0
                ? "Syncing custom-head API in background (" + syncPagesLoaded + "/" + pageCount + " pages)..."
                : "Syncing custom-head API in background...";
    }

    public int snapshotLoadedPages() {
        return loadedPages.get();
    }

    // In remote mode this means the server reported a snapshot.
    public boolean hasSnapshotEntries() {
        return usingRemoteServerCatalog() ? remoteSyncedAtEpochMillis > 0L : snapshotCatalog.size() > 0;
    }

    public boolean liveCatalogConfigured() {
        if (usingRemoteServerCatalog()) {
            return true;
        }
        MinecraftHeadsApiV2Settings settings = apiSettings();
        return settings.useApiV2() && !settings.appUuid().isBlank();
    }

    public long snapshotSyncedAtEpochMillis() {
        return snapshotSyncedAtEpochMillis;
    }

    /**
     * Runs on the render thread: answers from the in-memory local snapshot, or null when the page
     * has to be loaded.
     */
    public HeadCatalogPage tryLoadPageImmediately(String query, HeadCategory category, CatalogHeadSource source, HeadSearchScope scope, HeadCatalogSort sort, int pageIndex) {
        if (usingRemoteServerCatalog() || snapshotCatalog.size() == 0) {
            return null;
        }
        return localPage(query, category, scope, sort, pageIndex);
    }

    public CompletableFuture<HeadCatalogPage> loadPage(String query, HeadCategory category, CatalogHeadSource source, HeadSearchScope scope, HeadCatalogSort sort, int pageIndex) {
        if (usingRemoteServerCatalog()) {
            return requestRemotePage(query, category, scope, sort, pageIndex);
        }

        return CompletableFuture.supplyAsync(() -> {
            if (snapshotCatalog.size() > 0) {
                HeadCatalogPage page = localPage(query, category, scope, sort, pageIndex);
                pageCache().storePage(query, category, source, scope, sort, pageIndex, page);
                return page;
            }
            // Without a snapshot, a page stored earlier is still better than the bundled sample.
            return pageCache().findPage(query, category, source, scope, sort, pageIndex)
                    .orElseThrow(() -> new IllegalStateException("The local custom-head catalog is not ready yet."));
        }, PAGE_EXECUTOR);
    }

    public CompletableFuture<HeadEntry> loadDetails(HeadEntry entry) {
        if (entry == null) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("No head was selected."));
        }
        if (TextureValidator.isTextureValueRenderable(entry.textureValue())) {
            return CompletableFuture.completedFuture(entry);
        }

        return CompletableFuture.supplyAsync(() -> {
            Optional<HeadEntry> detailed = snapshotCatalog.findById(entry.internalId())
                    .or(() -> snapshotCatalog.allEntries().stream()
                            .filter(candidate -> !entry.sourceUrl().isBlank() && entry.sourceUrl().equals(candidate.sourceUrl()))
                            .findFirst())
                    .filter(candidate -> TextureValidator.isTextureValueRenderable(candidate.textureValue()))
                    .or(() -> pageCache().findDetail(entry.sourceUrl()));
            HeadEntry result = detailed.orElseThrow(() -> new IllegalStateException("No texture is known for that head yet."));
            pageCache().storeDetail(result);
            return result;
        }, PAGE_EXECUTOR);
    }

    /**
     * Completes the page request with the same id; the client networking calls this on each
     * CatalogPageResultPayload. Unknown ids (late or timed-out replies) are ignored.
     */
    public void handleCatalogPageResult(CatalogPageResultPayload payload) {
        CompletableFuture<HeadCatalogPage> future = payload == null ? null : pendingPages.remove(payload.requestId());
        if (future == null) {
            return;
        }
        if (payload.failed()) {
            future.completeExceptionally(new IllegalStateException(payload.error()));
            return;
        }
        future.complete(payload.toPage());
    }

    private CompletableFuture<HeadCatalogPage> requestRemotePage(String query, HeadCategory category, HeadSearchScope scope, HeadCatalogSort sort, int pageIndex) {
        int requestId = nextRequestId.incrementAndGet();
        CompletableFuture<HeadCatalogPage> future = new CompletableFuture<>();
        pendingPages.put(requestId, future);
        future.orTimeout(REMOTE_PAGE_TIMEOUT_SECONDS, TimeUnit.SECONDS).whenComplete((page, error) -> pendingPages.remove(requestId));
        try {
            ClientPlayNetworking.send(new RequestCatalogPagePayload(requestId, query, category, scope, sort, pageIndex));
        } catch (RuntimeException exception) {
            // A connection that closed since canSend fails the page instead of the caller.
            future.completeExceptionally(exception);
        }
        return future;
    }

    private void failPendingPages(String message) {
        for (Integer requestId : List.copyOf(pendingPages.keySet())) {
            CompletableFuture<HeadCatalogPage> future = pendingPages.remove(requestId);
            if (future != null) {
                future.completeExceptionally(new IllegalStateException(message));
            }
        }
    }

    // Only the view without a category is ordered newest first, as on the server.
    private HeadCatalogPage localPage(String query, HeadCategory category, HeadSearchScope scope, HeadCatalogSort sort, int pageIndex) {
        return snapshotCatalog.page(query, category, Math.max(0, pageIndex), PAGE_SIZE, category == null, scope, sort);
    }

    private void runRefresh(boolean force, CompletableFuture<Boolean> future) {
        try {
            if (!force) {
                boolean loaded = loadPersistedSnapshot();
                future.complete(loaded);
                // The network sync runs only for a first start without any snapshot, and never
                // while the pages come from a server.
                if (loaded || usingRemoteServerCatalog() || !liveCatalogConfigured()) {
                    return;
                }
            }
            syncFromApi();
            future.complete(true);
        } catch (RuntimeException exception) {
            ReheadedMod.LOGGER.warn("Unable to refresh the local custom-head catalog snapshot", exception);
        } finally {
            synchronized (syncLock) {
                syncInProgress = false;
                forcedRefresh = false;
                warmupFuture = null;
            }
            future.complete(false);
        }
    }

    private boolean loadPersistedSnapshot() {
        MinecraftHeadsSnapshotCache.SnapshotData persisted = persistedSnapshot().readSnapshot();
        if (persisted.entries().isEmpty()) {
            return false;
        }
        snapshotCatalog.replaceEntries(persisted.entries());
        snapshotSyncedAtEpochMillis = Math.max(0L, persisted.syncedAtEpochMillis());
        loadedPages.incrementAndGet();
        return true;
    }

    // The pages come through the server catalog's API code, with its settings and throttle.
    private void syncFromApi() {
        List<HeadEntry> fetched = apiSource().fetchApiSnapshotEntries((pagesLoaded, lastPage) -> {
            syncPageCount = lastPage;
            lastKnownPageCount = lastPage;
            syncPagesLoaded = pagesLoaded;
            loadedPages.incrementAndGet();
        });

        // Heads already known stay; newly published ones are added and changed ones updated.
        Map<String, HeadEntry> merged = new LinkedHashMap<>();
        MinecraftHeadsServerCatalogService.mergeSnapshotEntries(merged, snapshotCatalog.allEntries());
        MinecraftHeadsServerCatalogService.mergeSnapshotEntries(merged, fetched);
        List<HeadEntry> entries = List.copyOf(merged.values());

        long syncedAtEpochMillis = System.currentTimeMillis();
        snapshotCatalog.replaceEntries(entries);
        snapshotSyncedAtEpochMillis = syncedAtEpochMillis;
        persistedSnapshot().storeEntries(entries, syncedAtEpochMillis);
        loadedPages.incrementAndGet();
    }

    private synchronized MinecraftHeadsSnapshotCache persistedSnapshot() {
        if (persistedSnapshot == null) {
            persistedSnapshot = MinecraftHeadsSnapshotCache.openClientCatalog();
        }
        return persistedSnapshot;
    }

    private synchronized MinecraftHeadsCatalogCache pageCache() {
        if (pageCache == null) {
            pageCache = MinecraftHeadsCatalogCache.openDefault();
        }
        return pageCache;
    }

    private synchronized MinecraftHeadsServerCatalogService apiSource() {
        if (apiSource == null) {
            apiSource = new MinecraftHeadsServerCatalogService();
        }
        return apiSource;
    }

    private static ExecutorService daemonExecutor(String name) {
        return Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        });
    }

    private MinecraftHeadsApiV2Settings apiSettings() {
        MinecraftHeadsApiV2Settings settings = apiSettings;
        if (settings == null) {
            settings = MinecraftHeadsApiV2Settings.load();
            apiSettings = settings;
        }
        return settings;
    }
}
