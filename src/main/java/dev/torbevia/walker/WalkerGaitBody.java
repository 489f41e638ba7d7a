/*
 * Moves the body with its gait through four spring pairs in be.gaitBody. update runs once a tick:
 * it sums each swinging leg's hip place into roll, pitch and yaw goals and steps every spring. It
 * then writes the motion angles and bob, with the turn bank added to roll. footfall adds no goal;
 * it kicks the spring rates from the landing leg's place and weight, and update's springs then
 * carry that kick out. place gives any leg's hip as side and along shares of the widest hip
 * spread.
 */
package dev.torbevia.walker;

import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.ryanhcode.sable.companion.math.Pose3dc;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * The body's own motion with its gait: it rolls and pitches towards the legs that are in the air,
 * twists a little with them, and gives when a foot lands. Four damped springs on
 * {@code be.gaitBody}: {roll, roll rate, pitch, pitch rate, yaw, yaw rate, bob, bob rate}.
 *
 * <p>Signs follow the hull's lean axes: a positive roll drops the right side, a positive pitch
 * lifts the nose, a negative bob lowers the body.
 */
public final class WalkerGaitBody {
    /**
     * One step is one game tick of 0.05 s.
     */
    private static final double DT = 0.05;
    /** Spring stiffness (rad/s) and damping ratio: a soft, slightly underdamped sway. */
    private static final double STIFFNESS = 8.0, DAMPING = 0.55;
    /** Lean towards the swinging legs at full movement. */
    private static final double ROLL_SWAY = Math.toRadians(3.0);
    private static final double PITCH_SWAY = Math.toRadians(2.0);
    private static final double YAW_SWAY = Math.toRadians(1.5);
    /** Largest spring angles; the turn bank comes on top of the roll. */
    private static final double MAX_ROLL = Math.toRadians(4.5);
    private static final double MAX_PITCH = Math.toRadians(4.0);
    private static final double MAX_YAW = Math.toRadians(3.0);
    /** Largest bob, as a fraction of the stand height. */
    private static final double MAX_BOB = 0.06;
    /** Rate kicks a landing foot of weight 1 gives. */
    private static final double ROLL_KICK = 0.12, PITCH_KICK = 0.09, YAW_KICK = 0.05;

    private WalkerGaitBody() {}

    /** A foot lands: the body gives on that corner, harder the heavier the landing. */
    static void footfall(WalkerCoreBlockEntity be, LegRuntime leg, Pose3dc pose, BlockPos origin, double weight,
                         double standMin) {
        List<LegRuntime> legs = be.walking();
        // Fewer than two walking legs leaves no corner to lean towards.
        if (legs.size() < 2) return;
        Vec3 fwd = pose.transformNormal(Vec3.atLowerCornerOf(be.facing().getNormal()));
        fwd = new Vec3(fwd.x, 0, fwd.z);
        // A forward direction that points straight up or down has no heading to measure the legs
        // against.
        if (fwd.lengthSqr() < 1.0e-6) return;
        double[] at = place(legs, leg, pose, origin, fwd.normalize());
        double[] s = be.gaitBody;
        // A right-side landing kicks roll up and a front landing kicks pitch down. The yaw kick
        // uses side times along, so front-right (1, 1) gives -0.05 per weight and front-left (-1,
        // 1) gives +0.05.
        s[1] += ROLL_KICK * weight * at[0];
        s[3] -= PITCH_KICK * weight * at[1];
        s[5] -= YAW_KICK * weight * at[0] * at[1];
        // The body sags under the landing: by the hull's weight sag, or a biped's dip.
        s[7] -= (leg.biped() ? LegRuntime.BIPED_DIP : WalkerPhysics.WEIGHT_SAG) * weight * standMin;
    }

