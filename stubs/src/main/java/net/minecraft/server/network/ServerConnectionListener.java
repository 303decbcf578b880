// Stand-in for the dedicated server's network listener: accepts stand-in clients over TCP on 127.0.0.1 and joins their players.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.Connection;
import net.minecraft.network.FrameSocket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.UUID;

/**
 * Each client gets a thread: its HELLO (name, UUID) and RECEIVERS are read, the server end of the
 * Connection answers with the server's receivers, the player is placed on the server thread at
 * 0.5 64 0.5 (ServerPlayConnectionEvents.JOIN), then the thread reads the client's frames until it leaves.
 */
public final class ServerConnectionListener implements Closeable {
    private static final Logger LOGGER = LoggerFactory.getLogger("ServerConnectionListener");

    private final MinecraftServer server;
    private final ServerSocket serverSocket;

    /** Listens on 127.0.0.1:port (0 = a free port, see getPort()). */
    public ServerConnectionListener(MinecraftServer server, int port) throws IOException {
        this.server = server;
        // Binds only the loopback address and gives each client its own thread, unlike the game's
        // listener, which uses Netty on the configured address.
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "Server connection listener");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread handler = new Thread(() -> handle(socket), "Connection from " + socket.getRemoteSocketAddress());
                handler.setDaemon(true);
                handler.start();
            } catch (IOException exception) {
                if (!serverSocket.isClosed()) {
                    LOGGER.warn("Accepting a connection failed", exception);
                }
            }
        }
    }

    private void handle(Socket socket) {
        Connection connection;
        GameProfile profile;
        try {
            FrameSocket frames = new FrameSocket(socket);
            DataInputStream hello = frames.read();
            if (hello.readByte() != FrameSocket.HELLO) {
                throw new IOException("expected HELLO");
            }
            String name = hello.readUTF();
            profile = new GameProfile(new UUID(hello.readLong(), hello.readLong()), name);
            DataInputStream receivers = frames.read();
            if (receivers.readByte() != FrameSocket.RECEIVERS) {
                throw new IOException("expected RECEIVERS");
            }
            Set<Identifier> clientReceivers = FrameSocket.readIds(receivers);
            connection = Connection.acceptRemote(server, frames, clientReceivers);
            LOGGER.info("{} ({}) connecting from {}, client receivers {}", name, profile.id(), frames.remoteAddress(), clientReceivers);
        } catch (IOException exception) {
            LOGGER.warn("A client from {} failed to log in: {}", socket.getRemoteSocketAddress(), exception.toString());
            closeQuietly(socket);
            return;
        }
        server.execute(() -> {
            // The game kicks the session already online when the same player logs in again; this
            // refuses the new login instead.
            if (server.getPlayerList().getPlayer(profile.id()) != null || server.getPlayerList().getPlayerByName(profile.name()) != null) {
                LOGGER.info("{} is already online; refusing the second login", profile.name());
                connection.disconnect("You are already logged in");
                return;
            }
            ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
            player.setPos(0.5D, 64.0D, 0.5D);
            server.getPlayerList().placeNewPlayer(connection, player);
        });
        connection.readLoop();
    }

    @Override
    public void close() {
        closeQuietly(serverSocket);
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
            // closing anyway
        }
    }
}
