/*
 * Moves one limb by hand each planning tick. update resolves the pilot's key to a limb through
 * limb, lets go of every other hand-held limb through release, and turns the wrapped mouse totals
 * into deltas with delta. It then either takes the chosen limb at its current end, or shifts its
 * aim and lets the smoothed hand Track chase it. The hand-held state is kept on LegRuntime in
 * manualAim, manualHand and manualFoot, and release clears all three together. The last-seen mouse
 * totals are stored on the block entity and refreshed every tick, whether or not a limb is held.
 */
package dev.torbevia.walker;

import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.ryanhcode.sable.companion.math.Pose3dc;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Limbs moved by hand: the pilot picks a limb by its key and moves its end up and forward with
 * the mouse. The mouse totals come in as 14-bit two's-complement counts; only the change since
 * the last tick moves the aim. The end follows the aim smoothly, its motion changing by a small
 * share of the limb's reach per tick. A limb let go hangs and plants again.
 */
public final class WalkerLimbs {
    /** Aim travel per mouse count, as a share of the limb's reach. */
    private static final double PER_COUNT = 0.01;
    /** The aim stays within this share of the reach from the hip. */
    private static final double MAX_REACH = 0.95;
    /** Largest hand speed and largest change of it per tick, as shares of the reach. */
    private static final double MAX_SPEED = 0.07, MAX_ACCEL = 0.03;
    /** Share of the distance to the aim the hand wants to close per tick. */
    private static final double FOLLOW = 0.25;

    /** A smoothed point in plot space, with its per-tick motion. */
    public static final class Track {
        /**
         * Current point, in the same plot space as the goal; each follow call advances it by
         * motion.
         */
        Vec3 at;
        /**
         * Starts at rest, so a limb just taken in hand begins still.
         */
        Vec3 motion = Vec3.ZERO;

        Track(Vec3 at) {
            this.at = at;
        }

        /** Moves towards {@code goal}, the speed and its change capped. */
        void follow(Vec3 goal, double maxSpeed, double maxAccel) {
            // The wanted step is a quarter of the gap, capped to maxSpeed. With reach 2, a gap of
            // 0.8 wants 0.2, which the next line cuts to 0.14.
            Vec3 want = goal.subtract(at).scale(FOLLOW);
            if (want.length() > maxSpeed) want = want.normalize().scale(maxSpeed);
            Vec3 change = want.subtract(motion);
            // Only the change of motion is capped, so the hand eases in. With reach 2 (cap 0.06),
            // a hand at rest wanting 0.14 moves 0.06, then 0.12, then 0.14 per tick.
            if (change.length() > maxAccel) change = change.normalize().scale(maxAccel);
            motion = motion.add(change);
            at = at.add(motion);
        }
    }

    private WalkerLimbs() {}

    /**
     * The limb the pilot's 1-based key names: the arms first, then the walking legs, each in the
     * walker's order. Null for 0 or a key past the last limb.
     */
    @Nullable
    public static LegRuntime limb(WalkerCoreBlockEntity be, int key) {
        // Key 0 means no limb is held; negative keys are treated the same way.
        if (key <= 0) return null;
        int i = 0;
        // Two passes over the same list, arms first, so the numbering does not depend on how arms
        // and legs are mixed in be.legs. For [leg A, arm B, leg C], key 1 is B, 2 is A and 3 is C.
        for (boolean arms : new boolean[]{ true, false }) {
            for (LegRuntime l : be.legs) {
                // i counts only limbs that match the current pass, and it carries over from the
                // arm pass into the leg pass.
                if (l.arm == arms && ++i == key) return l;
            }
        }
        return null;
    }

