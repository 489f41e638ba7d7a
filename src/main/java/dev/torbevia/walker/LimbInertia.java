package dev.torbevia.walker;

import dev.torbevia.WalkersConfig;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Arrays;

import net.minecraft.world.level.Level;

import org.joml.Quaterniondc;
import org.joml.Vector3d;

/**
 * Secondary motion for the limbs: each joint carries a damped spring offset driven by
 * the hull's acceleration and spin, stiff while the leg is held and loose while it
 * hangs free.
 */
public final class LimbInertia {
    /** Spring frequency and damping at full freedom (hanging) and at none (held). */
    private static final double HANG_FREQUENCY = 0.7;
    private static final double HANG_DAMPING = 0.22;
    private static final double HELD_FREQUENCY = 3;
    private static final double HELD_DAMPING = 1;

    /** Seconds for freedom to ease fully in and fully out. */
    private static final double FREE_ON = 0.30;
    private static final double FREE_OFF = 0.25;

    /** Reach the spring stiffness is referenced to: longer limbs swing slower. */
    private static final double SIZE_REFERENCE = 4;
    /** Largest spring offset per joint, in radians. */
    private static final double MAX_GIVE = 0.9;
    /** Hull accel is a numeric derivative, so it gets a ceiling. */
    private static final double MAX_ACCEL = 40;
    private static final double MAX_TURN_ACCEL = 20;
    private LimbInertia() {
    }

    public static void step(WalkerCoreBlockEntity be, ServerSubLevel body, double dt) {
        if (be.parkFrozen) return;
        if (!WalkersConfig.limbInertia()) {
            // Disabled: clear any offset the springs still carry.
            for (LegRuntime leg : be.legs) {
                // Springs that are switched off leave no bent pose behind.
                if (leg.built.wobble != null) Arrays.fill(leg.built.wobble, 0);
                if (leg.built.wobbleRate != null) Arrays.fill(leg.built.wobbleRate, 0);
            }
            return;
        }

        Level level = be.getLevel();
        RigidBodyHandle handle = RigidBodyHandle.of(body);
        // An early return here skips storing this step's velocities, so the next step differences
        // against older ones.
        if (level == null || handle == null || !handle.isValid() || dt <= 0) return;
        Vector3d v = handle.getLinearVelocity(new Vector3d());
        Vector3d w = handle.getAngularVelocity(new Vector3d());

        // With no previous sample, the first step sees zero acceleration rather than a spike.
        Vector3d a = be.hullVelocity == null ? new Vector3d() : new Vector3d(v).sub(be.hullVelocity).div(dt);
        Vector3d alpha = be.hullSpin == null ? new Vector3d() : new Vector3d(w).sub(be.hullSpin).div(dt);
        be.hullVelocity = v;
        be.hullSpin = w;
        if (a.length() > MAX_ACCEL) a.normalize(MAX_ACCEL);
        if (alpha.length() > MAX_TURN_ACCEL) alpha.normalize(MAX_TURN_ACCEL);
        // Halfway lerp: a simple low-pass filter on the clamped derivative.
        be.hullAccel.lerp(a, 0.5);
        be.hullTurnAccel.lerp(alpha, 0.5);
        // A non-finite filtered estimate restarts from zero.
        if (!Double.isFinite(be.hullAccel.lengthSquared()) || !Double.isFinite(be.hullTurnAccel.lengthSquared())) {
            be.hullAccel.zero();
            be.hullTurnAccel.zero();
        }

        Quaterniondc q = body.logicalPose().orientation();
        Vector3d g = new Vector3d(DimensionPhysicsData.getGravity(level));
        double gravity = g.length();
        // Effective gravity minus hull acceleration, in the body frame.
        Vector3d pull = q.transformInverse(new Vector3d(g).sub(be.hullAccel), new Vector3d());
        Vector3d spin = q.transformInverse(new Vector3d(w), new Vector3d());
        Vector3d turnAccel = q.transformInverse(new Vector3d(be.hullTurnAccel), new Vector3d());
        // Plain downward gravity: the load the held pose is already balanced against.
        Vector3d held = new Vector3d(0, -gravity, 0);
        // Spin pivot made relative to the core block, in the same frame as the chain points.
        Vector3d pivot = new Vector3d(body.logicalPose().rotationPoint())
            .sub(be.getBlockPos().getX(), be.getBlockPos().getY(), be.getBlockPos().getZ());

        for (LegRuntime leg : be.legs) {
            BuiltLeg built = leg.built;
            int n = built.angles.length;
            // A changed joint count replaces both arrays, dropping any carried offset.
            if (built.wobble == null || built.wobble.length != n) {
                built.wobble = new double[n];
                built.wobbleRate = new double[n];
            }
            double[] give = built.wobble, rate = built.wobbleRate;

            // Arms, and legs left hanging in stance while nothing stands, swing free
            // unless gripping or placed by hand.
            boolean free = (leg.arm
                || leg.state == LegRuntime.State.STANCE && be.stanceCount == 0
                    && !leg.grounded && v.y > -1.5)
                && leg.grip == null && leg.manualFoot == null;
            // Freedom moves toward its target by at most dt/FREE_ON up or dt/FREE_OFF down. At dt
            // 0.05 that is 0.167 up and 0.2 down per step.
            built.freedom += Math.max(-dt / FREE_OFF, Math.min(dt / FREE_ON, (free ? 1 : 0) - built.freedom));
            double f = built.freedom;
            double most = 0;
            for (double x : give) most = Math.max(most, Math.abs(x));
            // A fully held leg whose offsets have died away is zeroed and skipped.
            if (f <= 0 && most < 1.0e-4) {
                Arrays.fill(give, 0);
                Arrays.fill(rate, 0);
                continue;
            }

            // Example: reach 4 gives 1, and reach 16 gives 2, which is clamped to 1.8.
            double size = Math.max(0.6, Math.min(1.8, Math.sqrt(built.chain.reach() / SIZE_REFERENCE)));
            // Frequency blends from 3 Hz held to 0.7/size Hz hanging; a hanging reach-16 limb
            // springs at about 0.39 Hz.
            double omega = 2 * Math.PI * (HELD_FREQUENCY + (HANG_FREQUENCY / size - HELD_FREQUENCY) * f);
            double zeta = HELD_DAMPING + (HANG_DAMPING - HELD_DAMPING) * f;
            double[] shown = new double[n];
            for (int i = 0; i < n; i++) shown[i] = built.angles[i] + give[i];
            double[][] axes = new double[n][];
            double[][] axesHeld = new double[n][];
            double[][] pts = built.chain.forward(shown, axes);
            double[][] ptsHeld = built.chain.forward(built.angles, axesHeld);

            for (int i = 0; i < n; i++) {
                double[] t = torque(pts, axes, i, pull, spin, turnAccel, pivot);
                double[] h = torque(ptsHeld, axesHeld, i, held, null, null, pivot);
                // Drive the spring by the torque beyond what the held pose already balances.
                double accel = f * (t[0] - h[0]) / t[1];
                // The rate is updated first and the new rate moves the offset.
                rate[i] += (-omega * omega * give[i] - 2 * zeta * omega * rate[i] + accel) * dt;
                give[i] += rate[i] * dt;
                if (!Double.isFinite(give[i]) || !Double.isFinite(rate[i])) {
                    give[i] = 0;
                    rate[i] = 0;
                }
                if (Math.abs(give[i]) > MAX_GIVE) {
                    give[i] = Math.copySign(MAX_GIVE, give[i]);
                    // The rate is zeroed at the limit so the offset does not keep pressing
                    // outward.
                    rate[i] = 0;
                }
            }
            // Keep the tip from sagging more than 0.05 below the held pose.
            double[] now = shown.clone();
            for (int i = 0; i < n; i++) now[i] = built.angles[i] + give[i];
            double drop = ptsHeld[n][1] - built.chain.forward(now, null)[n][1];
            if (drop > 0.05) {
                // Scales every offset evenly. Example: a drop of 0.1 halves them. The limbs are
                // not linear, so the resulting sag is only near 0.05.
                double gate = Math.max(0, 0.05 / drop);
                for (int i = 0; i < n; i++) {
                    give[i] *= gate;
                    rate[i] *= gate;
                }
            }
        }
    }

