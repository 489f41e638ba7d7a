// Stand-in for Sable: mutable double box.
package dev.ryanhcode.sable.companion.math;

import org.joml.Vector3d;

public class BoundingBox3d {
    public double minX, minY, minZ, maxX, maxY, maxZ;

    public BoundingBox3d(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        set(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /** The space a block box covers (max corner + 1). */
    public BoundingBox3d(BoundingBox3ic b) {
        this(b.minX(), b.minY(), b.minZ(), b.maxX() + 1, b.maxY() + 1, b.maxZ() + 1);
    }

    public BoundingBox3d set(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        this.minX = Math.min(minX, maxX); this.minY = Math.min(minY, maxY); this.minZ = Math.min(minZ, maxZ);
        this.maxX = Math.max(minX, maxX); this.maxY = Math.max(minY, maxY); this.maxZ = Math.max(minZ, maxZ);
        return this;
    }

    public boolean intersects(BoundingBox3d o) {
        return minX <= o.maxX && maxX >= o.minX && minY <= o.maxY && maxY >= o.minY && minZ <= o.maxZ && maxZ >= o.minZ;
    }

    /** The world-space box around this plot-space box carried through {@code pose} (all eight corners). */
    public BoundingBox3d transform(Pose3dc pose, BoundingBox3d dest) {
        double x0 = Double.POSITIVE_INFINITY, y0 = x0, z0 = x0, x1 = Double.NEGATIVE_INFINITY, y1 = x1, z1 = x1;
        Vector3d v = new Vector3d();
        for (int i = 0; i < 8; i++) {
            pose.transformPosition(v.set((i & 1) == 0 ? minX : maxX, (i & 2) == 0 ? minY : maxY, (i & 4) == 0 ? minZ : maxZ));
            x0 = Math.min(x0, v.x); y0 = Math.min(y0, v.y); z0 = Math.min(z0, v.z);
            x1 = Math.max(x1, v.x); y1 = Math.max(y1, v.y); z1 = Math.max(z1, v.z);
        }
        return dest.set(x0, y0, z0, x1, y1, z1);
    }

    @Override
    public String toString() {
        return "BoundingBox3d[" + minX + ", " + minY + ", " + minZ + " -> " + maxX + ", " + maxY + ", " + maxZ + "]";
    }
}
