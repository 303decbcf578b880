package com.talvolin.reheaded.client.network;

import com.talvolin.reheaded.client.ReheadedClient;
import com.talvolin.reheaded.network.CatalogPageResultPayload;
import com.talvolin.reheaded.network.CatalogRefreshStatusPayload;
import com.talvolin.reheaded.network.ModNetworking;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

/**
 * Registers the catalog payload types on the client and the client-side receivers for server
 * replies. The server's receivers are not registered here, so in singleplayer the integrated
 * server does not take remote catalog requests.
 */
public final class ModClientNetworking {
    private static boolean initialized;

    private ModClientNetworking() {
    }

    /**
     * Only the first call registers anything; later calls return at once.
     */
    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;

        // ModNetworking registers the types only on a dedicated server, so the client registers
        // them itself, before any receiver or send uses them.
        ModNetworking.registerPayloadTypes();

        ClientPlayNetworking.registerGlobalReceiver(CatalogRefreshStatusPayload.TYPE, (payload, context) -> {
            ReheadedClient.updateServerCatalogRefreshStatus(payload.syncing(), payload.syncedAtEpochMillis());
        });

        ClientPlayNetworking.registerGlobalReceiver(CatalogPageResultPayload.TYPE, (payload, context) -> {
            ReheadedClient.HEAD_CATALOG.handleCatalogPageResult(payload);
        });

        // The server sends its status again when a player joins, so the status is only cleared on
        // disconnect, never on join. Clearing it also fails the page requests still waiting for a
        // reply.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            ReheadedClient.clearServerCatalogRefreshStatus();
        });
    }
}
