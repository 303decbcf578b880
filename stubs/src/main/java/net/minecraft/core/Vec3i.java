// Stand-in for the game's Vec3i: an integer vector, compared by value.
package net.minecraft.core;

public class Vec3i {
    /**
     * Final here, whereas the game's Vec3i fields change through protected setters that its
     * mutable BlockPos uses.
     */
    private final int x;
    private final int y;
    private final int z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public double distToCenterSqr(Position position) {
        double dx = x + 0.5D - position.x();
        double dy = y + 0.5D - position.y();
        double dz = z + 0.5D - position.z();
        return dx * dx + dy * dy + dz * dz;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Vec3i vec && vec.x == x && vec.y == y && vec.z == z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public String toString() {
        return "[" + x + ", " + y + ", " + z + "]";
    }
}
