// Stand-in for the game's PermissionSet: what a player may do, from an operator level.
package net.minecraft.server.permissions;

@FunctionalInterface
public interface PermissionSet {
    PermissionSet NO_PERMISSIONS = permission -> false;

    boolean hasPermission(Permission permission);

    static PermissionSet ofLevel(int level) {
        return permission -> level >= permission.requiredLevel();
    }
}
