/*
 * Registers the mod's server-side Fabric callbacks: per-server and per-level tick work, a
 * custom-head snapshot warmup at server start, and a status message sent to each joining player.
 * It also flushes swap effects when a level unloads or the server is stopping, and clears static
 * state after the server stops. The flag turns later calls into no-ops.
 */
package com.talvolin.reheaded.event;

import com.talvolin.reheaded.advancement.ReheadedAdvancementGuide;
import com.talvolin.reheaded.gameplay.BookDropSwapHandler;
import com.talvolin.reheaded.gameplay.GroundHeadSwapEffects;
import com.talvolin.reheaded.gameplay.PlacedHeadSwapEffects;
import com.talvolin.reheaded.gameplay.VanillaSignedBookConversionService;
import com.talvolin.reheaded.network.ModNetworking;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;

public final class ModEvents {
    private static boolean initialized;

    private ModEvents() {
    }

    public static void initialize() {
        // Without this guard a repeat call would register every listener again, so each callback
        // would run twice per event.
        if (initialized) {
            return;
        }

        initialized = true;
        ServerTickEvents.END_SERVER_TICK.register(ReheadedAdvancementGuide::tick);
        ServerTickEvents.END_LEVEL_TICK.register(BookDropSwapHandler::tick);
        ServerTickEvents.END_LEVEL_TICK.register(VanillaSignedBookConversionService::tick);
        ServerLifecycleEvents.SERVER_STARTED.register(VanillaSignedBookConversionService::warmupCustomHeadSnapshotAsync);
        // Each joining player receives whether the snapshot sync is still running and when it last
        // finished, so a client that joins mid-sync learns the current state.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> ModNetworking.sendCatalogRefreshStatus(
            handler.player,
            VanillaSignedBookConversionService.customHeadSnapshotSyncInProgress(),
            VanillaSignedBookConversionService.customHeadSnapshotSyncedAtEpochMillis()
        ));
        // Per-level effect state is flushed while the level is still loaded.
        ServerLevelEvents.UNLOAD.register((server, world) -> {
            GroundHeadSwapEffects.flushWorld(world);
            PlacedHeadSwapEffects.flushWorld(world);
        });
        // Flushing happens while the server is stopping and its levels still exist. The state is
        // cleared later, on SERVER_STOPPED, so static data does not carry over into the next
        // server started in the same process.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            GroundHeadSwapEffects.flushAll(server);
            PlacedHeadSwapEffects.flushAll(server);
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> ReheadedAdvancementGuide.clear());
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> GroundHeadSwapEffects.clearState());
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> PlacedHeadSwapEffects.clearState());
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> VanillaSignedBookConversionService.resetCustomHeadResolver());
    }
}
