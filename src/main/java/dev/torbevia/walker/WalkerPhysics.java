package dev.torbevia.walker;

import dev.torbevia.TorbeVia;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3dc;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

/** Drives a Walker's hull with impulses toward its control targets. No joints, no constraints:
 *  just impulses on the hull, with targets set by the foot contacts and the movement input. */
public final class WalkerPhysics {

    // ---- tuning ----
    private static final double LINEAR_GAIN = 0.25;             // fraction of the velocity error closed per substep
    private static final double ANGULAR_GAIN = 0.25;
    private static final double HEIGHT_GAIN = 4.0;              // m/s of upward speed demanded per metre below target height
    private static final double ROTATION_GAIN = 4.0;            // 1/s - yaw error to turn-rate gain
    private static final double TILT_GAIN = 2.5;                // 1/s - roll/pitch error to righting-rate gain
    private static final double MAX_RIGHTING = 0.9;             // cap on the righting rate demand
    /** Rotation error under which a hull without centre-of-mass support and without self-balance
     *  gets only a weak tilt correction. */
    private static final double MAX_FREE_TILT = Math.toRadians(20);
    private static final double AIR_TURN = 1.6;                 // rad/s yaw rate under keyed air steering
    public static final double FALL_GRAVITY = 2.8;            // x the world's own pull while falling
    static final double WEIGHT_SAG = 0.15;
    public static final int FALL_AFTER = 3;

    /**
     * Read once when the class loads, from the let_it_walk.debug system property.
     */
    public static boolean DEBUG = Boolean.getBoolean("let_it_walk.debug");

    private WalkerPhysics() {}

    /**
     * The pull used while falling: {@link #FALL_GRAVITY} x the magnitude of the world's gravity.
     */
    public static double fallGravity(Level level) {
        return DimensionPhysicsData.getGravity(level).length() * FALL_GRAVITY;
    }

    /** Tilt from which {@link #holdTilt} starts bracing the hull. */
    private static final double BRACE_TILT = Math.toRadians(55);

    /** Braces a hull tilted past {@link #BRACE_TILT}: damps the spin still carrying it further
     *  over, and past {@link #MAX_AIR_TILT} also pushes it back toward upright. Acts about the
     *  tilt axis alone, so the heading is left untouched. */
    private static void holdTilt(WalkerCoreBlockEntity be, ServerSubLevel sub, RigidBodyHandle handle, MassData mass) {
        Quaterniondc q = sub.logicalPose().orientation();
        Vector3d hullUp = q.transform(new Vector3d(0, 1, 0));
        double tilt = hullUp.angle(be.surfaceUp);
        if (tilt < BRACE_TILT) return;
        Vector3d axis = hullUp.cross(be.surfaceUp, new Vector3d());
        // Parallel or opposite up vectors give no usable axis, so nothing is applied.
        if (axis.lengthSquared() < 1e-12) return;
        axis.normalize();
        Vector3d w = handle.getAngularVelocity(new Vector3d());
        // axis turns hullUp toward surfaceUp, so spin along -axis carries the hull further over.
        // Positive tipping means it is still falling.
        double tipping = -w.dot(axis);
        // Ramps from nothing at BRACE_TILT to full strength at MAX_AIR_TILT.
        double brace = Math.min(1.0, (tilt - BRACE_TILT) / (MAX_AIR_TILT - BRACE_TILT));
        Vector3d dw = new Vector3d();
        if (tipping > 0) dw.add(new Vector3d(axis).mul(tipping * brace));
        // Righting demand of 4 rad/s per radian past MAX_AIR_TILT; at 80 degrees that is about 0.7
        // rad/s.
        if (tilt > MAX_AIR_TILT) dw.add(new Vector3d(axis).mul((tilt - MAX_AIR_TILT) * 4.0));
        Vector3d angular = q.transformInverse(dw, new Vector3d());
        // Half the inertia-scaled change is applied per call.
        mass.getInertiaTensor().transform(angular).mul(0.5);
        handle.applyLinearAndAngularImpulse(new Vector3d(), angular, true);
    }

