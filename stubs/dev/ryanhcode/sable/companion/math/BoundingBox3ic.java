// Stand-in for Sable: read-only integer box with inclusive corners.
package dev.ryanhcode.sable.companion.math;

public interface BoundingBox3ic {
    int minX();
    int minY();
    int minZ();
    int maxX();
    int maxY();
    int maxZ();

    default int sizeX() { return maxX() - minX() + 1; }
    default int sizeY() { return maxY() - minY() + 1; }
    default int sizeZ() { return maxZ() - minZ() + 1; }

    default boolean contains(int x, int y, int z) {
        return x >= minX() && x <= maxX() && y >= minY() && y <= maxY() && z >= minZ() && z <= maxZ();
    }

    default boolean intersects(BoundingBox3ic o) {
        return minX() <= o.maxX() && maxX() >= o.minX() && minY() <= o.maxY() && maxY() >= o.minY()
                && minZ() <= o.maxZ() && maxZ() >= o.minZ();
    }
}
