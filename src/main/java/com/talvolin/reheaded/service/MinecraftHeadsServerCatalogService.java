/*
 * Downloads the custom-head catalog from the Minecraft-Heads API v2, turns its JSON into HeadEntry
 * records and serves paged views of it that are filtered and sorted locally. A refresh runs on one
 * background thread: it loads the category and tag tables, fetches page 1 to learn the page count,
 * fetches the other pages, merges them by source URL, then swaps the result into the in-memory
 * catalog and writes it to the persisted cache. Until a refresh has run, page() loads that
 * persisted cache on demand instead. snapshotLock guards the catalog and its flags, and a static
 * lock spaces all HTTP requests in the JVM at least two seconds apart.
 */
package com.talvolin.reheaded.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.talvolin.reheaded.ReheadedMod;
import com.talvolin.reheaded.catalog.HeadCatalogManager;
import com.talvolin.reheaded.catalog.HeadCatalogPage;
import com.talvolin.reheaded.catalog.HeadCatalogSort;
import com.talvolin.reheaded.catalog.HeadCategory;
import com.talvolin.reheaded.catalog.HeadEntry;
import com.talvolin.reheaded.catalog.HeadSearchScope;
import com.talvolin.reheaded.util.TextureValidator;
import com.talvolin.reheaded.util.TextureValueCodec;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

