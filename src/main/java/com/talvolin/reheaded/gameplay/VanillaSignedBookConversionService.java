/*
 * Watches players' inventories on the server and turns signed written books that contain an
 * activation phrase into selector books for one head. Every tenth game tick of a level, tick scans
 * that level's players. parseRequest reads each book into a request: a minecraft-heads link, a
 * labelled numeric ID, a player UUID or a username, plus transformation settings.
 * scheduleAsyncResolution resolves the request on a two-thread daemon pool, using the lazily
 * created resolver or the profile lookup endpoints, and finishResolution runs back on the server
 * thread to swap the book for the result. PENDING_REQUESTS and FAILED_REQUESTS, keyed by player,
 * source type and value, stop duplicate lookups and hold a one-minute cooldown after a failure.
 */
package com.talvolin.reheaded.gameplay;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talvolin.reheaded.ReheadedMod;
import com.talvolin.reheaded.catalog.HeadCatalogPage;
import com.talvolin.reheaded.catalog.HeadCatalogSort;
import com.talvolin.reheaded.catalog.HeadCategory;
import com.talvolin.reheaded.catalog.HeadSearchScope;
import com.talvolin.reheaded.config.ReheadedAnimationSettings;
import com.talvolin.reheaded.network.ModNetworking;
import com.talvolin.reheaded.service.MinecraftHeadsCustomHeadResolver;
import com.talvolin.reheaded.service.MinecraftHeadsServerCatalogService;
import com.talvolin.reheaded.util.RotatedHeadSkinData;
import com.talvolin.reheaded.util.TextureValueCodec;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.WrittenBookContent;

public final class VanillaSignedBookConversionService {

    /**
     * Game ticks between inventory scans. tick returns early unless the level's game time is an
     * exact multiple of this, so a freshly signed book is noticed within ten ticks.
     */
    private static final long SCAN_INTERVAL_TICKS = 10L;
    /**
     * How long a failed request key stays in FAILED_REQUESTS. finishResolution stores the current
     * time plus this value, and isCoolingDown blocks rescheduling until that time passes. A book
     * that keeps failing is therefore retried at most once a minute, not on every scan.
     */
    private static final long FAILURE_RETRY_DELAY_MS = 60_000L;
    /**
     * Matched as a case-insensitive substring of the title or of any line, so it may sit inside
     * longer text.
     */
    private static final String CONVERSION_ACTIVATION_PHRASE = "Head Conversion Book";
    private static final String CONVERSION_ACTIVATION_PHRASE_LOWER = CONVERSION_ACTIVATION_PHRASE.toLowerCase(Locale.ROOT);
    /**
     * A signed book whose trimmed title equals this, ignoring case, is replaced by the generated
     * guide. The generated guide carries the same title.
     */
    private static final String GUIDE_REQUEST_TITLE = "ReHeaded Guide";
    /**
     * Boolean custom-data flag set on the generated guide. isConvertibleWrittenBook rejects books
     * that carry it. Without the flag, the guide would be parsed as a request, because its pages
     * contain the activation phrase, and its title would get it replaced with a new guide on every
     * scan.
     */
    private static final String GUIDE_BOOK_MARKER_KEY = "reheaded_conversion_guide";
    private static final String GUIDE_BOOK_AUTHOR = "ReHeaded";
    /**
     * Width handed to SelectorBookFactory.centeredBookLines for every guide line.
     */
    private static final int GUIDE_TEXT_MAX_PIXELS = 100;
    /**
     * Category stamped on results that come from links and numeric IDs.
     */
    private static final String WEBSITE_CATEGORY_ID = "custom_heads_api";
    /**
     * Category stamped on results that come from username and UUID lookups.
     */
    private static final String PLAYER_USERNAME_CATEGORY_ID = "player_username";
    /**
     * The base URL can be overridden with the reheaded.mojangApi system property. lookUpPlayerHead
     * appends the URL-encoded username.
     */
    private static final String PLAYER_USERNAME_PROFILE_URL = System.getProperty("reheaded.mojangApi", "https://api.mojang.com") + "/users/profiles/minecraft/";
    /**
     * The base URL can be overridden with the reheaded.sessionServer system property. A compact
     * 32-character UUID is appended.
     */
    private static final String PLAYER_UUID_PROFILE_URL = System.getProperty("reheaded.sessionServer", "https://sessionserver.mojang.com") + "/session/minecraft/profile/";
    /**
     * Finds a custom-head or player-head link anywhere in a text. The match runs until whitespace
     * or ')', so trailing sentence punctuation is captured; normalizeWebsiteUrl strips it later.
     */
    private static final Pattern WEBSITE_URL_PATTERN = Pattern.compile(
        "(?<url>https?://(?:www\\.)?minecraft-heads\\.com/(?:(?:custom|player)-heads)/head/[^\\s)]+)",
        Pattern.CASE_INSENSITIVE
    );
    /**
     * Applied to a URI path only, after one trailing slash is removed. The slug must be a single
     * segment, so "/custom-heads/head/abc/extra" fails. The source group tells custom links from
     * player links.
     */
    private static final Pattern WEBSITE_PATH_PATTERN = Pattern.compile(
        "^/(?<source>(?:custom|player)-heads)/head/(?<slug>[^/?#]+)$",
        Pattern.CASE_INSENSITIVE
    );
    /**
     * Label that parseTransformationSettings and isModeLine recognise before a colon. The label is
     * compared after trimming and lowercasing, and so are the values below.
     */
    private static final String MODE_LABEL = "mode";
    private static final String MODE_INSTANT = "instant";
    private static final String MODE_NOTHING = "nothing";
    /**
     * One to eight digits. normalizeLabeledHeadCode applies this only to text that follows an
     * "id:" label.
     */
    private static final Pattern HEAD_CODE_PATTERN = Pattern.compile("^\\d{1,8}$");
    /**
     * Hyphenated 8-4-4-4-12 form. normalizeUuid reduces both this form and the compact form to 32
     * lowercase hex digits.
     */
    private static final Pattern UUID_HYPHENATED_PATTERN = Pattern.compile(
        "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$"
    );
    private static final Pattern UUID_COMPACT_PATTERN = Pattern.compile("^[0-9a-fA-F]{32}$");
    /**
     * One client is shared by the profile lookups and the skin downloads. Connecting gives up
     * after ten seconds, each request adds its own 15-second timeout, and normal redirects are
     * followed.
     */
    private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build();

