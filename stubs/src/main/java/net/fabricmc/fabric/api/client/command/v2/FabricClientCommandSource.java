// Stand-in for Fabric API's source of a client-side command: the client that ran it.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public interface FabricClientCommandSource {
    Minecraft getClient();

    void sendFeedback(Component message);
}
