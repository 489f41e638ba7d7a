/*
 * Decides each tick which surface a walker on Climbing Feet treats as ground, and eases its
 * surface frame onto it. update is the entry point: it sets the climbing and spike state and
 * counts ticks with no planted foot. It then picks a target up, which is the world's up when
 * letting go and otherwise what nextSurface finds every few ticks, and always ends by calling
 * turn. nextSurface looks ahead along the walker's travel with ray, sizing its probes from front
 * and from the legs' reach and stand height. turn rotates surfaceUp and toSurface together, then
 * rebase rotates the stored leg points by the same change so they keep their place.
 */
package dev.torbevia.walker;

import dev.torbevia.content.LegFootBlock;
import dev.torbevia.content.SpikedFootBlock;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

/**
 * Wall climbing on Climbing Feet. Owns the walker's surface frame: the up of the surface it walks
 * on ({@code surfaceUp}, world frame) and the turn into it ({@code toSurface}). A climber that
 * walks into a wall takes the wall for its ground, and over the top of a wall it takes the top.
 * The frame turns a few degrees a tick towards {@code targetUp}; every planning-space point the
 * walker keeps is carried into the new frame as it turns.
 *
 * <p>Without suction, or with no foot holding on for a second, only the world's up holds.
 */
public final class WalkerClimb {
    /** Ticks between looks for a new surface. */
    private static final int CHECK_EVERY = 5;
    /** Largest turn of the surface frame per tick. */
    private static final double TURN_STEP = Math.toRadians(4.0);
    /** A face whose normal is less than this along the current up is another surface (steeper than 60°). */
    private static final double STEEP = 0.5;
    /** Ticks with no planted foot before the walker falls back to the world's up. */
    private static final int LET_GO = 20;

    private WalkerClimb() {}

    /** Every walking leg has a Climbing Foot. */
    public static boolean canClimb(List<LegRuntime> legs) {
        return WalkerFlight.everyFoot(legs, LegFootBlock.Kind.CLIMB);
    }

    /**
     * Called once per tick; the turn at its end runs whether or not a new target was chosen, so a
     * turn once started always finishes.
     */
    public static void update(WalkerCoreBlockEntity be, ServerSubLevel sub, List<LegRuntime> legs, long time) {
        Level level = be.getLevel();
        if (level == null) return;
        boolean climber = canClimb(legs);
        be.climbing = climber && !be.suctionOff;
        // The spikes are out while the suction grips; now and then re-applied for reloaded feet.
        if (climber && (be.spikesArmed != be.climbing || time % 20 == 0)) {
            WalkerFlight.setFeet(level, legs, SpikedFootBlock.ARMED, be.climbing);
        }
        be.spikesArmed = be.climbing;
        // Any planted foot resets the count; with LET_GO at 20 the walker gives up the surface on
        // the 21st tick in a row with no foot down.
        be.unheldTicks = be.stanceCount > 0 ? 0 : be.unheldTicks + 1;
        if (!be.climbing || be.flying || be.unheldTicks > LET_GO) {
            // World up becomes the target only when neither the frame nor a pending target is
            // already upright, so a turn back to the floor is not restarted every tick.
            if (!isUp(be.surfaceUp) && (be.targetUp == null || !isUp(be.targetUp))) {
                be.targetUp = new Vector3d(0, 1, 0);
            }
        } else if (time >= be.nextSurfaceCheck) {
            be.nextSurfaceCheck = time + CHECK_EVERY;
            Vector3d next = nextSurface(be, sub, legs, level);
            if (next != null) be.targetUp = next;
        }
        turn(be);
    }