    /** Tilt past which {@link #holdTilt} pushes the hull back toward upright. */
    private static final double MAX_AIR_TILT = Math.toRadians(70);

    /** Whether the player is leaning or mouse-turning. */
    private static boolean airSteering(WalkerCoreBlockEntity be) {
        return be.leanRollTarget != 0 || be.leanPitchTarget != 0 || be.mouseTurnTicks > 0;
    }

    /**
     * Airborne attitude control: holds the lean and servoes the heading on {@code airYaw}, which
     * is turned by the strafe keys or the mouse turn rate and never leads the hull's actual
     * heading by more than 0.3 rad.
     */
    private static void airSteer(WalkerCoreBlockEntity be, ServerSubLevel sub, RigidBodyHandle handle, MassData mass, double dt) {
        Quaterniondc q = sub.logicalPose().orientation();
        Quaterniondc frame = be.toSurface;
        Direction facing = be.facing();
        Vec3i fwd = facing.getNormal();
        Vec3i right = facing.getClockWise().getNormal();
        // The hull's current heading in the surface frame, relative to the facing direction.
        Quaterniond local = new Quaterniond(frame).mul(q);
        Vector3d ahead = local.transform(new Vector3d(fwd.getX(), fwd.getY(), fwd.getZ()));
        // atan2(-z, x) matches rotationY, which turns +x toward -z. Subtracting the facing's own
        // angle makes the yaw zero when the hull points along its facing.
        double yaw = Math.atan2(-ahead.z, ahead.x) - Math.atan2(-fwd.getZ(), fwd.getX());
        // NaN marks no target held, so the first steering substep starts from the actual heading
        // rather than jumping.
        if (Double.isNaN(be.airYaw)) be.airYaw = yaw;
        // Input bits 4 and 8 turn the ship unless bit 0x40000 is set; otherwise the mouse turn rate applies.
        int keys = be.input;
        double side = (((keys & WalkerBrain.KEY_LEFT) != 0) ? 1 : 0) - (((keys & WalkerBrain.KEY_RIGHT) != 0) ? 1 : 0);
        double rate = side != 0 && (keys & WalkerBrain.KEY_CRAB) == 0 ? side * AIR_TURN : be.mouseTurnRate;
        be.airYaw += rate * dt;
        // Keep the yaw target within 0.3 rad of the actual heading.
        double lag = Math.atan2(Math.sin(be.airYaw - yaw), Math.cos(be.airYaw - yaw));
        // With a heading of 1.0 rad and a target of 1.5, the target is pulled back to 1.3.
        if (Math.abs(lag) > 0.3) be.airYaw = yaw + Math.copySign(0.3, lag);
        Quaterniond lean = new Quaterniond().rotationAxis(be.leanRoll, fwd.getX(), fwd.getY(), fwd.getZ())
                .mul(new Quaterniond().rotationAxis(be.leanPitch, right.getX(), right.getY(), right.getZ()));
        Quaterniond goal = new Quaterniond(frame).conjugate().mul(new Quaterniond().rotationY(be.airYaw)).mul(lean);
        Quaterniond err = goal.mul(q.conjugate(new Quaterniond()));
        // q and -q are the same rotation; flipping to w >= 0 keeps the error on the short way
        // round, at most pi rather than up to 2pi.
        if (err.w < 0) err.set(-err.x, -err.y, -err.z, -err.w);
        double sinHalf = Math.sqrt(err.x * err.x + err.y * err.y + err.z * err.z);
        // Rotation vector of the error: angle 2*atan2(|xyz|, w) along the unit axis xyz/|xyz|. The
        // 1e-9 guard avoids dividing by zero when there is no error.
        Vector3d rotErr = sinHalf > 1.0e-9
                ? new Vector3d(err.x, err.y, err.z).mul(2.0 * Math.atan2(sinHalf, err.w) / sinHalf)
                : new Vector3d();
        Vector3d w = handle.getAngularVelocity(new Vector3d());
        Vector3d dw = rotErr.mul(ROTATION_GAIN)
                .add(frame.transformInverse(new Vector3d(0, rate, 0)))
                .sub(w);
        Vector3d angular = q.transformInverse(dw, new Vector3d());
        // Rotated into the hull frame before the inertia tensor is applied, then a quarter of it
        // is used per substep.
        mass.getInertiaTensor().transform(angular).mul(0.25);
        handle.applyLinearAndAngularImpulse(new Vector3d(), angular, true);
        // Carry the heading over to ground steering.
        be.desiredYaw = be.airYaw;
    }

