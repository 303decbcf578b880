// Stand-in for Fabric API's ClientPlayNetworking: global client receivers and sends over the current Connection.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    private static volatile Connection connection;

    private ClientPlayNetworking() {
    }

    /** Set by the client launcher/test when the client joins a server (null when it leaves). */
    public static void setConnection(Connection current) {
        connection = current;
    }

    public static Connection getConnection() {
        return connection;
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        PayloadTypeRegistry.clientboundPlay().require(type.id());
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** Removes the receiver for the id; returns it, or null when there was none. */
    public static PlayPayloadHandler<?> unregisterGlobalReceiver(Identifier id) {
        return RECEIVERS.remove(id);
    }

    public static boolean hasGlobalReceiver(Identifier id) {
        return RECEIVERS.containsKey(id);
    }

    /** The ids with a receiver now (a TCP Connection tells the other end). */
    public static Set<Identifier> receiverIds() {
        return Set.copyOf(RECEIVERS.keySet());
    }

    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return canSend(type.id());
    }

    public static boolean canSend(Identifier id) {
        Connection current = connection;
        return current != null && current.serverCanReceive(id);
    }

    public static void send(CustomPacketPayload payload) {
        Connection current = connection;
        if (current == null) {
            throw new IllegalStateException("Cannot send packets when not in game!");
        }
        current.sendToServer(payload);
    }

    /** Runs the receiver for a payload that arrived from the server; called on the client thread. */
    @SuppressWarnings("unchecked")
    public static void receive(Connection from, Object client, CustomPacketPayload payload) {
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type().id());
        if (handler != null) {
            handler.receive(payload, new ContextImpl(client, from::sendToServer));
        }
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        /** The client game object the launcher gave the connection (the stand-in Minecraft), or null. */
        Object client();

        PacketSender responseSender();
    }

    private record ContextImpl(Object client, PacketSender responseSender) implements Context {
    }
}