    /**
     * The up of the surface the walker should take next, or null to stay: a wall it walks into,
     * or, on a wall, the face beyond an edge it walks over.
     */
    @Nullable
    private static Vector3d nextSurface(WalkerCoreBlockEntity be, ServerSubLevel sub, List<LegRuntime> legs, Level level) {
        Vector3d up = new Vector3d(be.surfaceUp);
        // The travel the gait asks for, out of planning space into the world, along the surface.
        Vector3d v = be.toSurface.transformInverse(new Vector3d(be.targetVelocity));
        v.sub(new Vector3d(up).mul(v.dot(up)));
        // Below 0.05 there is no direction worth probing, and normalising a near-zero vector would
        // be meaningless.
        if (v.length() < 0.05) return null;
        v.normalize();
        Vec3 travel = new Vec3(v.x, v.y, v.z), upV = new Vec3(up.x, up.y, up.z);
        Pose3dc pose = sub.logicalPose();
        double scale = WalkerFrame.scaleOf(pose);
        Vec3 centre = pose.transformPosition(Vec3.atCenterOf(be.getBlockPos()));
        double front = front(sub, pose, centre, travel);
        double reach = 0, stand = Double.MAX_VALUE;
        boolean blocked = false;
        // The longest reach sets how far ahead to look, the lowest stand height sets how deep the
        // edge probes go, and any blocked leg lets a wall be taken anywhere along the ray.
        for (LegRuntime l : legs) {
            reach = Math.max(reach, l.built.chain.reach() * scale);
            stand = Math.min(stand, l.gait().standHeight() * scale);
            blocked |= l.blockedTicks > 0;
        }

        // A wall ahead, facing the walker, close or holding the legs up.
        TerrainProbe.Ground wall = ray(level, sub, centre, travel, front + reach);
        // The wall must tilt more than 60° from the current up and face back along the travel
        // within 60°. Example: travel (1,0,0) into a face with normal (-1,0,0) gives 0 and -1;
        // with reach 4 and front 1.5, a hit 3 from the centre is 1.5 past the front, under 0.5 ×
        // 4, so it is taken.
        if (wall != null && wall.normal().dot(upV) < STEEP && wall.normal().dot(travel) < -STEEP
                && (blocked || wall.point().distanceTo(centre) - front < 0.5 * reach)) {
            return new Vector3d(wall.normal().x, wall.normal().y, wall.normal().z);
        }
        if (isUp(up)) return null;   // a floor never takes the wall below its edge

        // On a wall: no ground under the front any more means an edge; take the face beyond it.
        Vec3 past = centre.add(travel.scale(front + 1.0));
        // Casts down the surface from one block past the front; any hit within twice the stand
        // height plus two means there is still ground, so there is no edge.
        if (ray(level, sub, past, upV.scale(-1), 2.0 * stand + 2.0) != null) return null;
        // Steps one more block along the travel and stand + 1 below the surface, then casts back
        // against the travel to find the face round the edge.
        Vec3 beyond = past.add(travel).subtract(upV.scale(stand + 1.0));
        TerrainProbe.Ground top = ray(level, sub, beyond, travel.scale(-1), front + reach + 1.0);
        if (top != null && top.normal().dot(upV) < STEEP) {
            return new Vector3d(top.normal().x, top.normal().y, top.normal().z);
        }
        return null;
    }

    /** Turns the surface frame a step towards {@code targetUp}, carrying the walker's points along. */
    private static void turn(WalkerCoreBlockEntity be) {
        if (be.targetUp == null) return;
        Vector3d goal = new Vector3d(be.targetUp);
        // A zero target has no direction, so it is dropped rather than normalised.
        if (goal.lengthSquared() < 1.0e-9) { be.targetUp = null; return; }
        goal.normalize();
        Quaterniond before = new Quaterniond(be.toSurface);
        double angle = be.surfaceUp.angle(goal);
        // Within one 4° step the frame snaps onto the goal and the target is cleared; a 90° turn
        // takes 22 steps and then a snap, 23 ticks in all.
        if (angle <= TURN_STEP) {
            be.surfaceUp.set(goal);
            be.targetUp = null;
        } else {
            // up × goal is the axis that turns up towards goal by the right-hand rule; it vanishes
            // when the two are parallel.
            Vector3d axis = new Vector3d(be.surfaceUp).cross(goal);
            // Straight opposite ups have no axis of their own: any sideways one will do.
            if (axis.lengthSquared() < 1.0e-12) axis = new Vector3d(be.surfaceUp).cross(1, 0, 0);
            // The x axis fails only when up lies along x, so the z axis is used then.
            if (axis.lengthSquared() < 1.0e-12) axis = new Vector3d(be.surfaceUp).cross(0, 0, 1);
            // normalize() changes axis in place and returns it, so the y and z read after it are
            // already normalised.
            be.surfaceUp.rotateAxis(TURN_STEP, axis.normalize().x, axis.y, axis.z).normalize();
        }
        be.toSurface.set(WalkerFrame.toSurface(be.surfaceUp));
        // new × old⁻¹ is the rotation from the old turn to the new one; conjugate inverts a unit
        // quaternion, and it changes the copy held in before.
        rebase(be, new Quaterniond(be.toSurface).mul(before.conjugate()));
    }

