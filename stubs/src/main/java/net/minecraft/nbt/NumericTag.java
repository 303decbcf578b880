// Stand-in for the game's NumericTag: a number tag readable as int or boolean.
package net.minecraft.nbt;

public interface NumericTag extends Tag {
    int intValue();
}
