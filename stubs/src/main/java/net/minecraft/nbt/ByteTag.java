// Stand-in for the game's ByteTag (booleans are stored as bytes).
package net.minecraft.nbt;

public record ByteTag(byte value) implements NumericTag {
    @Override
    public int intValue() {
        return value;
    }

    @Override
    public ByteTag copy() {
        return this;
    }

    @Override
    public String toString() {
        return value + "b";
    }
}
