/*
 * Fabric client entry point that also holds client-wide state: the catalog, rotator, preview-skin
 * and player-head-lookup singletons, plus static catalog-refresh status. Manual refreshes share
 * one cooldown timestamp. When the catalog comes from a remote server, a refresh sends a request
 * packet and marks the server refresh in progress. Otherwise it starts a local async snapshot
 * refresh and sets a client flag, which is cleared lazily once the catalog reports its warmup
 * finished. The status fields are volatile, so writes on one thread are visible to others.
 */
package com.talvolin.reheaded.client;

import com.talvolin.reheaded.client.catalog.MinecraftHeadsCatalogClient;
import com.talvolin.reheaded.client.command.OpenBrowserCommand;
import com.talvolin.reheaded.client.gui.HeadBrowserScreen;
import com.talvolin.reheaded.client.lookup.PlayerHeadLookupClient;
import com.talvolin.reheaded.client.network.ModClientNetworking;
import com.talvolin.reheaded.client.render.HeadPreviewSkinCache;
import com.talvolin.reheaded.client.resource.ClientCatalogReloadListener;
import com.talvolin.reheaded.client.rotator.HeadRotatorClient;
import com.talvolin.reheaded.event.ModEvents;
import com.talvolin.reheaded.gameplay.HeadSelectionData;
import com.talvolin.reheaded.network.RequestCatalogRefreshPayload;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.permissions.Permissions;

public final class ReheadedClient implements ClientModInitializer {
    /**
     * Length of the manual refresh cooldown: one minute.
     */
    private static final long MANUAL_CATALOG_REFRESH_COOLDOWN_MS = 60_000L;
    public static final MinecraftHeadsCatalogClient HEAD_CATALOG = new MinecraftHeadsCatalogClient();
    public static final HeadRotatorClient HEAD_ROTATOR = new HeadRotatorClient();
    public static final HeadPreviewSkinCache PREVIEW_SKINS = new HeadPreviewSkinCache();
    public static final PlayerHeadLookupClient PLAYER_HEAD_LOOKUP = new PlayerHeadLookupClient();
    private static HeadSelectionData lastRotatorSourceSelection;
    private static volatile boolean clientCatalogRefreshInProgress;
    private static volatile boolean serverCatalogRefreshInProgress;
    private static volatile long serverCatalogSnapshotSyncedAtEpochMillis;
    private static volatile long nextAllowedManualCatalogRefreshAtMillis;

    @Override
    public void onInitializeClient() {
        OpenBrowserCommand.initialize();
        ModClientNetworking.initialize();
        ClientCatalogReloadListener.register();
        ModEvents.initialize();
        // Startup refresh passes false, while a manual refresh passes true.
        HEAD_CATALOG.refreshSnapshotAsync(false);
    }

    /**
     * Does not check permission; that is canManuallyRefreshCatalog. Returns false while on
     * cooldown or when the server cannot receive the request. The cooldown starts only once a
     * request is actually made.
     */
    public static boolean refreshCatalogInBackground() {
        if (manualCatalogRefreshOnCooldown()) {
            return false;
        }

        if (HEAD_CATALOG.usingRemoteServerCatalog()) {
            if (!ClientPlayNetworking.canSend(RequestCatalogRefreshPayload.TYPE.id())) {
                return false;
            }

            nextAllowedManualCatalogRefreshAtMillis = System.currentTimeMillis() + MANUAL_CATALOG_REFRESH_COOLDOWN_MS;
            // Marks the server refresh in progress but keeps the last synced timestamp.
            updateServerCatalogRefreshStatus(true, serverCatalogSnapshotSyncedAtEpochMillis);
            ClientPlayNetworking.send(new RequestCatalogRefreshPayload());
            return true;
        }

        // The flag is set before the async call so status reads show progress at once.
        markClientCatalogRefreshInProgress();
        nextAllowedManualCatalogRefreshAtMillis = System.currentTimeMillis() + MANUAL_CATALOG_REFRESH_COOLDOWN_MS;
        HEAD_CATALOG.refreshSnapshotAsync(true);
        return true;
    }

