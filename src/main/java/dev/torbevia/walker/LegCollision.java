/*
 * Tests where a leg's bones would lie and whether they would pass through solid ground. joints
 * solves the leg's chain for a chosen foot position on a copy of its angles and maps the bone
 * points out through the body's pose. hitsBlocks samples each bone between consecutive points
 * against the world's collision boxes. distance gives the smallest gap between two such point
 * chains, using the segment-to-segment helper for every pair of bones.
 */
package dev.torbevia.walker;

import dev.ryanhcode.sable.companion.math.Pose3dc;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Where a leg's bones would lie, and whether they would pass through the ground. */
public final class LegCollision {
    /** Bones are sampled at least this often along their length. */
    private static final double SAMPLE = 0.25;
    /** A bone only grazing a block's face does not count: the boxes are shrunk by this much. */
    private static final double GRAZE = 0.05;

    private LegCollision() {}

    /**
     * The leg's joint points and its foot, in the pose's frame, were its foot put at
     * {@code footWorld}: the leg is solved there from its present angles, which stay unchanged.
     */
    public static List<Vec3> joints(LegRuntime leg, Pose3dc pose, BlockPos origin, Vec3 footWorld) {
        BuiltLeg built = leg.built;
        Vec3 corner = Vec3.atLowerCornerOf(origin);
        // The foot is brought back through the pose into the body's plot and made relative to the
        // origin block's lower corner, the frame the chain is solved in. For example, origin
        // (10,64,3) and a plot foot at (11.5,62,3.5) give the target (1.5,-2,0.5).
        Vec3 local = pose.transformPositionInverse(footWorld).subtract(corner);
        // The solver works on a clone, so built.angles keeps the leg's present angles whatever the
        // solve does.
        double[] angles = built.angles.clone();
        built.chain.solve(new double[] {local.x, local.y, local.z}, angles, 8);
        List<Vec3> out = new ArrayList<>();
        // forward yields each point in the same corner-relative frame, so the corner is added back
        // before the pose maps the point out.
        for (double[] p : built.chain.forward(angles, null)) {
            out.add(pose.transformPosition(corner.add(p[0], p[1], p[2])));
        }
        return out;
    }

    /** Whether a bone between consecutive points (planning space) runs through a solid block of the world. */
    public static boolean hitsBlocks(Level level, List<Vec3> joints) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i + 1 < joints.size(); i++) {
            Vec3 a = WalkerFrame.toWorld(joints.get(i)), b = WalkerFrame.toWorld(joints.get(i + 1));
            // A bone 1.1 long gives ceil(4.4)=5 steps, so 6 points 0.22 apart are tested and no
            // gap exceeds SAMPLE. A zero-length bone still gets one step and tests its single
            // point.
            int steps = Math.max(1, (int) Math.ceil(a.distanceTo(b) / SAMPLE));
            for (int s = 0; s <= steps; s++) {
                Vec3 p = a.lerp(b, (double) s / steps);
                pos.set(Mth.floor(p.x), Mth.floor(p.y), Mth.floor(p.z));
                // The walker's own bodies sit in their plots, far from here, so only the world's
                // blocks are met; an unloaded chunk is left unloaded.
                if (!level.isLoaded(pos)) continue;
                VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
                if (shape.isEmpty()) continue;
                for (AABB box : shape.toAabbs()) {
                    // Only a point strictly inside a shrunk box counts, so a bone lying on a
                    // floor's top face is not a hit.
                    if (box.move(pos.getX(), pos.getY(), pos.getZ()).deflate(GRAZE).contains(p)) return true;
                }
            }
        }
        return false;
    }

    /** The smallest distance between two polylines. */
    public static double distance(List<Vec3> a, List<Vec3> b) {
        double best = Double.MAX_VALUE;
        // With fewer than two points the loop still runs once, treating the lone point as a
        // zero-length segment.
        for (int i = 0; i < Math.max(1, a.size() - 1); i++) {
            Vec3 a0 = a.get(i), a1 = a.get(Math.min(i + 1, a.size() - 1));
            for (int j = 0; j < Math.max(1, b.size() - 1); j++) {
                best = Math.min(best, segments(a0, a1, b.get(j), b.get(Math.min(j + 1, b.size() - 1))));
            }
        }
        return best;
    }

    /** Distance between segments p0p1 and q0q1 (closest points, clamped to both). */
    private static double segments(Vec3 p0, Vec3 p1, Vec3 q0, Vec3 q1) {
        Vec3 u = p1.subtract(p0), v = q1.subtract(q0), w = p0.subtract(q0);
        // s and t are the fractions along p0p1 and q0q1 of the closest pair. det = a*c - b*b is
        // zero when the directions are parallel.
        double a = u.dot(u), b = u.dot(v), c = v.dot(v), d = u.dot(w), e = v.dot(w);
        double det = a * c - b * b;
        double s, t;
        // When both segments are points, their distance is simply that of the points.
        if (a < 1.0e-12 && c < 1.0e-12) return p0.distanceTo(q0);
        if (a < 1.0e-12) {
            s = 0;
            t = clamp(e / c);
        } else if (c < 1.0e-12) {
            t = 0;
            s = clamp(-d / a);
        } else {
            // Parallel segments have no single closest pair; start from p0's end.
            s = det < 1.0e-12 ? 0 : clamp((b * e - c * d) / det);
            // With s fixed, t is the projection onto q's line. If t falls off q's ends it is
            // clamped, and s is recomputed as the projection of that end onto p. For t<0 the end
            // is q0, giving s=-d/a, and for t>1 it is q1, giving s=(b-d)/a.
            t = (b * s + e) / c;
            if (t < 0) { t = 0; s = clamp(-d / a); }
            else if (t > 1) { t = 1; s = clamp((b - d) / a); }
        }
        return p0.add(u.scale(s)).distanceTo(q0.add(v.scale(t)));
    }

    private static double clamp(double v) {
        return Math.max(0, Math.min(1, v));
    }
}
