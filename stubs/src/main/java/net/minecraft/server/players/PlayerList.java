// Stand-in for the game's PlayerList: the online players and the operators.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlayerList {
    private static final Logger LOGGER = LoggerFactory.getLogger("PlayerList");

    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    /**
     * Operators are kept only as UUIDs in memory and each gets the server's one operator level,
     * unlike the game's op list, which stores a level per entry and saves it to disk.
     */
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** Puts the player into its level with the connection, then fires ServerPlayConnectionEvents.JOIN. Server thread. */
    public void placeNewPlayer(Connection connection, ServerPlayer player) {
        ServerGamePacketListenerImpl listener = new ServerGamePacketListenerImpl(server, connection, player);
        player.connection = listener;
        players.add(player);
        player.level().addPlayer(player);
        connection.onJoined(player);
        LOGGER.info("{} joined the game", player.getName().getString());
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(listener, connection::sendToClient, server);
    }

    /** Takes the player out; fires ServerPlayConnectionEvents.DISCONNECT and closes the connection. Server thread. */
    public void remove(ServerPlayer player) {
        if (!players.remove(player)) {
            return;
        }
        if (player.connection != null) {
            ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, server);
            player.connection.connection.disconnect();
        }
        player.level().removePlayer(player);
        LOGGER.info("{} left the game", player.getName().getString());
    }

    public void removeAll() {
        for (ServerPlayer player : new ArrayList<>(players)) {
            remove(player);
        }
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public int getPlayerCount() {
        return players.size();
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(id)) {
                return player;
            }
        }
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.getGameProfile().name().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public void op(GameProfile profile) {
        ops.add(profile.id());
        sendPlayerState(profile);
    }

    public void deop(GameProfile profile) {
        ops.remove(profile.id());
        sendPlayerState(profile);
    }

    private void sendPlayerState(GameProfile profile) {
        ServerPlayer online = getPlayer(profile.id());
        if (online != null && online.connection != null) {
            online.connection.connection.sendPlayerState();
        }
    }

    public boolean isOp(GameProfile profile) {
        return ops.contains(profile.id());
    }
}
