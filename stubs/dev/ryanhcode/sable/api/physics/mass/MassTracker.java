// Stand-in for Sable: mass of a sub-level from its blocks (1 unit per non-air block, each a unit cube).
package dev.ryanhcode.sable.api.physics.mass;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class MassTracker implements MassData {
    private final ServerSubLevel sub;
    private long computedAt = Long.MIN_VALUE;
    private double mass;
    private final Vector3d com = new Vector3d();
    private final Matrix3d inertia = new Matrix3d();

    public MassTracker(ServerSubLevel sub) {
        this.sub = sub;
    }

    /** Forces a recount on the next read (blocks were moved). */
    public void markDirty() { computedAt = Long.MIN_VALUE; }

    private void update() {
        Level level = sub.getLevel();
        long now = level.getGameTime();
        if (computedAt == now) return;
        computedAt = now;
        BoundingBox3ic b = sub.getPlot().getBoundingBox();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        double n = 0, sx = 0, sy = 0, sz = 0, sxx = 0, syy = 0, szz = 0, sxy = 0, sxz = 0, syz = 0;
        for (int x = b.minX(); x <= b.maxX(); x++)
            for (int y = b.minY(); y <= b.maxY(); y++)
                for (int z = b.minZ(); z <= b.maxZ(); z++) {
                    if (level.getBlockState(m.set(x, y, z)).isAir()) continue;
                    double cx = x + 0.5, cy = y + 0.5, cz = z + 0.5;
                    n++; sx += cx; sy += cy; sz += cz;
                    sxx += cx * cx; syy += cy * cy; szz += cz * cz; sxy += cx * cy; sxz += cx * cz; syz += cy * cz;
                }
        mass = n;
        if (n == 0) { com.zero(); inertia.zero(); return; }
        com.set(sx / n, sy / n, sz / n);
        // second moments about the centre of mass, plus each unit cube's own 1/6 about its centre
        double xx = sxx - n * com.x * com.x, yy = syy - n * com.y * com.y, zz = szz - n * com.z * com.z;
        double xy = sxy - n * com.x * com.y, xz = sxz - n * com.x * com.z, yz = syz - n * com.y * com.z;
        double own = n / 6.0;
        inertia.set(yy + zz + own, -xy, -xz,
                -xy, xx + zz + own, -yz,
                -xz, -yz, xx + yy + own);
    }

    @Override public double getMass() { update(); return mass; }

    @Override public Vector3dc getCenterOfMass() { update(); return mass > 0 ? com : null; }

    @Override public Matrix3dc getInertiaTensor() { update(); return inertia; }

    @Override public boolean isInvalid() { update(); return mass <= 0; }
}
