/*
 * Registers the client commands /reheaded and /rh, both without arguments, which open the browser
 * screen through ReheadedClient.
 */
package com.talvolin.reheaded.client.command;

import com.talvolin.reheaded.client.ReheadedClient;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.minecraft.client.Minecraft;

public final class OpenBrowserCommand {
    private OpenBrowserCommand() {
    }

    public static void initialize() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            dispatcher.register(ClientCommands.literal("reheaded")
                    .executes(context -> openBrowser()));
            dispatcher.register(ClientCommands.literal("rh")
                    .executes(context -> openBrowser()));
        });
    }

    private static int openBrowser() {
        Minecraft minecraft = Minecraft.getInstance();
        // Opening is queued through Minecraft.execute so the screen is set on the client thread;
        // the command returns 1 right away as its success result.
        minecraft.execute(() -> ReheadedClient.openBrowserScreen(minecraft));
        return 1;
    }
}
