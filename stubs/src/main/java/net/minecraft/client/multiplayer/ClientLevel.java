// Stand-in for the client's copy of the level the player is in; the mod only checks that one is loaded.
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
