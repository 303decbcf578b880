// Stand-in for the game's Permission: a named permission that needs an operator level.
package net.minecraft.server.permissions;

public record Permission(String name, int requiredLevel) {
}
