// Stand-in for the game's ServerPlayer: a player on the server, with game mode, permissions, advancements and messages.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServerPlayer extends Player {
    private static final Logger LOGGER = LoggerFactory.getLogger("ServerPlayer");

    public final InventoryMenu inventoryMenu = new InventoryMenu();
    public ServerGamePacketListenerImpl connection;
    private final MinecraftServer server;
    private final PlayerAdvancements advancements;
    private final List<Component> systemMessages = new CopyOnWriteArrayList<>();
    private GameType gameMode = GameType.SURVIVAL;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.advancements = new PlayerAdvancements(this);
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel level() {
        return (ServerLevel) level;
    }

    public PlayerAdvancements getAdvancements() {
        return advancements;
    }

    public GameType gameMode() {
        return gameMode;
    }

    public boolean setGameMode(GameType mode) {
        if (mode == gameMode) {
            return false;
        }
        gameMode = mode;
        if (connection != null) {
            connection.connection.sendPlayerState();
        }
        return true;
    }

    @Override
    public boolean isCreative() {
        return gameMode == GameType.CREATIVE;
    }

    /** Operators have their operator level, everyone else none. */
    public PermissionSet permissions() {
        return server.getPlayerList().isOp(getGameProfile())
                ? PermissionSet.ofLevel(server.getOperatorUserPermissionLevel())
                : PermissionSet.NO_PERMISSIONS;
    }

    /** Kept in systemMessages(), written to the log, and sent to a client connected over TCP. */
    public void sendSystemMessage(Component message) {
        systemMessages.add(message);
        if (connection != null) {
            connection.connection.sendSystemMessage(message);
        }
        LOGGER.info("[message to {}] {}", getName().getString(), message.getString());
    }

    public List<Component> systemMessages() {
        return systemMessages;
    }

    /** Throws the stack from the player's eyes into the level (pickup delay 40); null for an empty stack. */
    public ItemEntity drop(ItemStack stack, boolean throwRandomly) {
        if (stack.isEmpty()) {
            return null;
        }
        // The throwRandomly argument is ignored here. In the game, the item gets either a random
        // spread or a push along the player's look. Here its only motion is the small random one
        // that ItemEntity's constructor sets.
        ItemEntity entity = new ItemEntity(level(), getX(), getEyeY() - 0.3D, getZ(), stack);
        entity.setPickUpDelay(40);
        level().addFreshEntity(entity);
        return entity;
    }
}