    /** @param dt substep length (seconds) */
    public static void substep(WalkerCoreBlockEntity be, ServerSubLevel sub, RigidBodyHandle handle, double dt) {
        // A frozen parked walker gets no force and no torque at all.
        if (be.parkFrozen && be.parked) return;
        // Dash momentum: added once, straight onto the hull, and nothing else runs this substep.
        if (be.dashVelocity != null) {
            // Added as velocity, not impulse, so the result does not depend on the hull's mass.
            handle.addLinearAndAngularVelocity(be.dashVelocity, new Vector3d());
            be.dashVelocity = null;
            return;
        }
        // A jump sets the vertical velocity (and the horizontal push, if any) in one go.
        if (be.jumpVelocity > 0) {
            Vector3d vNow = handle.getLinearVelocity(new Vector3d());
            // This sets the vertical speed rather than adding to it. Falling at -2 with a jump of
            // 5 gives dv = 7.
            Vector3d dv = new Vector3d(0, be.jumpVelocity - vNow.y, 0);
            // The horizontal velocity is replaced by jumpPush in the same way. y stays as set
            // above.
            if (be.jumpPush != null) dv.add(be.jumpPush.x - vNow.x, 0, be.jumpPush.z - vNow.z);
            handle.addLinearAndAngularVelocity(dv, new Vector3d());
            be.jumpVelocity = 0;
            be.jumpPush = null;
            return;
        }
        // Pull the hull toward over-reached grips first.
        holdOn(be, sub, handle);
        int legs = be.walking().size();
        // holdOn still runs for a walker with no walking legs; only the drive below is skipped.
        if (legs == 0) return;
        MassData mass = sub.getMassTracker();
        if (mass == null || mass.isInvalid()) return;
        Level level = be.getLevel();
        if (level == null) return;
        // No foot contact: steer in the air if the player is steering, otherwise brace against
        // tipping, and pull harder once unsupported long enough.
        if (be.stanceCount == 0) {
            if (!be.flying && airSteering(be)) {
                airSteer(be, sub, handle, mass, dt);
            } else {
                // Cleared so the next airborne steering reseeds from the actual heading.
                be.airYaw = Double.NaN;
                if (!be.flying && be.targetUp == null) holdTilt(be, sub, handle, mass);
            }
            if (!be.flying && be.upright() && be.unsupportedTicks >= FALL_AFTER)
                handle.addLinearAndAngularVelocity(new Vector3d(DimensionPhysicsData.getGravity(level)).mul((FALL_GRAVITY - 1.0) * dt), new Vector3d());
            return;
        }
        double m = mass.getMass();
        Matrix3dc inertia = mass.getInertiaTensor();
        Quaterniondc q = sub.logicalPose().orientation();
        Quaterniondc up = be.toSurface;
        // Solve in plot metres: velocity and gravity are divided by the frame scale, and the
        // impulse is scaled back up before it is applied. No-op at unit scale.
        double scale = WalkerFrame.scaleOf(sub.logicalPose());
        Vector3d v = up.transform(handle.getLinearVelocity(new Vector3d())).div(scale);
        Vector3d w = handle.getAngularVelocity(new Vector3d());
        Vector3d g = up.transform(new Vector3d(DimensionPhysicsData.getGravity(level))).div(scale);
        double push = be.supportScale;
        // Full support needs half the walking legs planted, rounded up. With 4 legs, 1 planted
        // gives 0.5 and 2 or more give 1.0. With 1 leg the max(1.0, ...) keeps the divisor at 1.
        double support = Math.min(1.0, be.stanceCount / Math.max(1.0, Math.ceil(legs / 2.0))) * push;

        // Velocity drive: the target horizontal velocity, and a vertical speed from the height
        // error plus the terrain's slope rate along the target velocity.
        double slopeVy = -(be.terrainNormal.x * be.targetVelocity.x + be.terrainNormal.z * be.targetVelocity.z)
                / Math.max(0.3, be.terrainNormal.y);
        // The slope rate is capped by groundFallRate.
        double vyWanted = Math.max(-HEIGHT_GAIN * 1.5, Math.min(HEIGHT_GAIN, HEIGHT_GAIN * be.heightError + Math.min(slopeVy, be.groundFallRate)));
        Vector3d impulse = new Vector3d(
                be.targetVelocity.x - v.x,
                vyWanted - v.y,
                be.targetVelocity.z - v.z).mul(m * LINEAR_GAIN * support);
        // While a dash carries, the horizontal drive mostly lets go.
        if (be.dashCarry > 0) { impulse.x *= 0.1; impulse.z *= 0.1; }
        // Cancel gravity in proportion to the support.
        impulse.add(-g.x * m * dt * support, -g.y * m * dt * support, -g.z * m * dt * support);
        // Tipping over on partial support: the unsupported share falls with the extra fall pull.
        if (be.tippingOver && !be.flying && be.upright() && be.supportScale < 1.0) {
            // Only the unsupported share falls harder: supportScale 0.6 adds 0.4 * 1.8 times the
            // weight impulse.
            double extra = (FALL_GRAVITY - 1.0) * m * dt * (1.0 - be.supportScale);
            impulse.add(g.x * extra, g.y * extra, g.z * extra);
        }
        // Upright on the ground and out of water, the drive never pushes the hull down.
        boolean underWater = level.getFluidState(BlockPos.containing(sub.logicalPose().position().x(), sub.logicalPose().position().y(), sub.logicalPose().position().z())).is(FluidTags.WATER);
        if (impulse.y < 0 && !be.flying && be.upright() && !underWater) impulse.y = 0;
        // Friction cone: the horizontal impulse is capped at friction times the normal impulse.
        double normal = Math.max(impulse.y, -g.y * m * dt * support);
        double horizontal = Math.hypot(impulse.x, impulse.z);
        double limit = be.friction * Math.max(0.0, normal);
        if (!be.flying && be.upright() && horizontal > limit && horizontal > 1.0e-9) {
            // Scaling x and z by the same k keeps the direction and trims the length to the limit.
            double k = limit / horizontal;
            impulse.x *= k;
            impulse.z *= k;
        }

        // Attitude goal: up along the terrain normal, the desired yaw plus motion yaw, and the lean on top.
        Direction facing = be.facing();
        Vec3i fwd = facing.getNormal();
        Vec3i right = facing.getClockWise().getNormal();
        Quaterniond lean = new Quaterniond().rotationAxis(be.leanRoll + be.motionRoll + be.flightRoll, fwd.getX(), fwd.getY(), fwd.getZ())
                .mul(new Quaterniond().rotationAxis(be.leanPitch + be.motionPitch + be.flightPitch, right.getX(), right.getY(), right.getZ()));
        Quaterniond goal = new Quaterniond(up).conjugate()
                .mul(new Quaterniond().rotationTo(0, 1, 0, be.terrainNormal.x, be.terrainNormal.y, be.terrainNormal.z))
                .mul(new Quaterniond().rotationY(be.desiredYaw + be.motionYaw))
                .mul(lean);
        Quaterniond err = goal.mul(q.conjugate(new Quaterniond()));
        if (err.w < 0) err.set(-err.x, -err.y, -err.z, -err.w);
        double sinHalf = Math.sqrt(err.x * err.x + err.y * err.y + err.z * err.z);
        Vector3d rotErr = sinHalf > 1.0e-9
                ? new Vector3d(err.x, err.y, err.z).mul(2.0 * Math.atan2(sinHalf, err.w) / sinHalf)
                : new Vector3d();
        // Split the error into its yaw part (about the surface up axis) and the rest (tilt). The
        // yaw part follows the turn rate; the tilt part is scaled and capped.
        Vector3d upAxis = up.transformInverse(new Vector3d(0, 1, 0));
        // upAxis is the surface up in world terms; projecting onto it isolates the heading part of
        // the error.
        Vector3d yawErr = new Vector3d(upAxis).mul(rotErr.dot(upAxis));
        Vector3d tiltErr = new Vector3d(rotErr).sub(yawErr).mul(TILT_GAIN);
        // Caps the righting demand at 0.9 rad/s however large the tilt.
        if (tiltErr.length() > MAX_RIGHTING) tiltErr.normalize(MAX_RIGHTING);
        Vector3d dw = yawErr.mul(ROTATION_GAIN)
                .add(tiltErr)
                .add(up.transformInverse(new Vector3d(0, be.yawRate, 0)))
                .sub(w);
        // Without centre-of-mass support and self-balance, small tilts are barely corrected.
        double tilt = Math.acos(Math.max(-1.0, Math.min(1.0, q.transform(new Vector3d(0, 1, 0)).dot(be.surfaceUp))));
        if (!be.comSupported && !be.selfBalancing() && rotErr.length() < MAX_FREE_TILT && tilt < WalkerBrain.MAX_TILT) {
            // Keeps 12% of the world x and z correction. The yaw component is untouched.
            dw.x *= 0.12; dw.z *= 0.12;
        }
        // Losing footing below the brace tilt: no tilt correction; the hull pivots about the
        // support point instead (below).
        boolean losingFooting = be.supportScale < 1.0 && be.supportPoint != null && tilt < BRACE_TILT;
        if (losingFooting) {
            dw.x = 0; dw.z = 0;
        }
        Vector3d angular = q.transformInverse(dw, new Vector3d());
        // Scaled by support, so a hull on half its stance gets half the angular drive.
        inertia.transform(angular).mul(ANGULAR_GAIN * support);
        // The lifted weight acting at the support point turns the hull about it.
        if (losingFooting) {
            // The centre is taken into plot metres to match supportPoint. The lever arm is
            // horizontal and scaled back to world metres.
            Vector3d c = up.transform(new Vector3d(sub.logicalPose().position())).div(scale);
            Vector3d r = new Vector3d(be.supportPoint.x - c.x(),
                    0,
                    be.supportPoint.z - c.z()).mul(scale);
            // Torque r x lift: the upward impulse acting at the support point offset turns the
            // hull about it.
            angular.add(q.transformInverse(up.transformInverse(r.cross(new Vector3d(0, Math.max(0, impulse.y) * scale, 0), new Vector3d())), new Vector3d()));
        }
        if (DEBUG && level.getGameTime() % 10 == 0) {
            TorbeVia.LOGGER.info("[walker] m={} v=({}, {}, {}) hErr={} stance={} impulse=({}, {}, {}) g={} dt={} pos={}",
                    String.format("%.1f", m),
                    String.format("%.2f", v.x), String.format("%.2f", v.y), String.format("%.2f", v.z),
                    String.format("%.2f", be.heightError), be.stanceCount,
                    String.format("%.2f", impulse.x), String.format("%.2f", impulse.y), String.format("%.2f", impulse.z),
                    g, dt, String.format("%.3f %.3f %.3f", sub.logicalPose().position().x(), sub.logicalPose().position().y(), sub.logicalPose().position().z()));
        }
        if (DEBUG && be.yawRate != 0.0 && level.getGameTime() % 5 == 0) {
            TorbeVia.LOGGER.info("[walker-turn] w=({}, {}, {}) rotErr=({}, {}, {}) desiredYaw={} angImp=({}, {}, {}) I={}",
                    String.format("%.3f", w.x), String.format("%.3f", w.y), String.format("%.3f", w.z),
                    String.format("%.3f", rotErr.x), String.format("%.3f", rotErr.y), String.format("%.3f", rotErr.z),
                    String.format("%.3f", be.desiredYaw),
                    String.format("%.2f", angular.x), String.format("%.2f", angular.y), String.format("%.2f", angular.z), inertia);
        }
        // A non-finite command must never reach the body: warn (at most every 100 ticks) and
        // drop this substep.
        if (!BuiltLegDriver.finite(impulse) || !BuiltLegDriver.finite(angular)) {
            if (level.getGameTime() % 100 == 0)
                TorbeVia.LOGGER.warn("Walker at {}: hull impulse {} / {} is not a number - skipped (height error {}, target velocity {}, stance {})",
                        be.getBlockPos(), impulse, angular, be.heightError, be.targetVelocity, be.stanceCount);
            return;
        }
        // Back to world metres only after the finite check, and only the linear part: angular was
        // never divided by scale.
        impulse.mul(scale);
        // Weight sag: a share of the lift acting at the support shift tilts the hull toward it.
        if (be.upright() && !be.flying && impulse.y > 0 && be.supportShift.lengthSqr() > 1.0e-8) {
            Vector3d r = new Vector3d(be.supportShift.x, 0, be.supportShift.z).mul(scale);
            Vector3d lift = q.transform(up.transformInverse(new Vector3d(impulse), new Vector3d()), new Vector3d());
            // 15% of the lift in the hull's frame, acting at the support shift.
            Vector3d sag = r.cross(new Vector3d(0, lift.y * 0.15, 0), new Vector3d());
            angular.add(q.transformInverse(sag, new Vector3d()));
        }
        // Surface frame to world, then world into the hull frame, matching the frame of the
        // angular impulse.
        handle.applyLinearAndAngularImpulse(q.transformInverse(up.transformInverse(impulse, new Vector3d()), new Vector3d()), angular, true);
    }

