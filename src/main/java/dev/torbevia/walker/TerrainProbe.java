/*
 * Finds the surface under a point by casting a ray toward planning-space down. cast maps the ray's
 * ends into the world and walks the world's blocks with traverse. It then repeats the walk in the
 * plot of every sub-level whose bounds meet the ray and keeps the nearest hit. Bodies matching the
 * ignore argument or the thread's withIgnored predicate are looked through, and they only feed the
 * SELF_HITS counter. footprint adds four corner rays and keeps the highest support. The result is
 * mapped back into planning space with a unit normal and a grip value taken from the block.
 */
package dev.torbevia.walker;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.concurrent.atomic.LongAdder;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Finds the ground under a point: a ray cast straight down through the world's blocks and through
 * every other sub-level's blocks.
 *
 * <p>Points go in and come out in the current planning space ({@link WalkerFrame}), so "down" is
 * the frame's down: a wall climber probes into its wall. With no frame current (assembly, the
 * client) planning space is the world.
 */
public final class TerrainProbe {
    /** What a probe found: the surface point, its unit normal, the block and its grip. */
    public record Ground(Vec3 point, Vec3 normal, BlockState state, double friction) {}

    /** Probes whose nearest hit was the walker's own body (or cargo), which they looked through. */
    public static final LongAdder SELF_HITS = new LongAdder();

    /** A surface whose normal points up at least this much bears a foot: slopes up to 60°. */
    private static final double STAND_UP = 0.5;
    /** The game's friction of an ordinary block; slipperier blocks have more. */
    private static final double PLAIN_FRICTION = 0.6;
    /** How far above a surface {@link #downFromAbove} wants free space. */
    private static final double OPEN = 0.05;
    /** Footprint samples sit this far inside the foot's edge, off the block seams. */
    private static final double EDGE = 0.1;

    /** Bodies the brain's probes look through while it ticks; see {@link #withIgnored}. */
    private static final ThreadLocal<Predicate<SubLevel>> IGNORED = new ThreadLocal<>();

    private TerrainProbe() {}

    /** The first surface at most {@code depth} below {@code start}; a solid start is ground there. */
    @Nullable
    public static Ground down(Level level, Vec3 start, double depth, @Nullable SubLevel ignore) {
        return cast(level, start, depth, ignore, false);
    }

    /** {@link #down} under a foot {@code footHalf} wide each way: the highest support it stands on. */
    @Nullable
    public static Ground down(Level level, Vec3 start, double depth, @Nullable SubLevel ignore, double footHalf) {
        return footprint(level, start, depth, ignore, footHalf, false);
    }

    /**
     * The first top surface below {@code top} with open space above it. A start inside terrain is
     * passed through, so a probe begun above the hip still finds the step it stands on.
     */
    @Nullable
    public static Ground downFromAbove(Level level, Vec3 top, double depth, @Nullable SubLevel ignore) {
        return cast(level, top, depth, ignore, true);
    }

    @Nullable
    public static Ground downFromAbove(Level level, Vec3 top, double depth, @Nullable SubLevel ignore,
                                       double footHalf) {
        return footprint(level, top, depth, ignore, footHalf, true);
    }

    /** Whether a foot can stand there: the surface is no steeper than the limit. */
    public static boolean standable(Ground g) {
        // The normal is unit length, so its y is the cosine of the slope: a flat top gives 1 and a
        // wall gives 0, which is refused.
        return g.normal().y >= STAND_UP;
    }

    /** Runs {@code body} with these bodies ignored by every probe on this thread, then restores. */
    public static void withIgnored(Predicate<SubLevel> ignore, Runnable body) {
        // Saving the previous predicate lets calls nest: an inner call replaces it only while its
        // body runs. The finally restores the outer predicate even if the body throws, and with
        // none before it clears the thread-local rather than storing null.
        Predicate<SubLevel> before = IGNORED.get();
        IGNORED.set(ignore);
        try {
            body.run();
        } finally {
            if (before == null) IGNORED.remove();
            else IGNORED.set(before);
        }
    }

    @Nullable
    private static Ground footprint(Level level, Vec3 start, double depth, @Nullable SubLevel ignore,
                                    double footHalf, boolean fromAbove) {
        Ground best = cast(level, start, depth, ignore, fromAbove);
        // A foot no wider than EDGE is probed at its centre alone.
        if (footHalf <= EDGE) return best;
        // footHalf 0.5 gives h 0.4, so the corner rays start at x±0.4, z±0.4 around start; i's low
        // bit picks the x sign and i<2 picks the z sign. The returned ground keeps start's x and
        // z, takes the winner's height, normal, block and grip, and is null only when all five
        // rays missed.
        double h = footHalf - EDGE;
        for (int i = 0; i < 4; i++) {
            Ground g = cast(level, start.add((i & 1) == 0 ? -h : h, 0, i < 2 ? -h : h), depth, ignore, fromAbove);
            // The highest surface wins, so a foot half over a step's edge takes the step's height.
            // The centre ray competes like any corner.
            if (g != null && (best == null || g.point().y > best.point().y)) best = g;
        }
        // The foot stands where it is, at the height of whatever holds it up.
        return best == null ? null
                : new Ground(new Vec3(start.x, best.point().y, start.z), best.normal(), best.state(), best.friction());
    }

