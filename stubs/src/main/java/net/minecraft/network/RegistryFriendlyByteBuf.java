// Stand-in for the game's RegistryFriendlyByteBuf: the play-phase buffer (no registries needed here).
package net.minecraft.network;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryFriendlyByteBuf() {
    }

    public RegistryFriendlyByteBuf(byte[] content) {
        super(content);
    }
}