    /** Carries every planning-space point of the walker through the frame's change of turn. */
    private static void rebase(WalkerCoreBlockEntity be, Quaterniondc change) {
        // Runs over all of the core's legs, not just the list update was given, so no stored point
        // is left in the old frame.
        for (LegRuntime l : be.legs) {
            l.anchor = turned(change, l.anchor);
            l.swingFrom = turned(change, l.swingFrom);
            l.swingTo = turned(change, l.swingTo);
            l.actualFoot = turned(change, l.actualFoot);
            l.takeoff = turned(change, l.takeoff);
            l.lastFoothold = turned(change, l.lastFoothold);
        }
        be.supportPoint = turned(change, be.supportPoint);
    }

    @Nullable
    private static Vec3 turned(Quaterniondc change, @Nullable Vec3 p) {
        if (p == null) return null;
        Vector3d v = change.transform(new Vector3d(p.x, p.y, p.z));
        return new Vec3(v.x, v.y, v.z);
    }

    /** How far the hull's blocks reach ahead of the centre along {@code dir}. */
    private static double front(ServerSubLevel sub, Pose3dc pose, Vec3 centre, Vec3 dir) {
        BoundingBox3ic b = sub.getPlot().getBoundingBox();
        double most = 0;
        // The three low bits of i pick min or max on each axis, giving the box's eight corners;
        // the max side adds 1 because a block spans from its coordinate to one past it.
        for (int i = 0; i < 8; i++) {
            Vec3 corner = pose.transformPosition(new Vec3((i & 1) == 0 ? b.minX() : b.maxX() + 1,
                    (i & 2) == 0 ? b.minY() : b.maxY() + 1, (i & 4) == 0 ? b.minZ() : b.maxZ() + 1));
            most = Math.max(most, corner.subtract(centre).dot(dir));
        }
        return most;
    }

    /**
     * The first surface along a world ray, in the world: a ground probe cast in a frame whose
     * down is the ray.
     */
    @Nullable
    private static TerrainProbe.Ground ray(Level level, ServerSubLevel sub, Vec3 from, Vec3 dir, double length) {
        // A frame whose up points against the ray, so the probe's down runs along it; the hit
        // point and normal are turned back into world terms.
        Quaterniondc frame = WalkerFrame.toSurface(new Vector3d(-dir.x, -dir.y, -dir.z).normalize());
        TerrainProbe.Ground[] hit = new TerrainProbe.Ground[1];
        WalkerFrame.with(frame, 1.0, () -> {
            TerrainProbe.Ground g = TerrainProbe.down(level, WalkerFrame.intoFrame(frame, 1.0, from), length, sub);
            if (g != null) hit[0] = new TerrainProbe.Ground(WalkerFrame.toWorld(g.point()),
                    WalkerFrame.toWorldDirection(g.normal()), g.state(), g.friction());
        });
        return hit[0];
    }

    private static boolean isUp(Vector3d v) {
        // For a unit vector, a y this close to 1 means the world's up.
        return v.y > 1.0 - 1.0e-9;
    }
}