    /** {torque about joint i's axis, moment of inertia} of the segments beyond it, mass taken as length. */
    private static double[] torque(double[][] pts, double[][] axes, int i, Vector3d pull, Vector3d spin, Vector3d turnAccel, Vector3d pivot) {
        double[] axis = axes[i];
        double[] p = pts[i];
        // The floor keeps the division in step nonzero even when every segment is skipped.
        double torque = 0, inertia = 0.05; // small floor
        for (int j = i; j + 1 < pts.length; j++) {
            double dx = pts[j + 1][0] - pts[j][0], dy = pts[j + 1][1] - pts[j][1], dz = pts[j + 1][2] - pts[j][2];
            double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Zero-length segments add no load or inertia.
            if (length < 1.0e-6) continue;
            // Load at the segment centre: the pull plus the centripetal and angular-acceleration
            // terms from the hull's spin about the pivot.
            Vector3d c = new Vector3d(pts[j][0] + dx / 2, pts[j][1] + dy / 2, pts[j][2] + dz / 2);
            Vector3d f = new Vector3d(pull);
            if (spin != null) {
                Vector3d r = new Vector3d(c).sub(pivot);
                Vector3d omega = new Vector3d(spin);
                // Subtracting ω×(ω×r) adds the outward centrifugal load.
                f.sub(new Vector3d(omega).cross(new Vector3d(omega).cross(r, new Vector3d())));
                f.sub(new Vector3d(turnAccel).cross(r, new Vector3d()));
            }
            f.mul(length);
            double rx = c.x - p[0], ry = c.y - p[1], rz = c.z - p[2];
            // (r × f) projected onto the joint axis.
            torque += (ry * f.z - rz * f.y) * axis[0] + (rz * f.x - rx * f.z) * axis[1]
                + (rx * f.y - ry * f.x) * axis[2];
            double along = rx * axis[0] + ry * axis[1] + rz * axis[2];
            // Each segment is a rod of mass equal to its length: point-mass term about the axis
            // plus L³/12 about its own centre.
            inertia += length * Math.max(0, rx * rx + ry * ry + rz * rz - along * along)
                + length * length * length / 12;
        }
        return new double[]{torque, inertia};
    }
}