    /**
     * One tick of the springs. While footed and moving they are pulled towards the side and end
     * whose legs swing; otherwise they settle back to rest. Sets the motion roll (with the turn
     * {@code bank}), pitch, yaw and bob.
     */
    static void update(WalkerCoreBlockEntity be, List<LegRuntime> legs, Pose3dc pose, BlockPos origin, Vec3 fwd,
                       double standMin, boolean footed, double bank, long time) {
        double roll = 0, pitch = 0, yaw = 0;
        Vec3 ahead = new Vec3(fwd.x, 0, fwd.z);
        // When not footed, or with under two legs or no heading, the goals stay zero and the
        // springs settle to rest.
        if (footed && legs.size() >= 2 && ahead.lengthSqr() > 1.0e-6) {
            ahead = ahead.normalize();
            int swinging = 0;
            for (LegRuntime l : legs) {
                if (l.state != LegRuntime.State.SWING) continue;
                double[] at = place(legs, l, pose, origin, ahead);
                roll += at[0];
                pitch -= at[1];
                yaw -= at[0] * at[1];
                swinging++;
            }
            if (swinging > 0) {
                // The mean corner of the swinging legs, stronger the bigger their share.
                double k = Math.min(1.0, 2.0 * swinging / legs.size()) / swinging;
                roll *= ROLL_SWAY * k;
                pitch *= PITCH_SWAY * k;
                yaw *= YAW_SWAY * k;
            }
        }
        double[] s = be.gaitBody;
        spring(s, 0, roll, MAX_ROLL);
        spring(s, 2, pitch, MAX_PITCH);
        spring(s, 4, yaw, MAX_YAW);
        // The bob goal is always zero; only footfall kicks move it. With standMin 0.3 the limit is
        // 0.06 × 0.5 = 0.03.
        spring(s, 6, 0.0, MAX_BOB * Math.max(0.5, standMin));
        // The bank is added after the spring, so MAX_ROLL does not limit it.
        be.motionRoll = bank + s[0];
        be.motionPitch = s[2];
        be.motionYaw = s[4];
        be.motionBob = s[6];
    }

    /** Semi-implicit step of the spring at {@code i} towards {@code goal}, its angle held to ±max. */
    private static void spring(double[] s, int i, double goal, double max) {
        // The rate is updated first and the angle then uses the new rate. Acceleration is 64 ×
        // (goal − angle) − 8.8 × rate.
        s[i + 1] += (STIFFNESS * STIFFNESS * (goal - s[i]) - 2.0 * DAMPING * STIFFNESS * s[i + 1]) * DT;
        s[i] += s[i + 1] * DT;
        if (Math.abs(s[i]) > max) {
            s[i] = Math.copySign(max, s[i]);
            // Zeroing the rate at the limit stops the spring from pressing on past it.
            s[i + 1] = 0;
        }
        // A non-finite state would spread into the hull's attitude goal.
        if (!Double.isFinite(s[i]) || !Double.isFinite(s[i + 1])) { s[i] = 0; s[i + 1] = 0; }
    }

    /**
     * Where a leg's hip sits on the body: {side, along}, each -1..1, as a share of the farthest
     * hip from the centre of all hips. Right and ahead are positive.
     */
    private static double[] place(List<LegRuntime> legs, LegRuntime leg, Pose3dc pose, BlockPos origin, Vec3 ahead) {
        // For ahead (0, 0, 1) this gives right (-1, 0, 0).
        Vec3 right = new Vec3(-ahead.z, 0, ahead.x);
        double cx = 0, cz = 0;
        for (LegRuntime l : legs) {
            Vec3 h = pose.transformPosition(l.hipLocal(origin));
            cx += h.x / legs.size();
            cz += h.z / legs.size();
        }
        // Starting above zero keeps the divisions finite when every hip sits at the centre.
        double far = 1.0e-3;
        for (LegRuntime l : legs) {
            Vec3 h = pose.transformPosition(l.hipLocal(origin));
            far = Math.max(far, Math.hypot(h.x - cx, h.z - cz));
        }
        Vec3 hip = pose.transformPosition(leg.hipLocal(origin));
        Vec3 d = new Vec3(hip.x - cx, 0, hip.z - cz);
        // Hips at (±2, ±2) give far ≈ 2.83; with ahead +Z, the hip at (2, 2) returns side ≈ -0.71
        // and along ≈ 0.71.
        return new double[]{ d.dot(right) / far, d.dot(ahead) / far };
    }
}
