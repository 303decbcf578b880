// Stand-in for the game's Connection: one player's link between a client end and a server end (in-process, or TCP frames).
package net.minecraft.network;

import com.mojang.authlib.GameProfile;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Payloads are encoded with the codec registered in PayloadTypeRegistry for their direction into bytes,
 * then decoded and handled on the receiving side's game thread (the server's execute, or the client
 * executor). The server end receives through ServerPlayNetworking's global receivers; the client end,
 * when it is a modded client, through ClientPlayNetworking's; a client without the mod has none.
 * Over TCP (connect / acceptRemote) each process holds one end: the ends tell each other their receiver
 * ids (canSend answers from the other end's list), payloads travel as FrameSocket PAYLOAD frames, and the
 * server end also sends the player's system messages and game mode / operator level to the client.
 */
public final class Connection {
    private static final Logger LOGGER = LoggerFactory.getLogger("Connection");

    private final MinecraftServer server;
    private final Executor clientExecutor;
    private final boolean moddedClient;
    private final Object client;
    /** Null in process; over TCP the server end has server set, the client end has it null. */
    private final FrameSocket socket;
    private final ClientListener clientListener;
    private volatile Set<Identifier> remoteReceivers;
    private volatile ServerPlayer player;
    private final AtomicBoolean open = new AtomicBoolean(true);

    private Connection(MinecraftServer server, Executor clientExecutor, boolean moddedClient, Object client) {
        this(server, clientExecutor, moddedClient, client, null, null, Set.of());
    }

    private Connection(MinecraftServer server, Executor clientExecutor, boolean moddedClient, Object client,
                       FrameSocket socket, ClientListener clientListener, Set<Identifier> remoteReceivers) {
        this.server = server;
        this.clientExecutor = clientExecutor;
        this.moddedClient = moddedClient;
        this.client = client;
        this.socket = socket;
        this.clientListener = clientListener;
        this.remoteReceivers = remoteReceivers;
    }

    /** What the client end of a TCP connection hears from its server besides payloads; called on the client executor. */
    public interface ClientListener {
        void playerState(boolean creative, int permissionLevel);

        void systemMessage(String text);

        void disconnected(String reason);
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

    /**
     * The client end of a TCP connection to a stand-in server on host:port: says HELLO with the profile and
     * lists ClientPlayNetworking's receivers, then reads the server's frames on a "Client connection"
     * thread. The server's JOINED fires ClientPlayConnectionEvents.JOIN on clientExecutor.
     */
    public static Connection connect(String host, int port, GameProfile profile, Executor clientExecutor, Object client,
                                     ClientListener listener) throws IOException {
        FrameSocket frames = new FrameSocket(new Socket(host, port));
        try {
            frames.write(FrameSocket.HELLO, data -> {
                data.writeUTF(profile.name());
                data.writeLong(profile.id().getMostSignificantBits());
                data.writeLong(profile.id().getLeastSignificantBits());
            });
            frames.write(FrameSocket.RECEIVERS, data -> FrameSocket.writeIds(data, ClientPlayNetworking.receiverIds()));
        } catch (IOException exception) {
            frames.close();
            throw exception;
        }
        Connection connection = new Connection(null, clientExecutor, true, client, frames, listener, Set.of());
        Thread reader = new Thread(connection::readLoop, "Client connection");
        reader.setDaemon(true);
        reader.start();
        return connection;
    }

    /**
     * The server end of a TCP connection whose HELLO was read; clientReceivers is the client's RECEIVERS list.
     * Tells the client the server's receivers. The caller places the player, then runs readLoop().
     */
    public static Connection acceptRemote(MinecraftServer server, FrameSocket frames, Set<Identifier> clientReceivers) throws IOException {
        frames.write(FrameSocket.RECEIVERS, data -> FrameSocket.writeIds(data, ServerPlayNetworking.receiverIds()));
        return new Connection(server, Runnable::run, !clientReceivers.isEmpty(), null, frames, null, clientReceivers);
    }

    private boolean remoteClientEnd() {
        return socket != null && server == null;
    }

    /**
     * Reads the other end's frames until BYE or the socket closes, then disconnects (on the server end by
     * removing the player on the server thread). Payloads are handled on the receiving side's game thread.
     */
    public void readLoop() {
        String reason = "Connection closed";
        try {
            while (open.get()) {
                DataInputStream frame = socket.read();
                byte type = frame.readByte();
                switch (type) {
                    case FrameSocket.RECEIVERS -> remoteReceivers = FrameSocket.readIds(frame);
                    case FrameSocket.PAYLOAD -> received(frame.readAllBytes());
                    case FrameSocket.JOINED -> clientExecutor.execute(() ->
                            ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(this, this::sendToServer, client));
                    case FrameSocket.MESSAGE -> {
                        String text = frame.readUTF();
                        clientExecutor.execute(() -> clientListener.systemMessage(text));
                    }
                    case FrameSocket.PLAYER_STATE -> {
                        boolean creative = frame.readBoolean();
                        int level = frame.readInt();
                        clientExecutor.execute(() -> clientListener.playerState(creative, level));
                    }
                    case FrameSocket.BYE -> {
                        reason = frame.readUTF();
                        return;
                    }
                    default -> throw new IOException("Unknown frame type " + type);
                }
            }
        } catch (IOException exception) {
            if (open.get()) {
                reason = "Connection lost: " + exception.getMessage();
            }
        } finally {
            remoteClosed(reason);
        }
    }

    private void received(byte[] bytes) {
        if (remoteClientEnd()) {
            clientExecutor.execute(() -> {
                CustomPacketPayload decoded = decode(PayloadTypeRegistry.clientboundPlay(), null, bytes);
                ClientPlayNetworking.receive(this, client, decoded);
            });
        } else {
            server.execute(() -> {
                CustomPacketPayload decoded = decode(PayloadTypeRegistry.serverboundPlay(), null, bytes);
                ServerPlayer sender = player;
                if (sender != null && open.get()) {
                    ServerPlayNetworking.receive(server, sender, this, decoded);
                }
            });
        }
    }

    private void remoteClosed(String reason) {
        if (remoteClientEnd()) {
            disconnect(reason);
            return;
        }
        if (open.get()) {
            LOGGER.info("{} lost connection: {}", socket.remoteAddress(), reason);
        }
        server.execute(() -> {
            ServerPlayer joined = player;
            if (joined != null) {
                server.getPlayerList().remove(joined);
            }
            disconnect(reason);
        });
    }

    /** The server (null on the client end of a TCP connection, which runs in another process). */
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
        return open.get();
    }

    /** Called by PlayerList when the player is placed in the world; fires the client JOIN event on the client end. */
    public void onJoined(ServerPlayer joined) {
        this.player = joined;
        if (socket != null) {
            sendPlayerState();
            sendFrame(FrameSocket.JOINED, data -> {
            });
        } else if (moddedClient) {
            clientExecutor.execute(() -> ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(this, this::sendToServer, client));
        }
    }

    /** Closes the link (over TCP: BYE to the other end); fires the client DISCONNECT event on the client end. */
    public void disconnect() {
        disconnect("Disconnected");
    }

    /** As disconnect(), with the reason the other end of a TCP connection is told. */
    public void disconnect(String reason) {
        if (!open.compareAndSet(true, false)) {
            return;
        }
        if (socket != null) {
            try {
                socket.write(FrameSocket.BYE, data -> data.writeUTF(reason));
            } catch (IOException ignored) {
                // the other end is gone already
            }
            socket.close();
        }
        if (socket == null ? moddedClient : remoteClientEnd()) {
            clientExecutor.execute(() -> ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(this, client));
        }
        if (clientListener != null) {
            clientExecutor.execute(() -> clientListener.disconnected(reason));
        }
    }

    /** True when the client end has a receiver for the id (canSend on the server side). */
    public boolean clientCanReceive(Identifier id) {
        if (socket != null) {
            return open.get() && !remoteClientEnd() && remoteReceivers.contains(id);
        }
        return open.get() && moddedClient && ClientPlayNetworking.hasGlobalReceiver(id);
    }

    /** True when the server end has a receiver for the id (canSend on the client side). */
    public boolean serverCanReceive(Identifier id) {
        if (socket != null) {
            return open.get() && remoteClientEnd() && remoteReceivers.contains(id);
        }
        return open.get() && ServerPlayNetworking.hasGlobalReceiver(id);
    }

    /** Server end over TCP: the player's system message goes to the client (in process the client reads the player). */
    public void sendSystemMessage(Component message) {
        if (socket != null && !remoteClientEnd()) {
            String text = message.getString();
            sendFrame(FrameSocket.MESSAGE, data -> data.writeUTF(text));
        }
    }

    /** Server end over TCP: tells the client its player's game mode and operator level (after joining, op/deop, gamemode). */
    public void sendPlayerState() {
        ServerPlayer joined = player;
        if (socket == null || remoteClientEnd() || joined == null) {
            return;
        }
        boolean creative = joined.isCreative();
        int level = server.getPlayerList().isOp(joined.getGameProfile()) ? server.getOperatorUserPermissionLevel() : 0;
        sendFrame(FrameSocket.PLAYER_STATE, data -> {
            data.writeBoolean(creative);
            data.writeInt(level);
        });
    }

    private void sendFrame(byte type, FrameSocket.Body body) {
        if (!open.get()) {
            return;
        }
        try {
            socket.write(type, body);
        } catch (IOException exception) {
            LOGGER.debug("Sending frame {} failed (the reader ends the connection)", type, exception);
        }
    }

    public void sendToClient(CustomPacketPayload payload) {
        Identifier id = payload.type().id();
        byte[] bytes = encode(PayloadTypeRegistry.clientboundPlay(), payload);
        if (!open.get()) {
            return;
        }
        if (socket != null) {
            sendFrame(FrameSocket.PAYLOAD, data -> data.write(bytes));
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
        if (!open.get()) {
            return;
        }
        if (socket != null) {
            sendFrame(FrameSocket.PAYLOAD, data -> data.write(bytes));
            return;
        }
        server.execute(() -> {
            CustomPacketPayload decoded = decode(PayloadTypeRegistry.serverboundPlay(), id, bytes);
            ServerPlayer sender = player;
            if (sender != null && open.get()) {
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
        if (expected != null && !id.equals(expected)) {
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
