// Stand-in for the game's IntTag.
package net.minecraft.nbt;

public record IntTag(int value) implements NumericTag {
    @Override
    public int intValue() {
        return value;
    }

    @Override
    public IntTag copy() {
        return this;
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }
}
