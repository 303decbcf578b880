/*
 * Registers the mod's play payload types and the server-side handlers for its three client
 * requests, and pushes refresh status to players. Selection requests go straight to
 * HeadSelectionService. Page requests are answered with a CatalogPageResultPayload built from
 * VanillaSignedBookConversionService, and any runtime exception from that call becomes a failure
 * payload. Refresh requests start an asynchronous snapshot refresh, but only for players with
 * gamemaster permission.
 */
package com.talvolin.reheaded.network;

import com.talvolin.reheaded.gameplay.HeadSelectionService;
import com.talvolin.reheaded.gameplay.VanillaSignedBookConversionService;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.permissions.Permissions;

public final class ModNetworking {
    /**
     * Set before anything is registered, so a repeat call to initialize returns without
     * registering the receivers a second time.
     */
    private static boolean initialized;

    private ModNetworking() {
    }

    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;

        registerPayloadTypes();

        ServerPlayNetworking.registerGlobalReceiver(RequestSelectedHeadPayload.TYPE, (payload, context) -> {
            HeadSelectionService.handleSelectionRequest(context.player(), payload);
        });

        ServerPlayNetworking.registerGlobalReceiver(RequestCatalogPagePayload.TYPE, (payload, context) -> {
            ServerPlayer player = context.player();
            // The page is not built at all for a missing player or for a client that cannot
            // receive the result type.
            if (player == null || !ServerPlayNetworking.canSend(player, CatalogPageResultPayload.TYPE)) {
                return;
            }

            CatalogPageResultPayload resultPayload;
            try {
                resultPayload = CatalogPageResultPayload.success(
                        payload.requestId(),
                        VanillaSignedBookConversionService.loadCustomHeadCatalogPage(
                                payload.searchTerm(),
                                payload.category(),
                                payload.searchScope(),
                                payload.sort(),
                                payload.pageIndex()
                        )
                );
            } catch (RuntimeException error) {
                // A null or blank message is replaced by generic text, and any other message is
                // trimmed. The request id is echoed unchanged in both the success and failure
                // cases.
                String message = error.getMessage();
                resultPayload = CatalogPageResultPayload.failure(
                        payload.requestId(),
                        message == null || message.isBlank() ? "Unable to load the server catalog page." : message.trim()
                );
            }
            ServerPlayNetworking.send(player, resultPayload);
        });

        ServerPlayNetworking.registerGlobalReceiver(RequestCatalogRefreshPayload.TYPE, (payload, context) -> {
            ServerPlayer player = context.player();
            if (player == null || !canRequestCatalogRefresh(player)) {
                return;
            }
            // The handler only starts the refresh and returns; it sends no reply to the requesting
            // player itself.
            VanillaSignedBookConversionService.refreshCustomHeadSnapshotAsync(context.server());
        });
    }

    /**
     * Called once per side: here on a dedicated server, and by the client's networking.
     */
    public static void registerPayloadTypes() {
        // The three requests are registered as serverbound and the two responses as clientbound. A
        // type must be registered with its codec before it can be sent or received.
        PayloadTypeRegistry.serverboundPlay().register(RequestSelectedHeadPayload.TYPE, RequestSelectedHeadPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(RequestCatalogPagePayload.TYPE, RequestCatalogPagePayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(RequestCatalogRefreshPayload.TYPE, RequestCatalogRefreshPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(CatalogRefreshStatusPayload.TYPE, CatalogRefreshStatusPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(CatalogPageResultPayload.TYPE, CatalogPageResultPayload.STREAM_CODEC);
    }

    public static void sendCatalogRefreshStatus(ServerPlayer player, boolean syncing, long syncedAtEpochMillis) {
        if (player == null || !ServerPlayNetworking.canSend(player, CatalogRefreshStatusPayload.TYPE)) {
            return;
        }
        // A negative timestamp is sent as 0.
        ServerPlayNetworking.send(player, new CatalogRefreshStatusPayload(syncing, Math.max(0L, syncedAtEpochMillis)));
    }

    public static void broadcastCatalogRefreshStatus(MinecraftServer server, boolean syncing, long syncedAtEpochMillis) {
        if (server == null) {
            return;
        }
        // Players whose clients lack the status channel are skipped inside
        // sendCatalogRefreshStatus.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            sendCatalogRefreshStatus(player, syncing, syncedAtEpochMillis);
        }
    }

    private static boolean canRequestCatalogRefresh(ServerPlayer player) {
        PermissionSet permissions = player.permissions();
        // A null permission set counts as no permission.
        return permissions != null && permissions.hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }
}
