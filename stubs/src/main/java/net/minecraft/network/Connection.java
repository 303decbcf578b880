// Stand-in for the game's Connection: one player's link between a client end and a server end (in-process transport).
package net.minecraft.network;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.concurrent.Executor;

/**
 * Payloads are encoded with the codec registered in PayloadTypeRegistry for their direction into bytes,
 * then decoded and handled on the receiving side's game thread (the server's execute, or the client
 * executor). The server end receives through ServerPlayNetworking's global receivers; the client end,
 * when it is a modded client, through ClientPlayNetworking's; a client without the mod has none.
 */
public final class Connection {
    private static final Logger LOGGER = LoggerFactory.getLogger("Connection");

    private final MinecraftServer server;
    private final Executor clientExecutor;
    private final boolean moddedClient;
    private final Object client;
    private volatile ServerPlayer player;
    private volatile boolean open = true;

    private Connection(MinecraftServer server, Executor clientExecutor, boolean moddedClient, Object client) {
        this.server = server;
        this.clientExecutor = clientExecutor;
        this.moddedClient = moddedClient;
        this.client = client;
    }

    /**
     * A connection inside this process. clientExecutor runs client-side work (the client's execute);
     * moddedClient says whether the client end has the mod's receivers (ClientPlayNetworking's);
     * client is the client game object handed to client events (may be null).
     */
    public static Connection local(MinecraftServer server, Executor clientExecutor, boolean moddedClient, Object client) {
        return new Connection(server, clientExecutor, moddedClient, client);
    }

    /** A connection for a player whose client lacks the mod: nothing is received on the client end. */
    public static Connection vanillaClient(MinecraftServer server) {
        return new Connection(server, Runnable::run, false, null);
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerPlayer player() {
        return player;
    }

    public boolean isModdedClient() {
        return moddedClient;
    }

    public boolean isConnected() {
        return open;
    }

    /** Called by PlayerList when the player is placed in the world; fires the client JOIN event on the client end. */
    public void onJoined(ServerPlayer joined) {
        this.player = joined;
        if (moddedClient) {
            clientExecutor.execute(() -> ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(this, this::sendToServer, client));
        }
    }

    /** Closes the link; fires the client DISCONNECT event on the client end. */
    public void disconnect() {
        if (!open) {
            return;
        }
        open = false;
        if (moddedClient) {
            clientExecutor.execute(() -> ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(this, client));
        }
    }

    /** True when the client end has a receiver for the id (canSend on the server side). */
    public boolean clientCanReceive(Identifier id) {
        return open && moddedClient && ClientPlayNetworking.hasGlobalReceiver(id);
    }

    /** True when the server end has a receiver for the id (canSend on the client side). */
    public boolean serverCanReceive(Identifier id) {
        return open && ServerPlayNetworking.hasGlobalReceiver(id);
    }

    public void sendToClient(CustomPacketPayload payload) {
        Identifier id = payload.type().id();
        byte[] bytes = encode(PayloadTypeRegistry.clientboundPlay(), payload);
        if (!open) {
            return;
        }
        clientExecutor.execute(() -> {
            CustomPacketPayload decoded = decode(PayloadTypeRegistry.clientboundPlay(), id, bytes);
            if (moddedClient && ClientPlayNetworking.hasGlobalReceiver(id)) {
                ClientPlayNetworking.receive(this, client, decoded);
            } else {
                LOGGER.debug("Client end dropped unknown payload {}", id);
            }
        });
    }

    public void sendToServer(CustomPacketPayload payload) {
        Identifier id = payload.type().id();
        byte[] bytes = encode(PayloadTypeRegistry.serverboundPlay(), payload);
        if (!open) {
            return;
        }
        server.execute(() -> {
            CustomPacketPayload decoded = decode(PayloadTypeRegistry.serverboundPlay(), id, bytes);
            ServerPlayer sender = player;
            if (sender != null && open) {
                ServerPlayNetworking.receive(server, sender, this, decoded);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static byte[] encode(PayloadTypeRegistry<RegistryFriendlyByteBuf> registry, CustomPacketPayload payload) {
        StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec =
                (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) registry.require(payload.type().id()).codec();
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        buffer.writeUtf(payload.type().id().toString());
        codec.encode(buffer, payload);
        return buffer.toByteArray();
    }

    @SuppressWarnings("unchecked")
    private static CustomPacketPayload decode(PayloadTypeRegistry<RegistryFriendlyByteBuf> registry, Identifier expected, byte[] bytes) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(bytes);
        Identifier id = Identifier.parse(buffer.readUtf());
        if (!id.equals(expected)) {
            throw new IllegalStateException("Payload id mismatch: " + id + " != " + expected);
        }
        StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec =
                (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) registry.require(id).codec();
        CustomPacketPayload payload = codec.decode(buffer);
        if (buffer.readableBytes() > 0) {
            throw new IllegalStateException("Payload " + id + " was larger than expected, " + buffer.readableBytes() + " bytes extra");
        }
        return payload;
    }
}
