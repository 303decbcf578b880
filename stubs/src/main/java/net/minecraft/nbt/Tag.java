// Stand-in for the game's NBT Tag: a value in a CompoundTag.
package net.minecraft.nbt;

public interface Tag {
    Tag copy();
}
