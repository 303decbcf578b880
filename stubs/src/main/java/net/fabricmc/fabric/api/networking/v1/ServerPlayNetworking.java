// Stand-in for Fabric API's ServerPlayNetworking: global server receivers and sends over a player's Connection.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Receivers here are only global and can't be removed; Fabric API also has per-connection
 * receivers and unregistering, which this stub lacks.
 */
public final class ServerPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        PayloadTypeRegistry.serverboundPlay().require(type.id());
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static boolean hasGlobalReceiver(Identifier id) {
        return RECEIVERS.containsKey(id);
    }

    /** The ids with a receiver now (a TCP Connection tells the other end). */
    public static Set<Identifier> receiverIds() {
        return Set.copyOf(RECEIVERS.keySet());
    }

    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        Connection connection = player == null || player.connection == null ? null : player.connection.connection;
        return connection != null && connection.clientCanReceive(type.id());
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        if (player.connection == null) {
            throw new IllegalStateException(player.getName() + " has no connection");
        }
        player.connection.connection.sendToClient(payload);
    }

    /** Runs the receiver for a payload that arrived from a player's client; called on the server thread. */
    @SuppressWarnings("unchecked")
    public static void receive(MinecraftServer server, ServerPlayer player, Connection connection, CustomPacketPayload payload) {
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type().id());
        if (handler != null) {
            handler.receive(payload, new ContextImpl(server, player, connection::sendToClient));
        }
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        MinecraftServer server();

        ServerPlayer player();

        PacketSender responseSender();
    }

    private record ContextImpl(MinecraftServer server, ServerPlayer player, PacketSender responseSender) implements Context {
    }
}
