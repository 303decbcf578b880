/*
 * Hands a head selection from the singleplayer client straight to the integrated server without a
 * network packet. canSubmitSelectionRequest checks the same conditions that submission needs.
 * Submission finds the server-side player by the client player's UUID and queues
 * HeadSelectionService.handleSelectionRequest on the server with execute, so a true result means
 * queued, not yet applied.
 */
package com.talvolin.reheaded.client;

import com.talvolin.reheaded.config.ReheadedAnimationSettings;
import com.talvolin.reheaded.gameplay.HeadSelectionData;
import com.talvolin.reheaded.gameplay.HeadSelectionService;
import com.talvolin.reheaded.gameplay.HeadTransformationSettings;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerPlayer;

public final class IntegratedServerSelectionBridge {
    private IntegratedServerSelectionBridge() {
    }

    public static boolean canSubmitSelectionRequest() {
        Minecraft client = Minecraft.getInstance();
        return client != null
            && client.isLocalServer()
            && client.hasSingleplayerServer()
            && client.getSingleplayerServer() != null
            && client.player != null;
    }

    public static boolean submitSelectionRequest(HeadSelectionData selection) {
        // Settings are read from the current animation settings at the moment of submission.
        return submitSelectionRequest(selection, HeadTransformationSettings.fromAnimationSettings(ReheadedAnimationSettings.current()));
    }

    public static boolean submitSelectionRequest(HeadSelectionData selection, HeadTransformationSettings transformationSettings) {
        // Null or invalid selections are rejected before any client state is touched.
        if (selection == null || !selection.isValid()) {
            return false;
        }

        Minecraft client = Minecraft.getInstance();
        if (client == null || client.player == null || !client.isLocalServer() || !client.hasSingleplayerServer()) {
            return false;
        }

        LocalPlayer localPlayer = client.player;
        if (localPlayer == null) {
            return false;
        }

        IntegratedServer server = client.getSingleplayerServer();
        if (server == null) {
            return false;
        }

        // A missing server player, looked up by UUID, makes the call return false.
        ServerPlayer serverPlayer = server.getPlayerList().getPlayer(localPlayer.getUUID());
        if (serverPlayer == null) {
            return false;
        }

        HeadTransformationSettings effectiveSettings = transformationSettings == null
            ? HeadTransformationSettings.fromAnimationSettings(ReheadedAnimationSettings.current())
            : transformationSettings;

        // The lambda captures the selection and settings and runs them later on the server thread.
        server.execute(() -> HeadSelectionService.handleSelectionRequest(
            serverPlayer,
            selection,
            effectiveSettings
        ));
        return true;
    }
}