    /** A found surface, in the frame the ray was cast in; {@code t} runs 0..1 along the ray. */
    private record Hit(double t, Vec3 point, Vec3 normal, BlockState state) {}

    @Nullable
    private static Ground cast(Level level, Vec3 start, double depth, @Nullable SubLevel ignore, boolean fromAbove) {
        // Both ends of the planning-space ray become world points, so for a wall climber the world
        // ray runs sideways into the wall.
        Vec3 from = WalkerFrame.toWorld(start);
        Vec3 to = WalkerFrame.toWorld(start.add(0, -depth, 0));
        // The world's own blocks give the starting best hit, which sub-level hits must then beat.
        Hit best = traverse(level, from, to, fromAbove);
        Predicate<SubLevel> skip = IGNORED.get();
        double self = Double.MAX_VALUE;
        // The query box is the ray's bounds grown half a block each way, so bodies whose bounds
        // only brush the ray are still tested.
        BoundingBox3d box = new BoundingBox3d(Math.min(from.x, to.x) - 0.5, Math.min(from.y, to.y) - 0.5,
                Math.min(from.z, to.z) - 0.5, Math.max(from.x, to.x) + 0.5, Math.max(from.y, to.y) + 0.5,
                Math.max(from.z, to.z) + 0.5);
        for (SubLevel sub : Sable.HELPER.getAllIntersecting(level, box)) {
            if (sub.isRemoved()) continue;
            Pose3dc pose = sub.logicalPose();
            // The body's blocks live in its plot, so the ray is taken there and the hit brought back.
            Hit h = traverse(level, pose.transformPositionInverse(from), pose.transformPositionInverse(to), fromAbove);
            if (h == null) continue;
            // && binds tighter than ||, so a body counts as own when it is the ignore argument's
            // body or when the thread's predicate accepts it.
            boolean own = ignore != null && sub.getUniqueId().equals(ignore.getUniqueId())
                    || skip != null && skip.test(sub);
            if (own) {
                // Own hits never become best; only their nearest t is kept, for the counter.
                self = Math.min(self, h.t);
                continue;
            }
            if (best == null || h.t < best.t) {
                // A plot hit is brought back to world space, its point through transformPosition
                // and its normal through transformNormal.
                best = new Hit(h.t, pose.transformPosition(h.point), pose.transformNormal(h.normal), h.state);
            }
        }
        // The count rises when an ignored body lay nearer than any other surface, including when
        // nothing else was hit at all.
        if (self < (best == null ? Double.MAX_VALUE : best.t)) SELF_HITS.increment();
        if (best == null) return null;
        // The normal is normalised again after the frame change; a near-zero one is returned as is
        // rather than divided by its length.
        Vec3 normal = WalkerFrame.fromWorldDirection(best.normal);
        return new Ground(WalkerFrame.fromWorld(best.point), normal.lengthSqr() > 1.0e-12 ? normal.normalize() : normal,
                best.state, friction(best.state));
    }

    /** Grip as a friction coefficient: 1 on ordinary blocks, less the slipperier the block. */
    private static double friction(BlockState state) {
        // A block with the plain friction 0.6 gives (1-0.6)/0.4 = 1, and one with 0.98 gives
        // 0.02/0.4 = 0.05. Blocks below 0.6 would exceed 1 and are capped, and 0.05 is the floor.
        return Mth.clamp((1.0 - state.getBlock().getFriction()) / (1.0 - PLAIN_FRICTION), 0.05, 1.0);
    }