    /**
     * Pulls the hull toward every grip held farther from its hip than the leg's chain can
     * reach, or whose leg reports grip strain.
     */
    private static void holdOn(WalkerCoreBlockEntity be, ServerSubLevel sub, RigidBodyHandle handle) {
        BlockPos core = be.getBlockPos();
        for (LegRuntime leg : be.legs) {
            WalkerCargo.Grip hold = leg.grip;
            // Skips grips whose segment index lies past the built offsets.
            if (hold == null || hold.segment() >= leg.built.segmentOffsets.length) continue;
            Vec3 off = leg.built.segmentOffsets[hold.segment()];
            // The chain's reach to the gripped point, slightly shortened and scaled with the frame.
            double reach = 0.97 * WalkerFrame.scaleOf(sub.logicalPose())
                    * leg.built.chain.reachTo(hold.segment(), new double[]{hold.plot().x + off.x, hold.plot().y + off.y, hold.plot().z + off.z});
            Vec3 hip = sub.logicalPose().transformPosition(leg.hipLocal(core));
            // Over-reach, or the leg's grip strain beyond its slack, whichever is larger.
            double over = Math.max(hip.distanceTo(hold.world()) - reach, leg.gripStrain - 0.05);
            if (over <= 0) continue;
            Vec3 toHeld = hold.world().subtract(hip);
            double d = toHeld.length();
            if (d < 1.0e-6) continue;
            Vector3d n = new Vector3d(toHeld.x / d, toHeld.y / d, toHeld.z / d);
            Vector3d v = handle.getLinearVelocity(new Vector3d());
            // 3 m/s per metre over, capped at 4. Half a metre over asks for 1.5 m/s.
            double wanted = Math.min(HEIGHT_GAIN, 3.0 * over);
            double along = v.dot(n);
            // Only tops up the speed toward the grip. A hull already moving that way faster is
            // never slowed.
            if (along < wanted) handle.addLinearAndAngularVelocity(new Vector3d(n).mul(wanted - along), new Vector3d());
        }
    }
}
