// Stand-in for the game's StreamMemberEncoder: an encoder written as a member (value first, buffer second).
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
    void encode(T value, O buffer);
}