// Backend loader for server-side custom-head catalog data sourced from Minecraft-Heads API v2.
public final class MinecraftHeadsServerCatalogService {
    private static final String TEXTURES_BASE_URL = "https://textures.minecraft.net/texture/";
    /**
     * The base URL can be replaced with the reheaded.minecraftHeadsApi system property; the path
     * segments and query strings built below are appended to it unchanged.
     */
    private static final String API_BASE_URL = System.getProperty("reheaded.minecraftHeadsApi", "https://minecraft-heads.com/api");
    /**
     * Page size used when a caller pages through the local snapshot; it is separate from the API's
     * own per_page value, which is read from each response.
     */
    private static final int API_SNAPSHOT_PAGE_SIZE = 80;
    // Minimum interval of 2 seconds between API requests, ensuring no more than 30 calls per minute.
    private static final long MIN_REQUEST_INTERVAL_MS = 2000L;
    /**
     * Accepts only 32 to 128 hex digits, so a value that passes can be placed directly in texture
     * and thumbnail URLs.
     */
    private static final Pattern ALLOWED_TEXTURE_HASH_PATTERN = Pattern.compile("^[0-9a-fA-F]{32,128}$");
    /**
     * Applied only after lowercasing, so uppercase letters never reach it; each run of other
     * characters collapses into one match.
     */
    private static final Pattern NON_ALNUM_PATTERN = Pattern.compile("[^a-z0-9]+");
    private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        // NORMAL means we will automatically follow redirects.
        // We won't follow redirects that lead from HTTPS to HTTP (to prevent downgrade attacks).
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build();
    /**
     * A single worker thread means that refresh jobs never overlap. Because the thread is a
     * daemon, it does not keep the JVM alive at shutdown.
     */
    private static final ExecutorService SNAPSHOT_EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "reheaded-server-catalog");
        thread.setDaemon(true);
        return thread;
    });
    private static final Object REQUEST_THROTTLE_LOCK = new Object();
    /**
     * The earliest wall-clock time at which the next request may be sent. It is shared by all
     * instances and changes only while REQUEST_THROTTLE_LOCK is held.
     */
    private static long nextAllowedRequestAtMillis = 0L;

    private final MinecraftHeadsSnapshotCache persistedSnapshot;
    private final MinecraftHeadsApiV2Settings apiSettings;
    /**
     * Holds the entries that page() searches. It is replaced wholesale from the persisted cache or
     * from a finished refresh, and emptied by resetState().
     */
    private final HeadCatalogManager snapshotCatalog = new HeadCatalogManager();
    private final Object snapshotLock = new Object();

    /**
     * Filled once per instance from the categories endpoint. For an ID that appears twice, the
     * first category mapped to it is kept.
     */
    private final Map<Integer, HeadCategory> apiCategoryIdToCategory = new ConcurrentHashMap<>();
    private final Map<Integer, String> apiTagIdToTagName = new ConcurrentHashMap<>();
    /**
     * These flags are volatile so that the early-return checks can read them without the instance
     * lock held by the ensure methods.
     */
    private volatile boolean apiCategoriesLoaded;
    private volatile boolean apiTagsLoaded;

    /**
     * True once the catalog holds entries from either the persisted cache or a successful refresh.
     * The volatile read lets page() and the warmup skip snapshotLock on the common path.
     */
    private volatile boolean snapshotLoaded;
    private volatile boolean snapshotSyncInProgress;
    /**
     * Zero means no sync time is known, either because nothing has loaded yet or because
     * resetState() ran.
     */
    private volatile long snapshotSyncedAtEpochMillis;
    private volatile boolean missingAppUuidLogged;
    private volatile boolean inactiveAppWarningLogged;

    public MinecraftHeadsServerCatalogService() {
        this.persistedSnapshot = MinecraftHeadsSnapshotCache.openServerResolver();
        this.apiSettings = MinecraftHeadsApiV2Settings.load();
    }

    // Warmup only touches the persisted cache. Remote sync is explicit.
    public boolean warmupSnapshotFromPersistedCache() {
        loadPersistedSnapshotIfAvailable();
        return snapshotLoaded;
    }

    /**
     * The check and the set of snapshotSyncInProgress happen under snapshotLock, so two callers
     * cannot both start a job. The loser gets a future that is already completed with false.
     */
    public CompletableFuture<Boolean> refreshSnapshotAsync() {
        synchronized (snapshotLock) {
            if (snapshotSyncInProgress) {
                return CompletableFuture.completedFuture(false);
            }
            snapshotSyncInProgress = true;
        }

        return CompletableFuture.supplyAsync(() -> {
            boolean refreshed = false;
            try {
                // The lock is held for the whole download, so page() callers and the warmup wait
                // on it or avoid it instead of seeing a half-replaced catalog.
                synchronized (snapshotLock) {
                    // loadSnapshot replaces the catalog only after every page has loaded. If any
                    // request or parse fails, the exception lands in the catch below and the
                    // previous entries and sync time stay in place.
                    loadSnapshot();
                    snapshotLoaded = true;
                    refreshed = true;
                }
            } catch (RuntimeException exception) {
                ReheadedMod.LOGGER.warn("Unable to refresh the server custom-head catalog snapshot", exception);
            } finally {
                // The flag is cleared in finally, so a failed refresh does not block later ones.
                snapshotSyncInProgress = false;
            }

            return refreshed;
        }, SNAPSHOT_EXECUTOR);
    }

    // Search, scope and sorting run locally against the loaded snapshot.
    public HeadCatalogPage page(String query, HeadCategory category, HeadSearchScope scope, HeadCatalogSort sort, int pageIndex) {
        // A refresh holds the lock for its whole download, so during one the persisted cache is
        // not read and a caller without a snapshot gets the "still syncing" answer at once.
        if (!snapshotSyncInProgress) {
            loadPersistedSnapshotIfAvailable();
        }
        if (!snapshotLoaded) {
            if (snapshotSyncInProgress) {
                throw new IllegalStateException("The server custom-head catalog is still syncing. Try again in a moment.");
            }
            throw new IllegalStateException("The server custom-head catalog is not ready yet.");
        }
        // Negative page indexes are clamped to the first page, for example -3 becomes 0.
        return snapshotCatalog.page(query, category, Math.max(0, pageIndex), API_SNAPSHOT_PAGE_SIZE, newestFirstFor(category), scope, sort);
    }

    public boolean snapshotSyncInProgress() {
        return snapshotSyncInProgress;
    }

    public long snapshotSyncedAtEpochMillis() {
        return snapshotSyncedAtEpochMillis;
    }

    public boolean hasSnapshotEntries() {
        return snapshotCatalog.size() > 0;
    }

    public void resetState() {
        synchronized (snapshotLock) {
            snapshotCatalog.replaceEntries(List.of());
            snapshotLoaded = false;
            snapshotSyncInProgress = false;
            snapshotSyncedAtEpochMillis = 0L;
            missingAppUuidLogged = false;
            inactiveAppWarningLogged = false;
        }
    }

    // Loads the persisted snapshot once, if it holds any entries.
    private void loadPersistedSnapshotIfAvailable() {
        // This lock-free check is the fast path. The check is repeated under the lock because
        // another thread may have loaded the cache while this one waited.
        if (snapshotLoaded) {
            return;
        }

        synchronized (snapshotLock) {
            if (snapshotLoaded) {
                return;
            }

            MinecraftHeadsSnapshotCache.SnapshotData persisted = persistedSnapshot.readSnapshot();
            List<HeadEntry> persistedEntries = persisted.entries();
            // An empty cache leaves snapshotLoaded false, so the next page() call reads the
            // persisted cache again instead of caching the absence.
            if (persistedEntries.isEmpty()) {
                return;
            }
            snapshotCatalog.replaceEntries(persistedEntries);
            snapshotLoaded = true;
            // A negative stored time is clamped to 0, which is the value used for an unknown sync
            // time.
            snapshotSyncedAtEpochMillis = Math.max(0L, persisted.syncedAtEpochMillis());
        }
    }

    // Load every API page selected by page number in a background job.
    private void loadSnapshot() {
        // The page listener here does nothing. Only callers that pass their own listener see
        // progress.
        List<HeadEntry> loadedEntries = fetchApiSnapshotEntries((loadedPages, lastPage) -> {
        });

        // The timestamp is taken once, so the in-memory and persisted copies record the same sync
        // time.
        long syncedAtEpochMillis = System.currentTimeMillis();
        snapshotCatalog.replaceEntries(loadedEntries);
        snapshotSyncedAtEpochMillis = syncedAtEpochMillis;
        persistedSnapshot.storeEntries(loadedEntries, syncedAtEpochMillis);
    }

    /**
     * Fetches every API page and returns the merged entries without storing them. The listener
     * hears of each loaded page; the client catalog uses this for its own snapshot.
     */
    public List<HeadEntry> fetchApiSnapshotEntries(SnapshotPageListener listener) {
        // Both configuration checks run before any request, so a disabled or unconfigured setup
        // never uses a throttle slot.
        if (!apiSettings.useApiV2()) {
            throw new IllegalStateException("Minecraft-Heads API v2 is disabled in ReHeaded settings.");
        }

        String appUuid = apiSettings.appUuid();
        if (appUuid.isBlank()) {
            // The warning is logged once until resetState() clears the flag. The exception is
            // thrown on every call.
            if (!missingAppUuidLogged) {
                missingAppUuidLogged = true;
                ReheadedMod.LOGGER.warn("Server custom-head catalog refresh requires an available Minecraft-Heads app UUID.");
            }
            throw new IllegalStateException("Minecraft-Heads API v2 requires an available app UUID.");
        }

        // Categories must be loaded before entries are parsed, because parseApiEntries maps each
        // entry's numeric category through that table. A failure here aborts the whole fetch,
        // while a failure loading tags only disables tag names.
        ensureApiCategoriesLoaded();
        ensureApiTagsLoaded();
        // Fetch the first page to learn the page count, then fetch the remaining pages.
        URI firstPageUri = buildApiCatalogUri(appUuid, null, 0, apiSettings.demoMode());
        JsonObject firstRoot = fetchApiJson(firstPageUri);
        logWarnings(firstRoot, "custom-heads");
        logInactiveAppHintIfNeeded(firstRoot);
        // A missing pagination block counts as one page, so only page 1 is fetched.
        int lastPage = readPaginationLastPage(firstRoot);

        Map<String, HeadEntry> loadedEntriesByKey = new LinkedHashMap<>();
        mergeSnapshotEntries(loadedEntriesByKey, parseApiEntries(firstRoot, null, 0));
        int loadedPages = 1;
        // Progress is reported as loaded/total, for example 1/5 after the first request when
        // last_page is 5.
        listener.pageLoaded(loadedPages, lastPage);

        // For last_page 5 this yields indexes 4, 3, 2, 1, which request API pages 5 down to 2.
        // Each request waits for the two-second throttle, so those four pages take at least about
        // eight seconds.
        List<Integer> remainingPageIndexes = remainingSnapshotPageIndexes(lastPage);
        for (int pageIndex : remainingPageIndexes) {
            URI pageUri = buildApiCatalogUri(appUuid, null, pageIndex, apiSettings.demoMode());
            JsonObject root = fetchApiJson(pageUri);
            List<HeadEntry> pageEntries = parseApiEntries(root, null, pageIndex);
            mergeSnapshotEntries(loadedEntriesByKey, pageEntries);
            loadedPages++;
            listener.pageLoaded(loadedPages, lastPage);
        }

        // Entries come out in the order each key was first seen: page 1 first, then new keys from
        // the highest page down.
        List<HeadEntry> loadedEntries = List.copyOf(loadedEntriesByKey.values());
        if (loadedEntries.isEmpty()) {
            throw new IllegalStateException("Minecraft-Heads API v2 returned no usable custom heads.");
        }
        return loadedEntries;
    }

    // Told after each API page: the pages loaded so far and the page count read from page 1.
    public interface SnapshotPageListener {
        void pageLoaded(int loadedPages, int lastPage);
    }

    // ---- API v2 requests ---------------------------------------------------

    // Maps API category IDs to local categories by name; names without a local match are skipped.
    private synchronized void ensureApiCategoriesLoaded() {
        // The method is synchronized on the instance, so concurrent first calls make only one
        // request. If the data array is missing, the method throws before setting the flag, and
        // the next call retries.
        if (apiCategoriesLoaded) {
            return;
        }

        URI uri = buildApiCategoriesUri(apiSettings.appUuid());
        JsonObject root = fetchApiJson(uri);
        logWarnings(root, "categories");
        JsonArray data = root.getAsJsonArray("data");
        if (data == null) {
            throw new IllegalStateException("API categories response did not include a data array");
        }

        for (JsonElement element : data) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }

            JsonObject object = element.getAsJsonObject();
            // An entry with a missing or non-numeric id reads as -1 and is dropped by the
            // positive-ID check below.
            int categoryId = readInt(object, "id", -1);
            HeadCategory category = resolveCategoryName(readString(object, "n"));
            if (categoryId <= 0 || category == null) {
                continue;
            }

            apiCategoryIdToCategory.putIfAbsent(categoryId, category);
        }

        apiCategoriesLoaded = true;
    }

    private synchronized void ensureApiTagsLoaded() {
        if (apiTagsLoaded) {
            return;
        }

        // A tag failure is logged and swallowed, and the table is still marked loaded, so tags are
        // not retried until a new instance. Entries then fall back to tags derived from their
        // names.
        try {
            URI uri = buildApiTagsUri(apiSettings.appUuid());
            JsonObject root = fetchApiJson(uri);
            logWarnings(root, "tags");
            JsonArray data = root.getAsJsonArray("data");
            if (data == null) {
                ReheadedMod.LOGGER.warn("API tags response did not include a data array");
                apiTagsLoaded = true;
                return;
            }

            for (JsonElement element : data) {
                if (element == null || !element.isJsonObject()) {
                    continue;
                }

                JsonObject object = element.getAsJsonObject();
                int tagId = readInt(object, "id", -1);
                // The tag name is taken from the first non-blank of the keys n, name and tag,
                // trimmed.
                String tagName = firstNonBlank(
                        readString(object, "n"),
                        readString(object, "name"),
                        readString(object, "tag")
                );
                if (tagId <= 0 || tagName.isBlank()) {
                    continue;
                }

                apiTagIdToTagName.putIfAbsent(tagId, tagName);
            }
        } catch (RuntimeException exception) {
            ReheadedMod.LOGGER.warn("Unable to load API tag names. Head tags will be unavailable.", exception);
        }

        apiTagsLoaded = true;
    }

    /**
     * A missing or non-positive API category yields null, and so does an ID that had no local
     * match.
     */
    private HeadCategory resolveCategoryByApiId(int categoryId) {
        if (categoryId <= 0) {
            return null;
        }
        // This is cheap after the first call because of the loaded flag. It still triggers a load
        // when entries are parsed before the catalog fetch has loaded categories.
        ensureApiCategoriesLoaded();
        return apiCategoryIdToCategory.get(categoryId);
    }

    // A requested category overrides the category reported for each entry.
    private List<HeadEntry> parseApiEntries(JsonObject root, HeadCategory requestedCategory, int pageIndex) {
        JsonElement data = root.get("data");
        if (data == null || data.isJsonNull()) {
            throw new IllegalStateException("API custom-heads response did not include data");
        }

        // Accepts data either as a single object or as nested arrays of objects. Every object is
        // flattened into one list in document order.
        List<JsonObject> objects = new ArrayList<>();
        collectObjects(data, objects);
        if (objects.isEmpty()) {
            return List.of();
        }

        Map<String, HeadEntry> entriesByKey = new LinkedHashMap<>();
        int index = 0;
        // pageBase gives each entry a global position. For example, page index 2 with per_page 80
        // starts at 160. A missing or zero per_page counts as 1.
        int pageBase = Math.max(0, pageIndex) * Math.max(1, readPaginationPerPage(root));

        for (JsonObject object : objects) {
            String name = readString(object, "n");
            int apiCategoryId = readInt(object, "c", -1);
            HeadCategory category = requestedCategory != null ? requestedCategory : resolveCategoryByApiId(apiCategoryId);
            int apiHeadId = readInt(object, "id", -1);
            String apiRawId = readString(object, "i");
            // Any hash that is not plain hex becomes blank here. A blank hash gets no thumbnail,
            // no rebuilt texture value and no hash-based internal ID.
            String textureHash = sanitizeTextureHash(readString(object, "u"));
            String textureValue = readString(object, "v");
            // Rebuild the texture value from the hash when the API value is not renderable; entries that are
            // still unrenderable are skipped below.
            if (!TextureValidator.isTextureValueRenderable(textureValue) && !textureHash.isBlank()) {
                textureValue = TextureValueCodec.encodeSkinUrl(TEXTURES_BASE_URL + textureHash);
            }
            if (!TextureValidator.isTextureValueRenderable(textureValue)) {
                textureValue = "";
            }

            String slug = slugify(name);
            String sourceUrl = buildSourceUrl(apiHeadId, slug, apiRawId);
            String internalId = buildInternalId(apiHeadId, slug, apiRawId, textureHash, pageIndex, index);
            // The numeric API ID is preferred. Without one, headId reuses the internal ID.
            String headId = apiHeadId > 0 ? Integer.toString(apiHeadId) : internalId;
            String thumbnailUrl = buildThumbnailUrl(textureHash);
            String author = parseAuthor(object);
            // API tags are used when any of them resolve. Otherwise tags are built from the name,
            // slug and category.
            List<String> tags = parseTags(object.get("t"), apiTagIdToTagName);
            if (tags.isEmpty()) {
                tags = fallbackTags(name, slug, category);
            }

            // Entries without a renderable texture are dropped here. Because index is not advanced
            // for them, kept entries stay numbered contiguously.
            if (textureValue.isBlank()) {
                continue;
            }

            HeadEntry entry = new HeadEntry(
                    internalId,
                    name.isBlank() ? displayNameFromInternalId(internalId) : name,
                    author,
                    category,
                    tags,
                    headId,
                    textureValue,
                    sourceUrl,
                    thumbnailUrl,
                    pageBase + index,
                    true
            );
            // Within one page the first entry for a key wins. Across pages mergeSnapshotEntries
            // does the opposite and the later entry wins.
            entriesByKey.putIfAbsent(sourceUrl.isBlank() ? internalId : sourceUrl, entry);
            index++;
        }

        return List.copyOf(entriesByKey.values());
    }

    // ---- HTTP transport ----------------------------------------------------

    private JsonObject fetchApiJson(URI uri) {
        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder(uri)
            .timeout(Duration.ofSeconds(15))
            .header("User-Agent", "ReHeaded/1.0")
            .header("Accept", "application/json")
            .GET();

        // The api-key header is sent only when a key is configured.
        String apiKey = apiSettings.apiKey();
        if (!apiKey.isBlank()) {
            requestBuilder.header("api-key", apiKey);
        }

        HttpRequest request = requestBuilder.build();
        try {
            // The throttle runs before every request, so every page, category and tag call shares
            // the same two-second spacing.
            enforceRequestThrottle();
            HttpResponse<String> response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // Only status 200 is accepted. Any other code, including other 2xx codes, becomes an
            // exception with a shortened body in the message.
            if (response.statusCode() != 200) {
                throw new IllegalStateException(
                        "API v2 returned status " + response.statusCode() + " for " + uri + " body=" + summarizeBody(response.body())
                );
            }

            JsonElement parsed = JsonParser.parseString(response.body());
            if (parsed == null || !parsed.isJsonObject()) {
                throw new IllegalStateException("API v2 returned non-object JSON for " + uri);
            }

            JsonObject root = parsed.getAsJsonObject();
            // A non-blank top-level error field fails the request even when the status was 200.
            String error = readString(root, "error");
            if (!error.isBlank()) {
                throw new IllegalStateException("API v2 error for " + uri + ": " + error);
            }
            return root;
        } catch (InterruptedException exception) {
            // The interrupt flag is restored before the exception is wrapped, so code further up
            // the stack can still see the interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Unable to fetch API v2 content from " + uri, exception);
        } catch (IOException | JsonParseException exception) {
            // Transport and JSON errors are rethrown as IllegalStateException, so callers need to
            // handle only one unchecked type.
            throw new IllegalStateException("Unable to fetch API v2 content from " + uri, exception);
        }
    }

    /**
     * Only top-level warnings are logged, joined into one line. Null entries are skipped.
     */
    private void logWarnings(JsonObject root, String scope) {
        JsonArray warnings = root.getAsJsonArray("warnings");
        if (warnings == null || warnings.isEmpty()) {
            return;
        }

        List<String> messages = new ArrayList<>();
        for (JsonElement warning : warnings) {
            if (warning == null || warning.isJsonNull()) {
                continue;
            }
            messages.add(warning.getAsString());
        }

        if (!messages.isEmpty()) {
            ReheadedMod.LOGGER.warn("API v2 {} warnings: {}", scope, messages);
        }
    }

    private void logInactiveAppHintIfNeeded(JsonObject root) {
        // The inactive-app hint is logged once until resetState(). It is skipped in demo mode,
        // where the hint would suggest a setting that is already on.
        if (inactiveAppWarningLogged || apiSettings.demoMode()) {
            return;
        }

        JsonArray warnings = root.getAsJsonArray("warnings");
        if (warnings == null || warnings.isEmpty()) {
            return;
        }

        for (JsonElement warning : warnings) {
            if (warning == null || warning.isJsonNull()) {
                continue;
            }

            // The match ignores case and looks for the phrase anywhere in the warning text.
            String text = warning.getAsString().toLowerCase(Locale.ROOT);
            if (text.contains("app is not active")) {
                inactiveAppWarningLogged = true;
                ReheadedMod.LOGGER.warn("Minecraft-Heads API reports this server catalog app as inactive. For faster temporary loads, set demo_mode=true in minecraft_heads_api_v2.properties.");
                return;
            }
        }
    }

    // ---- Server API request builders ---------------------------------------

    // Only the uncategorized view is ordered newest-first.
    private static boolean newestFirstFor(HeadCategory category) {
        return category == null;
    }

    private static List<Integer> remainingSnapshotPageIndexes(int lastPage) {
        // lastPage 1 or less yields an empty list. The loop stops at index 1 because index 0, API
        // page 1, has already been fetched.
        List<Integer> pages = new ArrayList<>(Math.max(0, lastPage - 1));
        for (int page = lastPage - 1; page >= 1; page--) {
            pages.add(page);
        }
        return pages;
    }

    /**
     * This is a LinkedHashMap merge. put() on an existing key replaces the value but keeps its
     * original position. The return value counts only keys that were new.
     */
    public static int mergeSnapshotEntries(Map<String, HeadEntry> entriesByKey, List<HeadEntry> pageEntries) {
        int added = 0;
        for (HeadEntry entry : pageEntries) {
            // Later page data replaces an earlier copy of the same entry while keeping its original position.
            String key = snapshotEntryKey(entry);
            if (!entriesByKey.containsKey(key)) {
                added++;
            }
            entriesByKey.put(key, entry);
        }
        return added;
    }

    private static String snapshotEntryKey(HeadEntry entry) {
        return entry.sourceUrl().isBlank() ? entry.internalId() : entry.sourceUrl();
    }

    private static URI buildApiCatalogUri(String appUuid, Integer categoryId, int pageIndex, boolean demoMode) {
        StringBuilder builder = new StringBuilder(API_BASE_URL)
                .append("/heads/custom-heads")
                .append("?app_uuid=").append(URLEncoder.encode(appUuid, StandardCharsets.UTF_8))
                .append("&page=").append(pageIndex + 1)
                .append("&id=true")
                .append("&uuid=true")
                .append("&tags=true");
        // The catalog snapshot always passes null, so no category filter is sent.
        if (categoryId != null) {
            builder.append("&category_id=").append(categoryId);
        }
        if (demoMode) {
            builder.append("&demo=true");
        }
        return URI.create(builder.toString());
    }

    private static URI buildApiCategoriesUri(String appUuid) {
        return URI.create(API_BASE_URL + "/heads/categories?app_uuid=" + URLEncoder.encode(appUuid, StandardCharsets.UTF_8));
    }

    private static URI buildApiTagsUri(String appUuid) {
        return URI.create(API_BASE_URL + "/heads/tags?app_uuid=" + URLEncoder.encode(appUuid, StandardCharsets.UTF_8));
    }

    /**
     * Returns the first value that is neither null nor blank, trimmed. If none qualifies the
     * result is "".
     */
    private static String firstNonBlank(String... values) {
        for (String value : values) {
            if (value == null || value.isBlank()) {
                continue;
            }
            return value.trim();
        }
        return "";
    }

    /**
     * This is used only when the entry's name is blank, so the slug is blank too. For example,
     * "api-3-7" becomes "3 7", "api-ab12" becomes "Ab12", and "1234" stays "1234".
     */
    private static String displayNameFromInternalId(String internalId) {
        String normalized = internalId;
        int separator = normalized.indexOf('-');
        // Only the first dash is dropped. A dash at the very end is kept so that the result is not
        // empty.
        if (separator >= 0 && separator + 1 < normalized.length()) {
            normalized = normalized.substring(separator + 1);
        }

        String[] parts = normalized.split("-");
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part.isBlank()) {
                continue;
            }

            if (!builder.isEmpty()) {
                builder.append(' ');
            }
            builder.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) {
                builder.append(part.substring(1));
            }
        }

        return builder.toString();
    }

    // ---- Server API parsing helpers ---------------------------------------

    // A remote category name is used only when, after normalization, it matches a local category's id, display name
    // or website path segment.
    private static HeadCategory resolveCategoryName(String rawName) {
        String normalized = normalizeCategoryToken(rawName);
        if (normalized.isBlank()) {
            return null;
        }

        for (HeadCategory value : HeadCategory.values()) {
            if (normalized.equals(normalizeCategoryToken(value.id()))
                    || normalized.equals(normalizeCategoryToken(value.displayName()))
                    || normalized.equals(normalizeCategoryToken(value.websitePathSegment()))) {
                return value;
            }
        }

        return null;
    }

    /**
     * Lowercases the value and then strips all non-alphanumerics, so "Food & Drinks" becomes
     * "fooddrinks". Null becomes "".
     */
    private static String normalizeCategoryToken(String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return NON_ALNUM_PATTERN.matcher(normalized).replaceAll("");
    }

    // Purely numeric author values are not treated as names.
    private static String parseAuthor(JsonObject object) {
        // The author comes from the first non-blank of the six keys, in the order listed.
        String author = firstNonBlank(
                readString(object, "author"),
                readString(object, "author_name"),
                readString(object, "creator"),
            readString(object, "uploader"),
            readString(object, "an"),
            readString(object, "a")
        );

        if (!author.isBlank() && author.chars().allMatch(Character::isDigit)) {
            return "";
        }
        return author;
    }

    // Fallback tags built from the name, slug and category when no API tag names are present.
    private static List<String> fallbackTags(String name, String slug, HeadCategory category) {
        // A LinkedHashSet keeps first-seen order and drops duplicates. The slug usually adds
        // nothing because its words repeat the name's.
        LinkedHashSet<String> tags = new LinkedHashSet<>();
        collectWords(tags, name);
        collectWords(tags, slug);
        if (category != null) {
            collectWords(tags, category.displayName());
        }
        // Capped at ten tags after blanks are removed. For example, "Red Apple 2" gives red and
        // apple.
        return tags.stream().filter(tag -> !tag.isBlank()).limit(10).toList();
    }

    private static void collectWords(LinkedHashSet<String> into, String source) {
        if (source == null || source.isBlank()) {
            return;
        }

        String normalized = source.toLowerCase(Locale.ROOT);
        for (String part : normalized.split("[^a-z0-9]+")) {
            // Pure numbers and the word api are skipped, so an ID such as api-3 contributes no
            // tags.
            if (part.isBlank() || part.matches("\\d+") || part.equals("api")) {
                continue;
            }
            into.add(part);
        }
    }

    // Numeric tags are resolved through the tag table; other values are used as text.
    private static List<String> parseTags(JsonElement element, Map<Integer, String> tagIdToTagName) {
        if (element == null || !element.isJsonArray()) {
            return List.of();
        }

        List<String> tags = new ArrayList<>();
        for (JsonElement tag : element.getAsJsonArray()) {
            if (tag == null || tag.isJsonNull()) {
                continue;
            }

            // Numeric tag IDs with no entry in the tag table are dropped, not shown as numbers.
            if (tag.isJsonPrimitive() && tag.getAsJsonPrimitive().isNumber()) {
                String resolved = tagIdToTagName.get(tag.getAsInt());
                if (resolved != null && !resolved.isBlank()) {
                    tags.add(resolved.trim());
                }
                continue;
            }

            String text = tag.getAsString().trim();
            if (!text.isBlank()) {
                tags.add(text);
            }
        }

        // Duplicates are removed while first-seen order is kept.
        return tags.stream().distinct().toList();
    }

    // ---- Identifier and URL helpers ---------------------------------------

    // Remote texture hashes are interpolated into texture and thumbnail URLs; they must contain hexadecimal content only.
    private static String sanitizeTextureHash(String value) {
        String normalized = value == null ? "" : value.trim();
        if (!ALLOWED_TEXTURE_HASH_PATTERN.matcher(normalized).matches()) {
            return "";
        }
        // Lowercased, so hashes that differ only in case produce the same URLs and IDs.
        return normalized.toLowerCase(Locale.ROOT);
    }

    /**
     * With ID 1234 and slug red-apple this gives /custom-heads/head/1234-red-apple under the site
     * host. Without either an ID or a raw ID the result is "", and callers then key the entry by
     * its internal ID.
     */
    private static String buildSourceUrl(int apiHeadId, String slug, String apiRawId) {
        if (apiHeadId > 0) {
            StringBuilder builder = new StringBuilder("https://minecraft-heads.com")
                    .append("/custom-heads/head/").append(apiHeadId);
            if (!slug.isBlank()) {
                builder.append('-').append(slug);
            }
            return builder.toString();
        }

        if (!apiRawId.isBlank()) {
            return "https://minecraft-heads.com/custom-heads/head/" + apiRawId;
        }

        return "";
    }

    /**
     * The first of these forms that fits is used: ID plus slug, ID alone, lowercased raw ID, api-
     * plus hash, or api- plus page and position. The last form is unique only within a single run.
     */
    private static String buildInternalId(int apiHeadId, String slug, String apiRawId, String textureHash, int pageIndex, int index) {
        if (apiHeadId > 0 && !slug.isBlank()) {
            return apiHeadId + "-" + slug;
        }

        if (apiHeadId > 0) {
            return Integer.toString(apiHeadId);
        }

        if (!apiRawId.isBlank()) {
            return apiRawId.toLowerCase(Locale.ROOT);
        }

        if (!textureHash.isBlank()) {
            return "api-" + textureHash;
        }

        return "api-" + pageIndex + "-" + index;
    }

    // The hash has already been checked by sanitizeTextureHash, so it is blank or at least 32 hex characters.
    private static String buildThumbnailUrl(String textureHash) {
        if (textureHash.isBlank()) {
            return "";
        }

        // The first two hex digits select the render directory. For example, a hash starting with
        // ab yields .../head/ab/<hash>.webp.
        String prefix = textureHash.substring(0, 2);
        return "https://images.minecraft-heads.com/render3d/head/" + prefix + "/" + textureHash + ".webp";
    }

    private static String slugify(String value) {
        String base = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        // Lowercases, turns each non-alphanumeric run into a dash, then trims the edge dashes. For
        // example, "  Red Apple! " becomes "red-apple".
        base = NON_ALNUM_PATTERN.matcher(base).replaceAll("-");
        while (base.startsWith("-")) {
            base = base.substring(1);
        }
        while (base.endsWith("-")) {
            base = base.substring(0, base.length() - 1);
        }
        return base;
    }

    private static int readPaginationLastPage(JsonObject root) {
        JsonObject pagination = root.getAsJsonObject("pagination");
        if (pagination == null) {
            return 1;
        }
        // Values below 1 are raised to 1, so a zero or negative last_page still means one page.
        return Math.max(1, readInt(pagination, "last_page", 1));
    }

    private static int readPaginationPerPage(JsonObject root) {
        JsonObject pagination = root.getAsJsonObject("pagination");
        if (pagination == null) {
            return 1;
        }
        return Math.max(1, readInt(pagination, "per_page", 1));
    }

    /**
     * Recurses into arrays of any depth. Primitives and nulls are ignored.
     */
    private static void collectObjects(JsonElement element, List<JsonObject> out) {
        if (element == null || element.isJsonNull()) {
            return;
        }

        if (element.isJsonObject()) {
            out.add(element.getAsJsonObject());
            return;
        }

        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                collectObjects(child, out);
            }
        }
    }

    /**
     * Missing keys and JSON null both read as "", so callers can test with isBlank().
     */
    private static String readString(JsonObject object, String key) {
        if (object == null || !object.has(key) || object.get(key).isJsonNull()) {
            return "";
        }
        return object.get(key).getAsString().trim();
    }

    private static int readInt(JsonObject object, String key, int fallback) {
        if (object == null || !object.has(key) || object.get(key).isJsonNull()) {
            return fallback;
        }
        try {
            return object.get(key).getAsInt();
        } catch (RuntimeException exception) {
            return fallback;
        }
    }

    // ---- API throttling and diagnostics -----------------------------------

    // Request slots are reserved centrally across all instances of this service in this JVM.
    private static void enforceRequestThrottle() throws InterruptedException {
        // Sleeping while holding the lock makes waiting callers queue in turn. For example, if the
        // last request was at t=1000, the next allowed time is 3000; a call at 2500 sleeps 500 ms
        // and moves the next allowed time to about 5000.
        synchronized (REQUEST_THROTTLE_LOCK) {
            long now = System.currentTimeMillis();
            long waitMillis = nextAllowedRequestAtMillis - now;
            if (waitMillis > 0L) {
                Thread.sleep(waitMillis);
                now = System.currentTimeMillis();
            }
            nextAllowedRequestAtMillis = now + MIN_REQUEST_INTERVAL_MS;
        }
    }

    private static String summarizeBody(String body) {
        if (body == null) {
            return "";
        }

        // Whitespace runs collapse to single spaces, and the body is cut to 180 characters plus
        // "..." so that error messages stay on one line.
        String normalized = body.replaceAll("\\s+", " ").trim();
        if (normalized.length() <= 180) {
            return normalized;
        }
        return normalized.substring(0, 180) + "...";
    }
}