    /**
     * All blocking lookups and warmups run on these two daemon threads, so at most two run at once
     * and the rest queue. Daemon threads do not keep the JVM alive at shutdown.
     */
    private static final ExecutorService IO_EXECUTOR = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "reheaded-vanilla-book");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * An entry lives from scheduling until finishResolution runs on the server thread. While it
     * exists, later scans of the same book start no second lookup.
     */
    private static final ConcurrentMap<RequestKey, CompletableFuture<HeadSelectionData>> PENDING_REQUESTS = new ConcurrentHashMap<>();
    /**
     * Maps a request key to the epoch millis at which its cooldown ends.
     */
    private static final ConcurrentMap<RequestKey, Long> FAILED_REQUESTS = new ConcurrentHashMap<>();

    /**
     * Created lazily by the accessors near the end of the class and dropped by
     * resetCustomHeadResolver. Both fields are volatile, so the accessors' unsynchronised
     * fast-path read sees a fully built instance.
     */
    private static volatile MinecraftHeadsServerCatalogService customHeadCatalogService;
    private static volatile MinecraftHeadsCustomHeadResolver customHeadResolver;

    private VanillaSignedBookConversionService() {
    }

    /**
     * Both services are fetched on the calling thread before the task is queued. The pool then
     * loads each service's persisted snapshot, and only on a dedicated server starts a network
     * refresh afterwards. Any failure is logged and turned into false; the caller gets nothing
     * back to wait on.
     */
    public static void warmupCustomHeadSnapshotAsync(MinecraftServer server) {
        MinecraftHeadsServerCatalogService service = customHeadCatalogService();
        MinecraftHeadsCustomHeadResolver resolver = customHeadResolver();
        CompletableFuture.runAsync(() -> {
            service.warmupSnapshotFromPersistedCache();
            resolver.warmupSnapshotFromPersistedCache();
        }, IO_EXECUTOR).thenCompose(ignored -> {
            if (server != null && server.isDedicatedServer()) {
                return refreshCustomHeadSnapshotAsync(server);
            }
            return CompletableFuture.completedFuture(false);
        }).exceptionally(throwable -> {
            ReheadedMod.LOGGER.warn("Unable to warm up Minecraft-Heads snapshot in background", throwable);
            return false;
        });
    }

    /**
     * Same refresh, but with no status broadcast to clients.
     */
    public static CompletableFuture<Boolean> refreshCustomHeadSnapshotAsync() {
        return refreshCustomHeadSnapshotAsync(null);
    }

    /**
     * Broadcasts "in progress" together with the last sync time before the refresh starts. When
     * the service reports a refreshed snapshot, the resolver is reset and warmed again from the
     * persisted cache. whenComplete only logs and broadcasts the service's real state; the
     * returned future still fails if the refresh failed.
     */
    public static CompletableFuture<Boolean> refreshCustomHeadSnapshotAsync(MinecraftServer server) {
        MinecraftHeadsServerCatalogService service = customHeadCatalogService();
        MinecraftHeadsCustomHeadResolver resolver = customHeadResolver();
        if (server != null) {
            ModNetworking.broadcastCatalogRefreshStatus(server, true, service.snapshotSyncedAtEpochMillis());
        }
        return service.refreshSnapshotAsync().thenApply(refreshed -> {
            if (refreshed) {
                resolver.resetState();
                resolver.warmupSnapshotFromPersistedCache();
            }
            return refreshed;
        }).whenComplete((ignored, throwable) -> {
            if (throwable != null) {
                ReheadedMod.LOGGER.warn("Unable to refresh the server-backed custom-head catalog", throwable);
            }
            if (server != null) {
                ModNetworking.broadcastCatalogRefreshStatus(
                    server,
                    service.snapshotSyncInProgress(),
                    service.snapshotSyncedAtEpochMillis()
                );
            }
        });
    }

    public static boolean customHeadSnapshotSyncInProgress() {
        return customHeadCatalogService().snapshotSyncInProgress();
    }

    public static long customHeadSnapshotSyncedAtEpochMillis() {
        return customHeadCatalogService().snapshotSyncedAtEpochMillis();
    }

    /**
     * A null scope falls back to NAMES_FIRST and a null sort to ID_DESCENDING. The query, category
     * and page index pass through unchanged.
     */
    public static HeadCatalogPage loadCustomHeadCatalogPage(
        String query,
        HeadCategory category,
        HeadSearchScope scope,
        HeadCatalogSort sort,
        int pageIndex
    ) {
        HeadSearchScope resolvedScope = scope == null ? HeadSearchScope.NAMES_FIRST : scope;
        HeadCatalogSort resolvedSort = sort == null ? HeadCatalogSort.ID_DESCENDING : sort;
        return customHeadCatalogService().page(query, category, resolvedScope, resolvedSort, pageIndex);
    }

    /**
     * Resets and drops both shared services, so the next access creates fresh ones. Also forgets
     * pending and cooling-down keys. Futures that are already running are not cancelled; they
     * still reach finishResolution.
     */
    public static void resetCustomHeadResolver() {
        MinecraftHeadsServerCatalogService service = customHeadCatalogService;
        if (service != null) {
            service.resetState();
        }
        customHeadCatalogService = null;
        MinecraftHeadsCustomHeadResolver resolver = customHeadResolver;
        if (resolver != null) {
            resolver.resetState();
        }
        customHeadResolver = null;
        PENDING_REQUESTS.clear();
        FAILED_REQUESTS.clear();
    }

    /**
     * Called per level, and only that level's players are scanned. The modulo check spaces scans
     * SCAN_INTERVAL_TICKS apart.
     */
    public static void tick(ServerLevel level) {
        if (level == null || level.getGameTime() % SCAN_INTERVAL_TICKS != 0L) {
            return;
        }

        MinecraftServer server = level.getServer();
        for (ServerPlayer player : level.players()) {
            scanPlayerInventory(server, player);
        }
    }

    /**
     * findMatchingRequestSlot also calls this to recognise a book again. A link found anywhere in
     * the book wins first. Otherwise the first non-mode line, in reading order, that yields an id:
     * code, a UUID or a valid username decides the request. For example, a book titled "Head
     * Conversion Book" with the page line "id: 126419" gives HEAD_CODE "126419".
     */
    static Optional<ParsedRequest> parseRequest(WrittenBookContent content) {
        if (content == null) {
            return Optional.empty();
        }

        List<String> lines = extractLines(content);
        // Settings are read from every line, whichever line ends up chosen as the target.
        HeadTransformationSettings settings = parseTransformationSettings(lines);

        if (!isActivationBook(content, lines)) {
            return Optional.empty();
        }

        String websiteUrl = extractWebsiteUrl(content, lines);
        if (!websiteUrl.isBlank()) {
            return Optional.of(new ParsedRequest(SourceType.WEBSITE_URL, websiteUrl, settings));
        }

        // Lines are tried in the order extractLines produced them, across page boundaries. The
        // line that carries the activation phrase is tried too.
        for (String line : lines) {
            // Without this skip, a line such as "Mode: Instant" would go on to the username check.
            if (isModeLine(line)) {
                continue;
            }

            // Tried before label stripping, because normalizeRequestCandidate leaves an "id:"
            // label in place.
            String labeledCode = normalizeLabeledHeadCode(line);
            if (!labeledCode.isBlank()) {
                return Optional.of(new ParsedRequest(SourceType.HEAD_CODE, labeledCode, settings));
            }

            String candidate = normalizeRequestCandidate(line);
            // The UUID check comes before the username check, so text that forms a UUID is always
            // treated as a UUID.
            String normalizedUuid = normalizeUuid(candidate);
            if (!normalizedUuid.isBlank()) {
                return Optional.of(new ParsedRequest(SourceType.PLAYER_UUID, normalizedUuid, settings));
            }

            // Lines that fit no format, such as headings, are passed over instead of ending the
            // parse.
            if (!HeadSelectionData.isValidPlayerUsername(candidate)) {
                continue;
            }

            return Optional.of(new ParsedRequest(SourceType.PLAYER_USERNAME, candidate, settings));
        }

        return Optional.empty();
    }

    private static String extractWebsiteUrl(WrittenBookContent content, List<String> lines) {
        // Check the individual lines first.
        for (String line : lines) {
            // Per-line checks catch a link written on its own line, with the surrounding lines
            // ignored.
            String url = firstNormalizedWebsiteUrl(line);
            if (!url.isBlank()) {
                return url;
            }
        }

        // Then scan each whole page, also with all whitespace removed so a wrapped link is rejoined.
        for (Filterable<Component> page : content.pages()) {
            if (page == null || page.raw() == null) {
                continue;
            }

            String pageText = page.raw().getString();
            if (pageText == null || pageText.isBlank()) {
                continue;
            }

            String url = firstNormalizedWebsiteUrl(pageText);
            if (!url.isBlank()) {
                return url;
            }

            String collapsedUrl = firstNormalizedWebsiteUrl(pageText.replaceAll("\\s+", ""));
            if (!collapsedUrl.isBlank()) {
                return collapsedUrl;
            }
        }

        return "";
    }

    /**
     * Only the first match is considered. If it fails normalisation, the result is "" even when a
     * later link in the same text would pass.
     */
    private static String firstNormalizedWebsiteUrl(String text) {
        if (text == null || text.isBlank()) {
            return "";
        }

        Matcher matcher = WEBSITE_URL_PATTERN.matcher(text);
        if (!matcher.find()) {
            return "";
        }

        return normalizeWebsiteUrl(matcher.group("url"));
    }

    /**
     * Runs on the server thread on every scan and parses every convertible book it finds.
     * Duplicate and cooling-down requests are filtered out later, in scheduleAsyncResolution. A
     * book that is not a request is checked for the guide title.
     */
    private static void scanPlayerInventory(MinecraftServer server, ServerPlayer player) {
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!isConvertibleWrittenBook(stack)) {
                continue;
            }

            WrittenBookContent content = stack.get(net.minecraft.core.component.DataComponents.WRITTEN_BOOK_CONTENT);
            ParsedRequest request = parseRequest(content).orElse(null);
            if (request == null) {
                if (isGuideRequestBook(content)) {
                    replaceInventoryItem(player, slot, createGuideBook());
                }
                continue;
            }

            scheduleAsyncResolution(server, player.getUUID(), request);
        }
    }

    /**
     * Excludes selector books and generated guides, so converted output and the guide are never
     * parsed again. Also requires the written-book content component.
     */
    private static boolean isConvertibleWrittenBook(ItemStack stack) {
        return stack != null
            && !stack.isEmpty()
            && stack.is(Items.WRITTEN_BOOK)
            && !SelectorBookFactory.isSelectorBook(stack)
            && !isGuideBook(stack)
            && stack.get(net.minecraft.core.component.DataComponents.WRITTEN_BOOK_CONTENT) != null;
    }

    /**
     * A missing custom-data component reads as CustomData.EMPTY, and a missing key reads as false.
     */
    private static boolean isGuideBook(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }

        return stack.getOrDefault(
                net.minecraft.core.component.DataComponents.CUSTOM_DATA,
                net.minecraft.world.item.component.CustomData.EMPTY
            )
            .copyTag()
            .getBoolean(GUIDE_BOOK_MARKER_KEY)
            .orElse(false);
    }

    /**
     * The player is part of the key. Two players with the same text each get their own lookup,
     * while one player holding two identical books shares a single lookup.
     */
    private static void scheduleAsyncResolution(MinecraftServer server, UUID playerId, ParsedRequest request) {
        RequestKey key = new RequestKey(playerId, request.sourceType(), request.sourceValue());
        if (isCoolingDown(key) || PENDING_REQUESTS.containsKey(key)) {
            return;
        }

        CompletableFuture<HeadSelectionData> future = CompletableFuture.supplyAsync(() -> resolveSelection(request), IO_EXECUTOR);
        // If another caller registered this key first, this future still runs, but no completion
        // handler is attached to it.
        if (PENDING_REQUESTS.putIfAbsent(key, future) != null) {
            return;
        }

        // The result is handed back to the server thread, so inventories are only ever changed
        // there.
        future.whenComplete((data, throwable) -> server.execute(() -> finishResolution(server, key, request, data, throwable)));
    }

    /**
     * The pending entry is removed first so a later scan can schedule again. A failure records a
     * cooldown, is logged, and messages the player if they are still online. A success clears any
     * cooldown, then quietly does nothing if the player left, the data is invalid, or the book is
     * gone.
     */
    private static void finishResolution(
        MinecraftServer server,
        RequestKey key,
        ParsedRequest request,
        HeadSelectionData data,
        Throwable throwable
    ) {
        PENDING_REQUESTS.remove(key);

        if (throwable != null) {
            FAILED_REQUESTS.put(key, System.currentTimeMillis() + FAILURE_RETRY_DELAY_MS);
            ReheadedMod.LOGGER.warn("Failed to convert vanilla signed book request {}", request.sourceValue(), throwable);
            ServerPlayer player = server.getPlayerList().getPlayer(key.playerId());
            if (player != null) {
                player.sendSystemMessage(Component.literal(friendlyFailureMessage(request, throwable)));
            }
            return;
        }

        FAILED_REQUESTS.remove(key);
        ServerPlayer player = server.getPlayerList().getPlayer(key.playerId());
        if (player == null || data == null || !data.isValid()) {
            return;
        }

        // The book may have moved, been dropped or been edited during the lookup. It is found
        // again by reparsing each book, and only the first matching slot is replaced.
        int matchingSlot = findMatchingRequestSlot(player, request);
        if (matchingSlot < 0) {
            return;
        }

        ItemStack selectorBook = SelectorBookFactory.createSelectorBook(data, request.transformationSettings());
        if (selectorBook.isEmpty()) {
            return;
        }

        replaceInventoryItem(player, matchingSlot, selectorBook);
    }

    /**
     * Returns the first slot whose book parses to a ParsedRequest equal to the expected one,
     * transformation settings included. Returns -1 if there is none.
     */
    private static int findMatchingRequestSlot(ServerPlayer player, ParsedRequest expectedRequest) {
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!isConvertibleWrittenBook(stack)) {
                continue;
            }

            WrittenBookContent content = stack.get(net.minecraft.core.component.DataComponents.WRITTEN_BOOK_CONTENT);
            ParsedRequest currentRequest = parseRequest(content).orElse(null);
            if (expectedRequest.equals(currentRequest)) {
                return slot;
            }
        }

        return -1;
    }

    /**
     * setChanged and broadcastChanges push the new slot contents to the player's client straight
     * away.
     */
    private static void replaceInventoryItem(ServerPlayer player, int slot, ItemStack replacement) {
        player.getInventory().setItem(slot, replacement);
        player.getInventory().setChanged();
        player.inventoryMenu.broadcastChanges();
    }

    /**
     * A cooldown that has run out is deleted and treated as absent.
     */
    private static boolean isCoolingDown(RequestKey key) {
        Long expiresAt = FAILED_REQUESTS.get(key);
        if (expiresAt == null) {
            return false;
        }

        if (expiresAt <= System.currentTimeMillis()) {
            // The two-argument remove deletes the entry only if it still holds this expiry, so a
            // newer cooldown written for the same key is kept.
            FAILED_REQUESTS.remove(key, expiresAt);
            return false;
        }

        return true;
    }

    /**
     * Runs on IO_EXECUTOR. Anything thrown here becomes the future's failure, which
     * finishResolution reports to the player.
     */
    private static HeadSelectionData resolveSelection(ParsedRequest request) {
        return switch (request.sourceType()) {
            case WEBSITE_URL -> resolveWebsiteHead(request.sourceValue());
            case HEAD_CODE -> resolveHeadCode(request.sourceValue());
            case PLAYER_USERNAME -> resolvePlayerUsername(request.sourceValue());
            case PLAYER_UUID -> resolvePlayerUuid(request.sourceValue());
        };
    }

    /**
     * The URL is normalised again, and player-head links are rejected with a message the player
     * will see. The result is rebuilt with the website category and empty username and
     * embedded-skin fields; the other fields come from the resolver.
     */
    private static HeadSelectionData resolveWebsiteHead(String sourceUrl) {
        String normalizedUrl = normalizeWebsiteUrl(sourceUrl);
        if (normalizedUrl.isBlank()) {
            throw new IllegalArgumentException("That minecraft-heads link is not supported.");
        }

        if (!isCustomHeadUrl(normalizedUrl)) {
            throw new IllegalArgumentException(
                "Player-head page links are not supported in API mode. Use a Minecraft username or UUID instead."
            );
        }

        HeadSelectionData baseSelection = customHeadResolver().resolveCustomHeadUrl(normalizedUrl);
        return withEmbeddedSkinIfAvailable(new HeadSelectionData(
            baseSelection.internalId(),
            baseSelection.displayName(),
            baseSelection.visibleCode(),
            baseSelection.textureValue(),
            WEBSITE_CATEGORY_ID,
            "",
            "",
            baseSelection.sourceUrl(),
            baseSelection.tagSummary()
        ));
    }

    /**
     * Same rebuild as for links, but the resolver is asked for the numeric ID.
     */
    private static HeadSelectionData resolveHeadCode(String headId) {
        HeadSelectionData baseSelection = customHeadResolver().resolveCustomHeadId(headId);
        return withEmbeddedSkinIfAvailable(new HeadSelectionData(
            baseSelection.internalId(),
            baseSelection.displayName(),
            baseSelection.visibleCode(),
            baseSelection.textureValue(),
            WEBSITE_CATEGORY_ID,
            "",
            "",
            baseSelection.sourceUrl(),
            baseSelection.tagSummary()
        ));
    }

    /**
     * One session-profile call supplies both the current name and the textures property. The
     * internal ID is built from the compact UUID, for example "player_uuid:" followed by 32 hex
     * digits.
     */
    private static HeadSelectionData resolvePlayerUuid(String playerUuid) {
        JsonObject profile = fetchJson(URI.create(PLAYER_UUID_PROFILE_URL + playerUuid), "That player UUID could not be found.");
        String playerUsername = requiredString(profile, "name", "That player UUID could not be found.");
        String textureValue = extractTexturesProperty(profile, "That player UUID does not have a usable skin texture.");

        return withEmbeddedSkinIfAvailable(new HeadSelectionData(
            "player_uuid:" + playerUuid,
            playerUsername,
            playerUsername,
            textureValue,
            PLAYER_USERNAME_CATEGORY_ID,
            playerUsername,
            ""
        ));
    }

    /**
     * Skin embedding is added here, on top of the shared lookup.
     */
    private static HeadSelectionData resolvePlayerUsername(String playerUsername) {
        return withEmbeddedSkinIfAvailable(lookUpPlayerHead(playerUsername));
    }

    /**
     * The two lookups alone, without embedding the skin. The browser's player lookup uses this
     * too.
     */
    public static HeadSelectionData lookUpPlayerHead(String playerUsername) {
        // Trims the name, and turns null into "", which then fails validation and throws. It
        // blocks on two HTTP calls: the name lookup returns the id and the exact-case name, then
        // the session profile supplies the texture. The internal ID is lowercased, so "Steve" and
        // "steve" yield the same ID.
        String normalizedUsername = playerUsername == null ? "" : playerUsername.trim();
        if (!HeadSelectionData.isValidPlayerUsername(normalizedUsername)) {
            throw new IllegalArgumentException("That player name is not valid.");
        }

        JsonObject profile = fetchJson(
            URI.create(PLAYER_USERNAME_PROFILE_URL + URLEncoder.encode(normalizedUsername, StandardCharsets.UTF_8)),
            "That player account could not be found."
        );
        String playerId = requiredString(profile, "id", "That player account could not be found.");
        String exactUsername = requiredString(profile, "name", "That player account could not be found.");

        JsonObject sessionProfile = fetchJson(
            URI.create(PLAYER_UUID_PROFILE_URL + playerId),
            "That player account could not be found."
        );
        String textureValue = extractTexturesProperty(sessionProfile, "That player does not have a usable skin texture.");

        return new HeadSelectionData(
            "player_username:" + exactUsername.toLowerCase(Locale.ROOT),
            exactUsername,
            exactUsername,
            textureValue,
            PLAYER_USERNAME_CATEGORY_ID,
            exactUsername,
            ""
        );
    }

    /**
     * Malformed text makes JsonParser throw. Valid JSON that is not an object, such as an array,
     * is rejected here.
     */
    private static JsonObject fetchJson(URI uri, String missingMessage) {
        JsonElement parsed = JsonParser.parseString(fetchText(uri, missingMessage));
        if (!(parsed instanceof JsonObject object)) {
            throw new IllegalStateException("The player lookup returned an invalid response.");
        }
        return object;
    }

    /**
     * A 204 or 404 status raises the caller's not-found message. Any other non-200 status names
     * the code. IO errors and interrupts are wrapped in IllegalStateException, and the interrupt
     * flag is restored first.
     */
    private static String fetchText(URI uri, String notFoundMessage) {
        HttpRequest request = HttpRequest.newBuilder(uri)
            .timeout(Duration.ofSeconds(15))
            .header("User-Agent", "ReHeaded/1.0")
            .header("Accept", "application/json,text/html")
            .header("Accept-Language", "en-US,en;q=0.9")
            .GET()
            .build();
        try {
            HttpResponse<String> response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (response.statusCode() == 204 || response.statusCode() == 404) {
                throw new IllegalStateException(notFoundMessage);
            }
            if (response.statusCode() != 200) {
                throw new IllegalStateException("Unexpected lookup status " + response.statusCode() + ".");
            }
            return response.body();
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("The lookup was interrupted.", exception);
        } catch (IOException exception) {
            throw new IllegalStateException("Unable to contact the lookup service right now.", exception);
        }
    }

    /**
     * Best effort. The data is returned unchanged when it is null, does not use a texture value,
     * already has a rotated skin, has no skin URL, or the download yields nothing. Only a
     * successful download rebuilds the record with the encoded skin.
     */
    private static HeadSelectionData withEmbeddedSkinIfAvailable(HeadSelectionData selectionData) {
        if (selectionData == null || !selectionData.usesTextureValue() || selectionData.hasRotatedSkin()) {
            return selectionData;
        }

        String skinUrl = TextureValueCodec.extractSkinUrl(selectionData.textureValue()).orElse("");
        if (skinUrl.isBlank()) {
            return selectionData;
        }

        String encodedSkinData = downloadEncodedSkin(skinUrl);
        if (encodedSkinData.isBlank()) {
            return selectionData;
        }

        return new HeadSelectionData(
            selectionData.internalId(),
            selectionData.displayName(),
            selectionData.visibleCode(),
            selectionData.textureValue(),
            selectionData.categoryId(),
            selectionData.playerUsername(),
            encodedSkinData,
            selectionData.sourceUrl(),
            selectionData.tagSummary()
        );
    }

    /**
     * Returns "" for a non-200 status, an empty body, an IO error, an interrupt, or an
     * IllegalArgumentException thrown inside the try. The caller treats "" as "no embedded skin".
     */
    private static String downloadEncodedSkin(String skinUrl) {
        HttpRequest request = HttpRequest.newBuilder(URI.create(skinUrl))
            .timeout(Duration.ofSeconds(15))
            .header("User-Agent", "ReHeaded/1.0")
            .header("Accept", "image/png,image/*;q=0.8,*/*;q=0.5")
            .GET()
            .build();

        try {
            HttpResponse<byte[]> response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofByteArray());
            if (response.statusCode() != 200) {
                return "";
            }

            byte[] skinBytes = response.body();
            return skinBytes == null || skinBytes.length == 0 ? "" : RotatedHeadSkinData.encode(skinBytes);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            return "";
        } catch (IOException | IllegalArgumentException exception) {
            return "";
        }
    }

    /**
     * Returns the first properties entry named "textures" that has a non-blank value. Non-object
     * entries are skipped. A missing or empty array, or no usable entry, throws with the caller's
     * message.
     */
    private static String extractTexturesProperty(JsonObject profile, String missingMessage) {
        JsonArray properties = profile.getAsJsonArray("properties");
        if (properties == null || properties.isEmpty()) {
            throw new IllegalStateException(missingMessage);
        }

        for (JsonElement element : properties) {
            if (!(element instanceof JsonObject object)) {
                continue;
            }

            if (!"textures".equals(optionalString(object, "name"))) {
                continue;
            }

            String value = optionalString(object, "value");
            if (!value.isBlank()) {
                return value;
            }
        }

        throw new IllegalStateException(missingMessage);
    }

    /**
     * A blank value counts as missing, because optionalString turns absent or null keys into "".
     */
    private static String requiredString(JsonObject object, String key, String missingMessage) {
        String value = optionalString(object, key);
        if (value.isBlank()) {
            throw new IllegalStateException(missingMessage);
        }
        return value;
    }

    /**
     * Values are trimmed, so a whitespace-only value reads as "" too.
     */
    private static String optionalString(JsonObject object, String key) {
        if (object == null || key == null || key.isBlank() || !object.has(key) || object.get(key).isJsonNull()) {
            return "";
        }
        return object.get(key).getAsString().trim();
    }

    /**
     * Pages are joined in order and split on any line break. Lines are trimmed and blank lines
     * dropped, so "first, second and third line" in the guide only means order, not page position.
     */
    private static List<String> extractLines(WrittenBookContent content) {
        List<String> lines = new ArrayList<>();
        for (Filterable<Component> page : content.pages()) {
            if (page == null || page.raw() == null) {
                continue;
            }

            String pageText = page.raw().getString();
            if (pageText == null || pageText.isBlank()) {
                continue;
            }

            for (String rawLine : pageText.split("\\R")) {
                String trimmed = rawLine.trim();
                if (!trimmed.isBlank()) {
                    lines.add(trimmed);
                }
            }
        }

        return lines;
    }

    private static boolean isActivationBook(WrittenBookContent content, List<String> lines) {
        if (content == null) {
            return false;
        }

        // The title's raw text is used. Either the title or any body line may carry the phrase, in
        // any case.
        String title = content.title() == null ? "" : String.valueOf(content.title().raw()).trim();
        if (!title.isBlank() && title.toLowerCase(Locale.ROOT).contains(CONVERSION_ACTIVATION_PHRASE_LOWER)) {
            return true;
        }

        return lines.stream()
            .map(line -> line.toLowerCase(Locale.ROOT))
            .anyMatch(line -> line.contains(CONVERSION_ACTIVATION_PHRASE_LOWER));
    }

    /**
     * Requires an exact, case-insensitive title match after trimming. It is only consulted for
     * books that parse to no request.
     */
    private static boolean isGuideRequestBook(WrittenBookContent content) {
        if (content == null || content.title() == null) {
            return false;
        }

        String title = content.title().raw().trim();
        return !title.isBlank() && title.equalsIgnoreCase(GUIDE_REQUEST_TITLE);
    }

    /**
     * Builds five pages in the order intro, target, modes, example, use. The book is created with
     * generation 0 and resolved set to true. The marker tag is what keeps scans from touching it
     * again.
     */
    private static ItemStack createGuideBook() {
        ItemStack guideBook = new ItemStack(Items.WRITTEN_BOOK);
        List<Filterable<Component>> pages = List.of(
            Filterable.passThrough(buildGuideIntroPage()),
            Filterable.passThrough(buildGuideTargetPage()),
            Filterable.passThrough(buildGuideModesPage()),
            Filterable.passThrough(buildGuideExamplePage()),
            Filterable.passThrough(buildGuideUsePage())
        );

        guideBook.set(
            net.minecraft.core.component.DataComponents.WRITTEN_BOOK_CONTENT,
            new WrittenBookContent(
                Filterable.passThrough(GUIDE_REQUEST_TITLE),
                GUIDE_BOOK_AUTHOR,
                0,
                pages,
                true
            )
        );

        CompoundTag tag = new CompoundTag();
        tag.putBoolean(GUIDE_BOOK_MARKER_KEY, true);
        guideBook.set(net.minecraft.core.component.DataComponents.CUSTOM_DATA, net.minecraft.world.item.component.CustomData.of(tag));
        return guideBook;
    }

    /**
     * First page: tells the player to put the activation phrase on the first line.
     */
    private static Component buildGuideIntroPage() {
        List<Component> lines = new ArrayList<>();
        lines.add(SelectorBookFactory.centeredBookTitle("Quick Start"));
        lines.add(Component.empty());
        lines.addAll(SelectorBookFactory.centeredBookLines("Use a Book and Quill.", GUIDE_TEXT_MAX_PIXELS, 2, ChatFormatting.BLACK));
        lines.add(Component.empty());
        lines.addAll(SelectorBookFactory.centeredBookLines(
            "Write on the first line this exact phrase:",
            GUIDE_TEXT_MAX_PIXELS,
            3,
            ChatFormatting.DARK_GRAY
        ));
        lines.addAll(SelectorBookFactory.centeredBookLines(
            CONVERSION_ACTIVATION_PHRASE,
            GUIDE_TEXT_MAX_PIXELS,
            2,
            ChatFormatting.BLACK,
            ChatFormatting.BOLD
        ));
        lines.add(Component.empty());
        lines.addAll(buildGuideCalloutLines("What To Do Next ->"));
        return SelectorBookFactory.composeCenteredBookPage(lines);
    }

    /**
     * Lists the four accepted targets. "ID: 126419" parses because normalizeLabeledHeadCode
     * lowercases the label.
     */
    private static Component buildGuideTargetPage() {
        List<Component> lines = new ArrayList<>();
        lines.add(SelectorBookFactory.centeredBookTitle("Second Line"));
        lines.add(Component.empty());
        lines.addAll(SelectorBookFactory.centeredBookLines("minecraft-heads link", GUIDE_TEXT_MAX_PIXELS, 2, ChatFormatting.BLACK));
        lines.addAll(SelectorBookFactory.centeredBookLines("ID: 126419", GUIDE_TEXT_MAX_PIXELS, 1, ChatFormatting.BLACK));
        lines.addAll(SelectorBookFactory.centeredBookLines("Player name", GUIDE_TEXT_MAX_PIXELS, 1, ChatFormatting.BLACK));
        lines.addAll(SelectorBookFactory.centeredBookLines("Player UUID", GUIDE_TEXT_MAX_PIXELS, 1, ChatFormatting.BLACK));
        lines.add(Component.empty());
        lines.addAll(SelectorBookFactory.centeredBookLines("(Choose one option above)", GUIDE_TEXT_MAX_PIXELS, 2, ChatFormatting.DARK_GRAY));
        lines.add(Component.empty());
        lines.addAll(buildGuideCalloutLines("Next Page Is Optional ->"));
        return SelectorBookFactory.composeCenteredBookPage(lines);
    }

    /**
     * The mode values shown match MODE_INSTANT and MODE_NOTHING after lowercasing. Leaving the
     * line out keeps the defaults from ReheadedAnimationSettings.
     */
    private static Component buildGuideModesPage() {
        List<Component> lines = new ArrayList<>();
        lines.add(SelectorBookFactory.centeredBookTitle("Third Line"));
        lines.addAll(SelectorBookFactory.centeredBookLines("(Optional)", GUIDE_TEXT_MAX_PIXELS, 1, ChatFormatting.DARK_GRAY));
        lines.add(Component.empty());
        lines.addAll(SelectorBookFactory.centeredBookLines(
            "Mode: Instant",
            GUIDE_TEXT_MAX_PIXELS,
            1,
            ChatFormatting.BLACK,
            ChatFormatting.BOLD
        ));
        lines.addAll(SelectorBookFactory.centeredBookLines("Fast with sound and particles.", GUIDE_TEXT_MAX_PIXELS, 2, ChatFormatting.BLACK));
        lines.add(Component.empty());
        lines.addAll(SelectorBookFactory.centeredBookLines(
            "Mode: Nothing",
            GUIDE_TEXT_MAX_PIXELS,
            1,
            ChatFormatting.BLACK,
            ChatFormatting.BOLD
        ));
        lines.addAll(SelectorBookFactory.centeredBookLines("Fast and silent.", GUIDE_TEXT_MAX_PIXELS, 1, ChatFormatting.BLACK));
        lines.add(Component.empty());
        lines.addAll(SelectorBookFactory.centeredBookLines(
            "Leave Blank for normal settings",
            GUIDE_TEXT_MAX_PIXELS,
            2,
            ChatFormatting.DARK_GRAY,
            ChatFormatting.UNDERLINE
        ));
        lines.add(Component.empty());
        lines.addAll(buildGuideCalloutLines("Example Page ->"));
        return SelectorBookFactory.composeCenteredBookPage(lines);
    }

    /**
     * Last page: the steps after signing.
     */
    private static Component buildGuideUsePage() {
        List<Component> lines = new ArrayList<>();
        lines.add(SelectorBookFactory.centeredBookTitle("Use It"));
        lines.add(Component.empty());
        lines.addAll(SelectorBookFactory.centeredBookLines("1. Sign the book.", GUIDE_TEXT_MAX_PIXELS, 1, ChatFormatting.BLACK));
        lines.add(Component.empty());
        lines.addAll(SelectorBookFactory.centeredBookLines("2. It becomes a Conversion Book.", GUIDE_TEXT_MAX_PIXELS, 2, ChatFormatting.BLACK));
        lines.add(Component.empty());
        lines.addAll(SelectorBookFactory.centeredBookLines("3. Throw it onto the target head.", GUIDE_TEXT_MAX_PIXELS, 2, ChatFormatting.BLACK));
        lines.add(Component.empty());
        lines.addAll(SelectorBookFactory.centeredBookLines("4. Pick up the new head.", GUIDE_TEXT_MAX_PIXELS, 2, ChatFormatting.BLACK));
        return SelectorBookFactory.composeCenteredBookPage(lines);
    }

    /**
     * Worked example with all three lines. It is placed fourth in createGuideBook, before the use
     * page.
     */
    private static Component buildGuideExamplePage() {
        List<Component> lines = new ArrayList<>();
        lines.add(SelectorBookFactory.centeredBookTitle("Example"));
        lines.add(Component.empty());
        lines.addAll(SelectorBookFactory.centeredBookLines("First line:", GUIDE_TEXT_MAX_PIXELS, 1, ChatFormatting.RED));
        lines.addAll(SelectorBookFactory.centeredBookLines(
            CONVERSION_ACTIVATION_PHRASE,
            GUIDE_TEXT_MAX_PIXELS,
            2,
            ChatFormatting.BLACK
        ));
        lines.add(Component.empty());
        lines.addAll(SelectorBookFactory.centeredBookLines("Second line:", GUIDE_TEXT_MAX_PIXELS, 1, ChatFormatting.RED));
        lines.addAll(SelectorBookFactory.centeredBookLines("JimmyBob", GUIDE_TEXT_MAX_PIXELS, 1, ChatFormatting.BLACK));
        lines.add(Component.empty());
        lines.addAll(SelectorBookFactory.centeredBookLines("Third line:", GUIDE_TEXT_MAX_PIXELS, 1, ChatFormatting.RED));
        lines.addAll(SelectorBookFactory.centeredBookLines("Mode: Instant", GUIDE_TEXT_MAX_PIXELS, 1, ChatFormatting.BLACK));
        lines.addAll(SelectorBookFactory.centeredBookLines("(Optional)", GUIDE_TEXT_MAX_PIXELS, 2, ChatFormatting.DARK_GRAY));
        lines.add(Component.empty());
        lines.addAll(buildGuideCalloutLines("Overview ->"));
        return SelectorBookFactory.composeCenteredBookPage(lines);
    }

    /**
     * Gold, bold line that points the reader to the next page.
     */
    private static List<Component> buildGuideCalloutLines(String text) {
        return SelectorBookFactory.centeredBookLines(
            text,
            GUIDE_TEXT_MAX_PIXELS,
            2,
            ChatFormatting.GOLD,
            ChatFormatting.BOLD
        );
    }

    /**
     * Strips a player, playername, username, name or uuid label, but only when the colon is not
     * first and text follows it. For example, "uuid: abc" becomes "abc", while "name:" stays
     * "name:". Other labels, such as "id:", are left in place.
     */
    private static String normalizeRequestCandidate(String line) {
        if (line == null) {
            return "";
        }

        String normalized = line.trim();
        int separatorIndex = normalized.indexOf(':');
        if (separatorIndex > 0 && separatorIndex + 1 < normalized.length()) {
            String label = normalized.substring(0, separatorIndex).trim().toLowerCase(Locale.ROOT);
            if (label.equals("player") || label.equals("playername") || label.equals("username") || label.equals("name") || label.equals("uuid")) {
                normalized = normalized.substring(separatorIndex + 1).trim();
            }
        }

        return normalized;
    }

    /**
     * Starts from the current animation settings. The first mode line whose value is recognised
     * returns immediately. Unknown values are ignored and scanning continues; for example, "mode:
     * fast" followed by "Mode: NOTHING" gives nothing().
     */
    private static HeadTransformationSettings parseTransformationSettings(List<String> lines) {
        HeadTransformationSettings settings = HeadTransformationSettings.fromAnimationSettings(ReheadedAnimationSettings.current());
        for (String line : lines) {
            if (line == null) {
                continue;
            }

            int separatorIndex = line.indexOf(':');
            if (separatorIndex <= 0 || separatorIndex + 1 >= line.length()) {
                continue;
            }

            String label = line.substring(0, separatorIndex).trim().toLowerCase(Locale.ROOT);
            if (!MODE_LABEL.equals(label)) {
                continue;
            }

            String value = line.substring(separatorIndex + 1).trim().toLowerCase(Locale.ROOT);
            if (MODE_INSTANT.equals(value)) {
                return HeadTransformationSettings.instant();
            }
            if (MODE_NOTHING.equals(value)) {
                return HeadTransformationSettings.nothing();
            }
        }

        return settings;
    }

    /**
     * Any line with a "mode" label counts, even one with an unknown or empty value, so "mode:"
     * alone is skipped as a target too.
     */
    private static boolean isModeLine(String line) {
        if (line == null) {
            return false;
        }

        int separatorIndex = line.indexOf(':');
        if (separatorIndex <= 0) {
            return false;
        }

        return MODE_LABEL.equals(line.substring(0, separatorIndex).trim().toLowerCase(Locale.ROOT));
    }

    /**
     * For example, "ID: 00123" gives "00123", with the leading zeros kept. A nine-digit value
     * gives "".
     */
    private static String normalizeLabeledHeadCode(String line) {
        if (line == null) {
            return "";
        }

        int separatorIndex = line.indexOf(':');
        if (separatorIndex <= 0 || separatorIndex + 1 >= line.length()) {
            return "";
        }

        String label = line.substring(0, separatorIndex).trim().toLowerCase(Locale.ROOT);
        if (!label.equals("id")) {
            return "";
        }

        return normalizeHeadCode(line.substring(separatorIndex + 1).trim());
    }

    private static String normalizeHeadCode(String value) {
        if (value == null) {
            return "";
        }

        String normalized = value.trim();
        if (!HEAD_CODE_PATTERN.matcher(normalized).matches()) {
            return "";
        }

        return normalized;
    }

    /**
     * The compact form is only lowercased. The hyphenated form is parsed and rebuilt without
     * hyphens; for example, "12345678-9ABC-DEF0-1234-56789ABCDEF0" becomes
     * "123456789abcdef0123456789abcdef0". Anything else gives "".
     */
    private static String normalizeUuid(String value) {
        if (value == null) {
            return "";
        }

        String normalized = value.trim();
        if (UUID_COMPACT_PATTERN.matcher(normalized).matches()) {
            return normalized.toLowerCase(Locale.ROOT);
        }

        if (!UUID_HYPHENATED_PATTERN.matcher(normalized).matches()) {
            return "";
        }

        try {
            return UUID.fromString(normalized).toString().replace("-", "").toLowerCase(Locale.ROOT);
        } catch (IllegalArgumentException exception) {
            return "";
        }
    }

    private static String normalizeWebsiteUrl(String sourceUrl) {
        if (sourceUrl == null || sourceUrl.isBlank()) {
            return "";
        }

        String cleaned = stripTrailingUrlPunctuation(sourceUrl.trim());
        try {
            URI uri = new URI(cleaned);
            String host = uri.getHost();
            String path = uri.getPath();
            if (host == null || path == null) {
                return "";
            }

            String normalizedHost = host.toLowerCase(Locale.ROOT);
            if (!normalizedHost.equals("minecraft-heads.com") && !normalizedHost.equals("www.minecraft-heads.com")) {
                return "";
            }

            String normalizedPath = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
            if (!WEBSITE_PATH_PATTERN.matcher(normalizedPath).matches()) {
                return "";
            }

            return "https://minecraft-heads.com" + normalizedPath;
        } catch (URISyntaxException exception) {
            return "";
        }
    }

    /**
     * True only when the path's source segment is custom-heads. Player-head paths, non-matching
     * paths and unparsable text give false.
     */
    private static boolean isCustomHeadUrl(String sourceUrl) {
        try {
            URI uri = new URI(sourceUrl);
            String path = uri.getPath();
            if (path == null) {
                return false;
            }

            Matcher matcher = WEBSITE_PATH_PATTERN.matcher(path);
            return matcher.matches() && "custom-heads".equalsIgnoreCase(matcher.group("source"));
        } catch (URISyntaxException exception) {
            return false;
        }
    }

    /**
     * Double-checked lazy creation. The volatile read skips the lock once an instance exists, and
     * the class lock makes sure only one instance is created.
     */
    private static MinecraftHeadsCustomHeadResolver customHeadResolver() {
        MinecraftHeadsCustomHeadResolver resolver = customHeadResolver;
        if (resolver != null) {
            return resolver;
        }

        synchronized (VanillaSignedBookConversionService.class) {
            if (customHeadResolver == null) {
                customHeadResolver = new MinecraftHeadsCustomHeadResolver();
            }
            return customHeadResolver;
        }
    }

    /**
     * Same lazy pattern as the resolver accessor, for the catalog service.
     */
    private static MinecraftHeadsServerCatalogService customHeadCatalogService() {
        MinecraftHeadsServerCatalogService service = customHeadCatalogService;
        if (service != null) {
            return service;
        }

        synchronized (VanillaSignedBookConversionService.class) {
            if (customHeadCatalogService == null) {
                customHeadCatalogService = new MinecraftHeadsServerCatalogService();
            }
            return customHeadCatalogService;
        }
    }

    /**
     * Repeatedly removes a trailing '.', ',', ';', '!' or '?'. For example, "…/head/5?!." becomes
     * "…/head/5".
     */
    private static String stripTrailingUrlPunctuation(String sourceUrl) {
        String result = sourceUrl;
        while (!result.isEmpty()) {
            char lastCharacter = result.charAt(result.length() - 1);
            if (lastCharacter == '.' || lastCharacter == ',' || lastCharacter == ';' || lastCharacter == '!' || lastCharacter == '?') {
                result = result.substring(0, result.length() - 1);
                continue;
            }
            break;
        }
        return result;
    }

    /**
     * Walks to the deepest cause, which unwraps the wrapper added by supplyAsync so the resolver's
     * own message is shown. That message, trimmed, is appended to a base sentence chosen by source
     * type. For example, a 404 on a name lookup yields the base sentence followed by "That player
     * account could not be found."
     */
    private static String friendlyFailureMessage(ParsedRequest request, Throwable throwable) {
        Throwable cause = throwable;
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }

        String base = switch (request.sourceType()) {
            case WEBSITE_URL -> "ReHeaded could not resolve that Minecraft-Heads link through API v2 right now.";
            case HEAD_CODE -> "ReHeaded could not resolve that custom head ID right now.";
            case PLAYER_USERNAME -> "ReHeaded could not resolve that player name right now.";
            case PLAYER_UUID -> "ReHeaded could not resolve that player UUID right now.";
        };

        String message = cause.getMessage();
        return message == null || message.isBlank() ? base : base + " " + message.trim();
    }

    /**
     * Equality covers player, type and value only. Changing a book's mode line therefore does not
     * start a second lookup while one is pending or cooling down.
     */
    private record RequestKey(
        UUID playerId,
        SourceType sourceType,
        String sourceValue
    ) {
    }

    /**
     * Declaration order does not set priority. parseRequest checks links, then IDs, then UUIDs,
     * then usernames.
     */
    enum SourceType {
        WEBSITE_URL,
        HEAD_CODE,
        PLAYER_USERNAME,
        PLAYER_UUID
    }

    /**
     * Record equality compares all three components, settings included. findMatchingRequestSlot
     * relies on this to find the book again.
     */
    record ParsedRequest(SourceType sourceType, String sourceValue, HeadTransformationSettings transformationSettings) {
    }
}
