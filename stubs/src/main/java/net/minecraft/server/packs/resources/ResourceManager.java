// Stand-in for the game's view of the loaded resource packs; the mod's listeners only pass it along.
package net.minecraft.server.packs.resources;

public interface ResourceManager {
}
