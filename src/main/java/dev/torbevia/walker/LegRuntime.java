package dev.torbevia.walker;

import dev.torbevia.content.ClawFootBlock;
import dev.torbevia.core.JointChain;
import dev.torbevia.core.LegGait;

import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Runtime state of one leg: its built geometry ({@link #built}) plus the transient
 * gait and state fields.
 */
public final class LegRuntime {
    public enum State {STANCE, SWING}

    public final BuiltLeg built;

    /** Base direction of this leg in body-local yaw. */
    public final double baseYaw;

    /** Placement order of the leg. */
    public final int order;

    /** Which side of the body the leg belongs to. */
    public final int side;

    /** A manipulator limb rather than a walking leg. */
    public final boolean arm;
    public double armSwing;
    public double armSwingVel;
    public double elbowBend;
    public double elbowBendVel;
    @Nullable
    public double[] armBase;
    public int shoulder;

    /** Elbow/knee joint, or -1. */
    public int elbow = -1;
    public double armForwardSign;
    public double elbowForwardSign;

    public int sideJoint = -2;
    public double sideSign;
    public double sideTurn;
    public double sideTurnVel;

    /** Foot-block half-width in blocks, looked up on first use and again at most every 40 ticks. */
    private double footHalf;
    private long footHalfAt = -40;
    public double armSwingCentre;
    @Nullable
    public boolean[] stillJoints;

    /**
     * A game clock that runs backwards also forces a fresh lookup.
     */
    public double footHalf(Level level) {
        long now = level.getGameTime();
        if (now - footHalfAt >= 40 || now < footHalfAt) {
            footHalfAt = now;
            BlockPos at = built.footBlockPlot();
            // An unloaded foot position counts as no big foot, so the chunk is never loaded just
            // to read it.
            BlockState s = level.isLoaded(at) ? level.getBlockState(at) : null;
            // Only a big claw foot has a half-width; any other block gives 0.
            footHalf = s != null && ClawFootBlock.big(s)
                ? s.getValue(ClawFootBlock.PART).size * 0.5 : 0;
        }
        return footHalf;
    }

    public State state = State.STANCE;
    public boolean grounded;
    public Vec3 anchor = Vec3.ZERO;
    public Vec3 swingFrom = Vec3.ZERO;
    public Vec3 swingTo = Vec3.ZERO;
    public long swingStart;
    public int swingTicks = 1;
    public double swingHeight;
    public int blockedTicks;
    public int outOfReachTicks;
    public int hangTicks;
    public long landedAt;
    public long quietUntil;
    public int missedGround;
    public boolean settled;
    @Nullable
    public Vec3 actualFoot;
    @Nullable
    public Vec3 lastFoothold;
    public double friction = 1.0;

    /** Offset added to this leg's neutral foothold. */
    public Vec3 spread = Vec3.ZERO;

    /** Extra height added to the hanging foot. */
    public double hangLift;
    /** Where the foot left the ground: the air pose blends from here to the hang pose. */
    @Nullable
    public Vec3 takeoff;
    @Nullable
    public Vec3 flightFoot;
    /** Manually set foot position in core-local space, or null. */
    @Nullable
    public Vec3 manualFoot;
    @Nullable
    public WalkerCargo.Grip grip;

    public boolean groundBelowOutOfReach;
    public long groundBelowAt;
    public double gripStrain;

    @Nullable
    public WalkerLimbs.Track manualAim;
    @Nullable
    public WalkerLimbs.Track manualHand;

    /** Whether the foot is placed by hand or held by a cargo grip. */
    public boolean heldElsewhere() {
        return manualFoot != null || grip != null;
    }

    public int manualSide = 1;
    @Nullable
    public JointChain armChain;
    public Vec3 flightSway = Vec3.ZERO;
    /** Time the leg left the ground, and the length of its air phase in ticks. */
    public long takeoffTime;
    public int flightTicks = 1;
    @Nullable
    private LegGait gait;
    private double halfStride = -1;
    public int footingCooldown;
    public static final int FOOTING_COOLDOWN = 10;
    private int walkingLegs;
    public static final double BIPED_DIP = 0.12;
    /** When set, a hanging foot reaches the full drop instead of drooping. */
    public boolean reachForGround;

    public LegGait gait() {
        // Built lazily; countLegs clears it whenever the walking-leg count changes, so it never
        // outlives a rig change.
        if (gait == null) gait = gaitOf(built, biped());
        return gait;
    }

    /** One or two walking legs make a biped. */
    public boolean biped() {
        // Arms are never bipeds, and a rig with no walking legs is not one either.
        return !arm && walkingLegs > 0 && walkingLegs <= 2;
    }

    /** Records the rig's walking-leg count on every leg, dropping cached gaits when it changes. */
    public static void countLegs(List<LegRuntime> legs) {
        int walking = 0;
        for (LegRuntime leg : legs) if (!leg.arm) walking++;
        for (LegRuntime leg : legs) {
            // An unchanged count keeps the cached gait and stride.
            if (leg.walkingLegs == walking) continue;
            leg.walkingLegs = walking;
            leg.gait = null;
            // Any negative value marks the stride as not yet computed.
            leg.halfStride = -1;
        }
    }

    public LegRuntime(BuiltLeg built, double baseYaw, int order, int side, boolean arm) {
        this.built = built;
        this.baseYaw = baseYaw;
        this.order = order;
        this.side = side;
        this.arm = arm;
    }

    /** Gait parameters derived from the leg's rest geometry and reach. */
    private static LegGait gaitOf(BuiltLeg leg, boolean biped) {
        double[] hip = leg.restPivots[0], foot = leg.standFoot;
        double dx = foot[0] - hip[0], dz = foot[2] - hip[2];
        double vertical = hip[1] - foot[1];
        // Legs with at least two hinges stand with a crouch; bipeds crouch less.
        long hinges = leg.joints.stream().filter(j -> !j.swivel).count();
        double crouch = biped ? 0.06 : 0.15;
        // Example: a quadruped leg with 2 hinges and a hip 2 above the foot stands at 2 - 0.15 * 2
        // = 1.7. The height never drops below 0.5.
        double stand = Math.max(0.5, hinges >= 2 ? vertical - crouch * vertical : vertical);
        double length = leg.chain.reach();
        // Planar means the leg has no swivel. The rest foot's horizontal distance from the hip
        // becomes the gait reach.
        return new LegGait(
            !leg.hasSwivel, Math.hypot(dx, dz), stand,
            Math.max(0.8, (biped ? 0.50 : 0.35) * length),
            Math.max(0.4, Math.min(Math.max(1.5, 0.12 * length), 0.2 * stand)),
            2.2 * sizeScale(length));
    }

    /** Size curve: 1 up to reach 6, growing with the square root of reach beyond that. */
    public static double sizeScale(double length) {
        // Example: a reach of 12 gives sqrt(2) ≈ 1.41, and a reach of 3 gives 1.
        return Math.sqrt(Math.max(1, length / 6.0));
    }

    /**
     * Neutral foothold in core-local space: at stand height below the hip, out along the
     * leg's yaw by its rest offset (planar legs) or gait reach, plus {@link #spread}.
     */
    public Vec3 neutralLocal(BlockPos corePos) {
        LegGait gait = gait();
        double c = Math.cos(baseYaw), s = Math.sin(baseYaw);
        if (gait.planar()) {
            // A planar leg cannot leave its plane, so it keeps the rest foot's side offset instead
            // of the gait reach.
            double along = restAlong(), side = planeOffset();
            return hipLocal(corePos).add(c * along + s * side + spread.x,
                -gait.standHeight(), -s * along + c * side + spread.z);
        }
        return hipLocal(corePos).add(
            c * gait.reach() + spread.x, -gait.standHeight(), -s * gait.reach() + spread.z);
    }

    /** The rest foot offset measured along the leg's heading; signed. */
    public double restAlong() {
        double[] hip = built.restPivots[0], foot = built.standFoot;
        double dx = foot[0] - hip[0], dz = foot[2] - hip[2];
        // Rotates the rest offset into the heading frame; this is the inverse of the rotation in
        // neutralLocal.
        return dx * Math.cos(baseYaw) - dz * Math.sin(baseYaw);
    }

    /** Signed side offset of the rest foot from the heading line; zero for non-planar legs. */
    public double planeOffset() {
        if (!gait().planar()) return 0;
        double[] hip = built.restPivots[0], foot = built.standFoot;
        double dx = foot[0] - hip[0], dz = foot[2] - hip[2];
        return dx * Math.sin(baseYaw) + dz * Math.cos(baseYaw);
    }

    /** Hip rest pivot offset by the core position. */
    public Vec3 hipLocal(BlockPos corePos) {
        double[] p = built.restPivots[0];
        return Vec3.atLowerCornerOf(corePos).add(p[0], p[1], p[2]);
    }

    /** Share of the available drop a hanging foot takes. */
    public static final double HANG_DROOP = 0.20;

    /** Where the foot hangs in the air: below its rest position, within 92% of the leg's reach. */
    public Vec3 hangFootLocal(BlockPos corePos) {
        double[] hip = built.restPivots[0], foot = built.standFoot;
        double dx = foot[0] - hip[0], dy = foot[1] - hip[1], dz = foot[2] - hip[2];
        double r = 0.92 * built.chain.reach();
        double room = r * r - dx * dx - dz * dz;
        // Drop from the rest foot down to the 92% sphere. Example: reach 5 gives r 4.6; with dx 2,
        // dz 0, dy -3 the drop is -3 + sqrt(17.16) ≈ 1.14, and a 20% droop lowers the foot about
        // 0.23. A foot already outside the sphere gets no drop.
        double down = room > 0 ? Math.max(0, dy + Math.sqrt(room)) : 0;
        return restFootLocal(corePos).add(0, -(reachForGround ? 1 : HANG_DROOP) * down, 0);
    }

    public Vec3 restFootLocal(BlockPos corePos) {
        double[] p = built.standFoot;
        return Vec3.atLowerCornerOf(corePos).add(p[0], p[1], p[2]);
    }

    /** Share of the reach beyond the stand distance a foot may comfortably use. */
    public static final double COMFORT_SLACK = 0.35;

    public double comfortReach(BlockPos corePos) {
        double stand = hipLocal(corePos).distanceTo(restFootLocal(corePos));
        double reach = built.chain.reach();
        // Example: stand distance 3 and reach 5 give 3 + 0.35 * 2 = 3.7. The result never exceeds
        // the reach.
        return Math.min(reach, stand + COMFORT_SLACK * Math.max(0, reach - stand));
    }

    /** Smoothstep progress from takeoff into the hang pose. */
    public double takeoffBlend(double time) {
        // The blend lasts at least 4 ticks, or half the flight if that is longer.
        double p = Math.max(0, Math.min(1, (time - takeoffTime) / Math.max(4.0, 0.5 * flightTicks)));
        return p * p * (3 - 2 * p);
    }

    /** Foot position while airborne: a manual or flight foot if set, else the hang pose blended from takeoff. */
    public Vec3 airFootLocal(BlockPos corePos, double time, UnaryOperator<Vec3> toPlot) {
        if (manualFoot != null) return manualFoot;
        if (flightFoot != null) return flightFoot;
        Vec3 hang = hangFootLocal(corePos).add(0, hangLift, 0);
        if (takeoff == null) return hang;
        double e = takeoffBlend(time);
        // The takeoff point goes through toPlot before blending. Once the blend completes, the
        // takeoff point no longer matters.
        return e >= 1 ? hang : toPlot.apply(takeoff).lerp(hang, e);
    }

    /** Work budget handed to the reach solver. */
    public final int[] reachBudget = {REACH_BUDGET};
    public static final int REACH_BUDGET = 8;

    /** Does the foot reach a point given in the leg's heading frame? */
    public boolean reachableLocal(double[] local, BlockPos corePos) {
        return reachableLocal(local, corePos, 0.25);
    }

    /** {@link #reachableLocal(double[], BlockPos)} with the planar-offset tolerance exposed. */
    public boolean reachableLocal(double[] local, BlockPos corePos, double planarTolerance) {
        // A leg without a swivel rejects targets more than the tolerance off its plane. Targets
        // inside the tolerance are snapped onto the plane by the next line.
        if (!built.hasSwivel && Math.abs(local[2] - planeOffset()) > planarTolerance) return false;
        double side = built.hasSwivel ? local[2] : planeOffset();
        double c = Math.cos(baseYaw), s = Math.sin(baseYaw);
        Vec3 hip = hipLocal(corePos).subtract(Vec3.atLowerCornerOf(corePos));
        // Rotates out of the heading frame back to core-local space, the same rotation
        // neutralLocal uses.
        double[] target = {hip.x + local[0] * c + side * s, hip.y + local[1],
            hip.z - local[0] * s + side * c};
        return built.chain.reachable(target, built.angles, 0.12, reachBudget);
    }

    public static final double SPEED_LENGTH = 6.0;

    /** Half the longest stride the leg allows, cached until the leg count changes. */
    public double maxHalfStride() {
        if (halfStride < 0) {
            LegGait gait = gait();
            double side = gait.planar() ? planeOffset() : 0;
            // Radius left in the leg's plane after its side offset.
            double r = Math.sqrt(Math.max(0, built.chain.reach() * built.chain.reach() - side * side));
            // Bipeds hold a bend, so their circle is smaller than the straight-leg line.
            double h = gait.standHeight() * (biped() ? 0.88 : 1);
            double out = gait.planar() ? restAlong() : gait.reach();
            double around = Math.sqrt(Math.max(0, r * r - h * h));
            // Example: a planar quadruped with reach 4, no side offset, stand 2 and rest offset
            // 1.5 gets sqrt(12) - 1.5 ≈ 1.96, which becomes a stride half of ≈ 1.02. The floor is
            // 0.4.
            double half = gait.planar() ? around - Math.abs(out)
                : Math.sqrt(Math.max(0, around * around - out * out));
            halfStride = Math.max(0.4, 0.52 * half);
        }
        return halfStride;
    }

    /** Foot position at a time: the anchor in stance, a lifted smoothstep arc in swing. */
    public Vec3 footWorld(double time) {
        if (state != State.SWING) return anchor;
        // swingTicks is at least 1 after load and by default, so this never divides by zero.
        double t = Math.max(0, Math.min(1, (time - swingStart) / swingTicks));
        // The lift is zero at both ends, so the foot leaves swingFrom and lands exactly on
        // swingTo. The 0.6 power flattens the top of the arc.
        double s = t * t * (3 - 2 * t), lift = Math.pow(Math.sin(Math.PI * t), 0.6);
        return swingFrom.lerp(swingTo, s).add(0, swingHeight * lift, 0);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putDouble("yaw", baseYaw);
        tag.putInt("order", order);
        tag.putInt("side", side);
        tag.putBoolean("arm", arm);
        // Only the fields written here persist. Gait, stride, grips, manual feet and all timers
        // start fresh after load.
        tag.putBoolean("swing", state == State.SWING);
        tag.putBoolean("grounded", grounded);
        putVec(tag, "a", anchor);
        putVec(tag, "f", swingFrom);
        putVec(tag, "t", swingTo);
        tag.putLong("ss", swingStart);
        tag.putInt("st", swingTicks);
        tag.putDouble("sh", swingHeight);
        tag.put("built", built.save());
        return tag;
    }

    public static @Nullable LegRuntime load(CompoundTag tag) {
        // A tag without the built geometry yields no leg.
        if (!tag.contains("built")) return null;
        LegRuntime leg = new LegRuntime(BuiltLeg.load(tag.getCompound("built")),
            tag.getDouble("yaw"), tag.getInt("order"), tag.getInt("side"), tag.getBoolean("arm"));
        leg.state = tag.getBoolean("swing") ? State.SWING : State.STANCE;
        leg.grounded = tag.getBoolean("grounded");
        leg.anchor = getVec(tag, "a");
        leg.swingFrom = getVec(tag, "f");
        leg.swingTo = getVec(tag, "t");
        leg.swingStart = tag.getLong("ss");
        // A stored zero would divide by zero in footWorld.
        leg.swingTicks = Math.max(1, tag.getInt("st"));
        leg.swingHeight = tag.getDouble("sh");
        return leg;
    }

    static void putVec(CompoundTag tag, String key, Vec3 v) {
        // Keys are the prefix plus an axis letter, so a prefix of "a" gives "ax", "ay" and "az".
        // Prefixes must not collide.
        tag.putDouble(key + "x", v.x);
        tag.putDouble(key + "y", v.y);
        tag.putDouble(key + "z", v.z);
    }

    static Vec3 getVec(CompoundTag tag, String key) {
        return new Vec3(tag.getDouble(key + "x"), tag.getDouble(key + "y"), tag.getDouble(key + "z"));
    }
}
