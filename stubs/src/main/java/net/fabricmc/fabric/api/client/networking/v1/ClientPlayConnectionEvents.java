// Stand-in for Fabric API's ClientPlayConnectionEvents: fired on the client end of a Connection on join/disconnect.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.network.Connection;

public final class ClientPlayConnectionEvents {
    public static final Event<Join> JOIN = EventFactory.createArrayBacked(Join.class, listeners -> (handler, sender, client) -> {
        for (Join listener : listeners) {
            listener.onPlayReady(handler, sender, client);
        }
    });

    public static final Event<Disconnect> DISCONNECT = EventFactory.createArrayBacked(Disconnect.class, listeners -> (handler, client) -> {
        for (Disconnect listener : listeners) {
            listener.onPlayDisconnect(handler, client);
        }
    });

    private ClientPlayConnectionEvents() {
    }

    /** handler: the client's Connection; client: the client game object the launcher gave it (the stand-in Minecraft). */
    @FunctionalInterface
    public interface Join {
        void onPlayReady(Connection handler, PacketSender sender, Object client);
    }

    @FunctionalInterface
    public interface Disconnect {
        void onPlayDisconnect(Connection handler, Object client);
    }
}