    /** One planning tick of the limb held by hand; {@code pose} is the planning-frame hull pose. */
    public static void update(WalkerCoreBlockEntity be, Pose3dc pose, BlockPos origin) {
        LegRuntime held = limb(be, be.manualLimb);
        // Without a level the time is 0. The time only dates a release and the foot position read
        // below.
        long now = be.getLevel() == null ? 0 : be.getLevel().getGameTime();
        // Any other limb still held is let go on this same tick, so switching keys never leaves
        // two limbs in hand.
        for (LegRuntime l : be.legs) if (l != held && l.manualFoot != null) release(l, pose, now);
        // The deltas are taken before the early return below, so mouse travel made while no limb
        // is held is used up and never moves a limb taken later.
        int dUp = delta(be.manualUp, be.limbSeenUp), dFwd = delta(be.manualFwd, be.limbSeenFwd);
        be.limbSeenUp = be.manualUp;
        be.limbSeenFwd = be.manualFwd;
        if (held == null) return;

        // Every distance below is scaled by reach, so the share constants work the same for short
        // and long limbs.
        double reach = held.built.chain.reach();
        Vec3 hip = held.hipLocal(origin);
        // First tick with this limb. It is taken where its end is, and this tick's mouse delta is
        // dropped by the return.
        if (held.manualFoot == null) {
            // Taken in hand where its end is now; it stops walking and no longer holds the body up.
            Vec3 end = held.actualFoot != null ? pose.transformPositionInverse(held.actualFoot)
                    : pose.transformPositionInverse(held.footWorld(now));
            // Aim and hand start on the same point, so the hand has nothing to chase until the
            // mouse moves.
            held.manualAim = new Track(end);
            held.manualHand = new Track(end);
            held.manualFoot = end;
            held.state = LegRuntime.State.STANCE;
            held.grounded = false;
            return;
        }
        // Up is the surface's up and forward the walker's facing, both in plot space.
        Vec3 up = pose.transformNormalInverse(new Vec3(0, 1, 0)).normalize();
        Vec3 fwd = Vec3.atLowerCornerOf(be.facing().getNormal());
        // Removes the part of the facing that lies along up, so forward stays in the surface plane
        // when the hull tilts.
        fwd = fwd.subtract(up.scale(fwd.dot(up)));
        // If the facing is nearly parallel to up, forward becomes zero and only the up delta moves
        // the aim.
        fwd = fwd.lengthSqr() < 1.0e-6 ? Vec3.ZERO : fwd.normalize();
        // With reach 2 and 10 counts up, the aim rises by 10 × 0.01 × 2 = 0.2 blocks.
        Vec3 aim = held.manualAim.at.add(up.scale(dUp * PER_COUNT * reach)).add(fwd.scale(dFwd * PER_COUNT * reach));
        Vec3 out = aim.subtract(hip);
        // Clamps the aim onto a sphere of 0.95 reach around the hip. With reach 2, an aim 2.5 from
        // the hip is pulled in to 1.9.
        if (out.length() > MAX_REACH * reach) aim = hip.add(out.normalize().scale(MAX_REACH * reach));
        // The clamped aim is the one stored, so mouse motion past the limit is lost rather than
        // saved up.
        held.manualAim.at = aim;
        held.manualHand.follow(aim, MAX_SPEED * reach, MAX_ACCEL * reach);
        // The foot follows the smoothed hand, not the aim, so the limb end lags behind the mouse.
        held.manualFoot = held.manualHand.at;
    }

    /** Lets a limb go: it blends from where it was held into its hang pose and plants again. */
    private static void release(LegRuntime l, Pose3dc pose, long now) {
        // manualFoot is in plot space; takeoff is stored in world space through the forward pose
        // transform.
        l.takeoff = pose.transformPosition(l.manualFoot);
        l.takeoffTime = now;
        // Together with takeoff and takeoffTime, this gives the blend a start point, a start tick
        // and a length of 20 ticks.
        l.flightTicks = 20;
        l.manualFoot = null;
        // update reads a null manualFoot as "not held", so these three fields are cleared as a
        // set.
        l.manualAim = null;
        l.manualHand = null;
        l.state = LegRuntime.State.STANCE;
        l.grounded = false;
        l.footingCooldown = 0;
    }

    /** The change between two 14-bit two's-complement totals, wrapped into -8192..8191. */
    private static int delta(int now, int seen) {
        // Adding 8192, masking to 14 bits and subtracting 8192 wraps the difference into range.
        // For example, now 0 and seen 16383 give ((−8191) & 0x3fff) − 8192 = 8193 − 8192 = 1, so
        // one step past the wrap reads as +1.
        return ((now - seen + 8192) & 0x3fff) - 8192;
    }
}
