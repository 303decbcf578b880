// Stand-in for the client's own player: its id, and the game mode and permissions its server last told it.
package net.minecraft.client.player;

import java.util.UUID;
import net.minecraft.server.permissions.PermissionSet;

public class LocalPlayer {
    private final UUID uuid;
    private volatile boolean creative;
    private volatile PermissionSet permissions;

    public LocalPlayer(UUID uuid, PermissionSet permissions) {
        this.uuid = uuid;
        this.permissions = permissions;
    }

    public UUID getUUID() {
        return uuid;
    }

    public boolean isCreative() {
        return creative;
    }

    public PermissionSet permissions() {
        return permissions;
    }

    /** What the server sends when the player's game mode or operator level changes. */
    public void updateFromServer(boolean creative, PermissionSet permissions) {
        this.creative = creative;
        this.permissions = permissions;
    }
}