    /**
     * Walks the blocks along a..b (one coordinate frame: the world's or a plot's) and returns the
     * nearest entry into a collision box. A box holding {@code a} is ground at {@code a}, unless
     * {@code fromAbove}, which wants a surface with free space above it instead.
     */
    @Nullable
    private static Hit traverse(Level level, Vec3 a, Vec3 b, boolean fromAbove) {
        double dx = b.x - a.x, dy = b.y - a.y, dz = b.z - a.z;
        // The walk starts in the cell holding a and steps one cell at a time across whichever axis
        // boundary comes next along the ray.
        int x = Mth.floor(a.x), y = Mth.floor(a.y), z = Mth.floor(a.z);
        int sx = dx > 0 ? 1 : dx < 0 ? -1 : 0, sy = dy > 0 ? 1 : dy < 0 ? -1 : 0, sz = dz > 0 ? 1 : dz < 0 ? -1 : 0;
        // t of the next cell boundary on each axis, and t per whole cell.
        double tx = sx == 0 ? Double.MAX_VALUE : (sx > 0 ? x + 1 - a.x : a.x - x) / Math.abs(dx);
        double ty = sy == 0 ? Double.MAX_VALUE : (sy > 0 ? y + 1 - a.y : a.y - y) / Math.abs(dy);
        double tz = sz == 0 ? Double.MAX_VALUE : (sz > 0 ? z + 1 - a.z : a.z - z) / Math.abs(dz);
        double ex = sx == 0 ? 0 : 1 / Math.abs(dx), ey = sy == 0 ? 0 : 1 / Math.abs(dy), ez = sz == 0 ? 0 : 1 / Math.abs(dz);
        Vec3 dir = new Vec3(dx, dy, dz);
        // back points against the ray. It serves as the normal of a start inside a box and as the
        // direction of the free-space test; a zero-length ray falls back to up.
        Vec3 back = dir.lengthSqr() > 1.0e-12 ? dir.normalize().scale(-1) : new Vec3(0, 1, 0);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        Hit best = null;
        // The budget covers every cell the ray can cross: the whole-block length on each axis plus
        // the start cell and partial cells. A ray straight down by 4 gets 7 iterations.
        int cells = (int) (Math.abs(dx) + Math.abs(dy) + Math.abs(dz)) + 3;
        for (int i = 0; i < cells; i++) {
            pos.set(x, y, z);
            // An unloaded chunk is never loaded just to be probed; it counts as empty.
            BlockState state = level.isLoaded(pos) ? level.getBlockState(pos) : null;
            VoxelShape shape = state == null ? null : state.getCollisionShape(level, pos);
            if (shape != null && !shape.isEmpty()) {
                for (AABB box : shape.toAabbs()) {
                    Hit h = enter(box.move(x, y, z), a, dx, dy, dz, back, state, fromAbove);
                    // Only boxes entered strictly before the current best are taken, so the
                    // earlier-found box wins a tie.
                    if (h == null || best != null && h.t >= best.t) continue;
                    // When fromAbove, a face whose point still lies inside a block OPEN back along
                    // the ray is buried. It is skipped so the walk goes on to a surface with room
                    // above it.
                    if (fromAbove && solid(level, h.point.add(back.scale(OPEN)))) continue;
                    best = h;
                }
            }
            double next = Math.min(tx, Math.min(ty, tz));
            // The walk stops once the next boundary lies past the ray's end, or once the best hit
            // comes no later than that boundary. Any box in a later cell is entered at or after
            // the boundary, so it could not be nearer.
            if (next > 1 || best != null && best.t <= next) break;
            // When boundaries tie, x moves first and then y; the other axis steps on the next pass
            // at the same t.
            if (next == tx) { x += sx; tx += ex; }
            else if (next == ty) { y += sy; ty += ey; }
            else { z += sz; tz += ez; }
        }
        return best;
    }

    /** Where the ray enters the box, with the face's normal (slab test). */
    @Nullable
    private static Hit enter(AABB box, Vec3 a, double dx, double dy, double dz, Vec3 back, BlockState state,
                             boolean fromAbove) {
        double[] lo = {box.minX - a.x, box.minY - a.y, box.minZ - a.z};
        double[] hi = {box.maxX - a.x, box.maxY - a.y, box.maxZ - a.z};
        double[] d = {dx, dy, dz};
        double tIn = Double.NEGATIVE_INFINITY, tOut = Double.POSITIVE_INFINITY;
        int axis = -1;
        for (int k = 0; k < 3; k++) {
            if (Math.abs(d[k]) < 1.0e-12) {
                // A ray parallel to an axis misses unless its start lies between that axis's two
                // box planes.
                if (lo[k] > 0 || hi[k] < 0) return null;
                continue;
            }
            double t0 = lo[k] / d[k], t1 = hi[k] / d[k];
            // Swapping handles a negative direction. axis remembers which slab's entry came last,
            // because that is the face the ray enters through.
            if (t0 > t1) { double s = t0; t0 = t1; t1 = s; }
            if (t0 > tIn) { tIn = t0; axis = k; }
            tOut = Math.min(tOut, t1);
        }
        // The ray misses when the slab intervals do not overlap, when the box lies wholly behind
        // the start, or when the box is entered past the ray's end.
        if (tIn > tOut || tOut < 0 || tIn > 1) return null;
        // A negative tIn means the start is already past every entry plane. fromAbove refuses such
        // boxes so a probe begun inside terrain passes through to a surface with room above it.
        if (tIn < 0 || axis < 0) {
            // The ray starts inside this box (one that it only leaves at once does not count).
            return fromAbove || tOut <= 0 ? null : new Hit(0, a, back, state);
        }
        // The normal is the entered face's, opposite the ray on that axis: a downward ray entering
        // a top face gives (0,1,0).
        Vec3 normal = new Vec3(axis == 0 ? -Math.signum(dx) : 0, axis == 1 ? -Math.signum(dy) : 0,
                axis == 2 ? -Math.signum(dz) : 0);
        return new Hit(tIn, a.add(dx * tIn, dy * tIn, dz * tIn), normal, state);
    }

    /** Whether a point lies inside a collision box of the block there. */
    private static boolean solid(Level level, Vec3 p) {
        BlockPos pos = BlockPos.containing(p);
        // Unloaded positions count as open space here too.
        if (!level.isLoaded(pos)) return false;
        VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
        if (shape.isEmpty()) return false;
        for (AABB box : shape.toAabbs()) {
            if (box.move(pos.getX(), pos.getY(), pos.getZ()).contains(p)) return true;
        }
        return false;
    }
}
