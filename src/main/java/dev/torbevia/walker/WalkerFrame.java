/*
 * Holds a per-thread planning frame of a turn to the surface and a scale, and maps points and
 * directions between world and that frame. with makes a frame current for one Runnable and
 * restores the outer frame afterwards, so calls may nest. toWorld and fromWorld read whatever
 * frame is current and return their input when none is. intoFrame turns and then divides by scale;
 * toWorld undoes this by turning back and then multiplying. Direction maps turn only, so lengths
 * are kept.
 */
package dev.torbevia.walker;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * The walker's planning space: the world turned so that the surface it stands on is level, and
 * divided by the walker's size, so a wall climber or a resized walker plans like an upright one.
 * A point in planning space is {@code toSurface · world / scale}.
 *
 * <p>While the brain plans, the frame it plans in is current on this thread; helpers that must
 * touch the world (ground probes, block checks) map their points out through it.
 */
public final class WalkerFrame {
    /** Below this the turn to the surface is too small to matter: the frame is the world. */
    private static final double LEVEL = 1.0e-6;

    private record Frame(Quaterniondc toSurface, double scale) {}

    private static final ThreadLocal<Frame> CURRENT = new ThreadLocal<>();

    private WalkerFrame() {}

    /** Whether this turn leaves the world as it is. */
    public static boolean isWorld(Quaterniondc toSurface) {
        // For a unit quaternion w is the cosine of half the turn angle, so this holds below about
        // 0.0028 rad. The absolute value accepts q and -q, which are the same turn.
        return 1.0 - Math.abs(toSurface.w()) < LEVEL;
    }

    /** The turn that takes the surface's up (world frame) to +Y. */
    public static Quaterniondc toSurface(Vector3dc surfaceUp) {
        // A surface up of (0, 1, 0) gives the identity turn.
        return new Quaterniond().rotationTo(surfaceUp.x(), surfaceUp.y(), surfaceUp.z(), 0, 1, 0);
    }

    /** The uniform scale of a body; a resized walker carries it in its pose. */
    public static double scaleOf(Pose3dc pose) {
        double s = pose.scale().x();
        // A zero, negative, NaN or infinite scale falls back to 1, so later divisions by scale
        // never divide by zero.
        return s > 0 && Double.isFinite(s) ? s : 1.0;
    }

    /** The hull's pose as seen from planning space: its plot mapped straight into that space. */
    public static Pose3dc pose(Pose3dc hullPose, Quaterniondc toSurface, double scale) {
        Pose3d out = new Pose3d(hullPose);
        // Turned into the surface frame first, then divided by scale, the same order intoFrame
        // uses.
        out.position().set(toSurface.transform(new Vector3d(hullPose.position()), new Vector3d()).div(scale));
        out.orientation().set(new Quaterniond(toSurface).mul(hullPose.orientation()));
        // Hull scale 2 on a walker of scale 2 gives scale 1 in planning space.
        out.scale().set(new Vector3d(hullPose.scale()).div(scale));
        return out;
    }

    /** Runs {@code body} with this frame current, then restores the one before. */
    public static void with(Quaterniondc toSurface, double scale, Runnable body) {
        Frame before = CURRENT.get();
        // Stores a copy of the turn, so later changes to the caller's quaternion do not affect the
        // current frame.
        CURRENT.set(new Frame(new Quaterniond(toSurface), scale));
        try {
            body.run();
        } finally {
            // When no frame was current before, the entry is removed rather than set to null.
            if (before == null) CURRENT.remove();
            else CURRENT.set(before);
        }
    }

    /** A planning-space point in the world; unchanged when no frame is current. */
    public static Vec3 toWorld(Vec3 framePoint) {
        Frame f = CURRENT.get();
        if (f == null) return framePoint;
        // Identity turn, scale 2: planning point (1, 0, 3) maps to world (2, 0, 6).
        Vector3d v = f.toSurface.transformInverse(new Vector3d(framePoint.x, framePoint.y, framePoint.z)).mul(f.scale);
        return new Vec3(v.x, v.y, v.z);
    }

    /** A planning-space direction in the world: turned only, never scaled. */
    public static Vec3 toWorldDirection(Vec3 frameDir) {
        Frame f = CURRENT.get();
        if (f == null) return frameDir;
        Vector3d v = f.toSurface.transformInverse(new Vector3d(frameDir.x, frameDir.y, frameDir.z));
        return new Vec3(v.x, v.y, v.z);
    }

    /** A world point in the planning space of this turn and scale. */
    public static Vec3 intoFrame(Quaterniondc toSurface, double scale, Vec3 world) {
        Vector3d v = toSurface.transform(new Vector3d(world.x, world.y, world.z)).div(scale);
        return new Vec3(v.x, v.y, v.z);
    }

    /** A world point in the current planning space; unchanged when no frame is current. */
    static Vec3 fromWorld(Vec3 world) {
        Frame f = CURRENT.get();
        return f == null ? world : intoFrame(f.toSurface, f.scale, world);
    }

    /** A world direction in the current planning space, turned only. */
    static Vec3 fromWorldDirection(Vec3 world) {
        Frame f = CURRENT.get();
        // Scale 1 turns the direction without changing its length.
        return f == null ? world : intoFrame(f.toSurface, 1.0, world);
    }
}