    /**
     * In singleplayer a refresh needs the world opened to LAN; on a remote server it needs
     * gamemaster permission.
     */
    public static boolean canManuallyRefreshCatalog() {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.level == null) {
            return false;
        }

        LocalPlayer player = client.player;
        if (player == null) {
            return false;
        }

        if (client.isLocalServer()) {
            if (!client.hasSingleplayerServer()) {
                return false;
            }

            IntegratedServer server = client.getSingleplayerServer();
            return server != null && server.isPublished();
        }

        PermissionSet permissions = player.permissions();
        return permissions != null && permissions.hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    public static boolean manualCatalogRefreshOnCooldown() {
        return manualCatalogRefreshCooldownRemainingSeconds() > 0L;
    }

    /**
     * Rounds up to whole seconds: 1500 ms left gives (1500 + 999) / 1000 = 2, and an expired or
     * unset deadline gives 0.
     */
    public static long manualCatalogRefreshCooldownRemainingSeconds() {
        long remainingMs = Math.max(0L, nextAllowedManualCatalogRefreshAtMillis - System.currentTimeMillis());
        if (remainingMs <= 0L) {
            return 0L;
        }

        return Math.max(1L, (remainingMs + 999L) / 1000L);
    }

    public static void openBrowserScreen(Minecraft client) {
        if (client == null) {
            return;
        }

        client.setScreen(new HeadBrowserScreen());
    }

    public static void rememberRotatorSourceSelection(HeadSelectionData selection) {
        // Only selections that use a texture value are remembered; any other value leaves the
        // previous one in place.
        if (selection == null || !selection.usesTextureValue()) {
            return;
        }

        lastRotatorSourceSelection = selection;
    }

    public static HeadSelectionData lastRotatorSourceSelection() {
        return lastRotatorSourceSelection;
    }

    public static void clearLastRotatorSourceSelection() {
        lastRotatorSourceSelection = null;
    }

    public static boolean serverCatalogRefreshInProgress() {
        return serverCatalogRefreshInProgress;
    }

    public static long serverCatalogSnapshotSyncedAtEpochMillis() {
        return serverCatalogSnapshotSyncedAtEpochMillis;
    }

    public static void updateServerCatalogRefreshStatus(boolean inProgress, long snapshotSyncedAtEpochMillis) {
        serverCatalogRefreshInProgress = inProgress;
        // Negative timestamps are stored as 0.
        serverCatalogSnapshotSyncedAtEpochMillis = Math.max(0L, snapshotSyncedAtEpochMillis);
        HEAD_CATALOG.updateRemoteServerSnapshotStatus(inProgress, snapshotSyncedAtEpochMillis);
    }

    public static void clearServerCatalogRefreshStatus() {
        updateServerCatalogRefreshStatus(false, 0L);
    }

    public static void markClientCatalogRefreshInProgress() {
        clientCatalogRefreshInProgress = true;
    }

    public static void syncClientCatalogRefreshInProgress() {
        // Clears the flag only when it is polled and the catalog's warmup has ended.
        if (clientCatalogRefreshInProgress && !HEAD_CATALOG.snapshotWarmupInProgress()) {
            clientCatalogRefreshInProgress = false;
        }
    }

    public static boolean clientCatalogRefreshInProgress() {
        syncClientCatalogRefreshInProgress();
        return clientCatalogRefreshInProgress;
    }

    /**
     * Values below 1 are shown as one second. Examples: 0 gives "1 second", 60 gives "1 minute"
     * and 125 gives "2 minutes 5 seconds".
     */
    public static String formatEstimatedDuration(long totalSeconds) {
        long safeSeconds = Math.max(1L, totalSeconds);
        long minutes = safeSeconds / 60L;
        long seconds = safeSeconds % 60L;
        if (minutes <= 0L) {
            return safeSeconds + (safeSeconds == 1L ? " second" : " seconds");
        }
        if (seconds <= 0L) {
            return minutes + (minutes == 1L ? " minute" : " minutes");
        }

        return minutes
            + (minutes == 1L ? " minute " : " minutes ")
            + seconds
            + (seconds == 1L ? " second" : " seconds");
    }
}
