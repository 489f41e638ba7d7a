package dev.torbevia.walker;

import dev.torbevia.TorbeVia;
import dev.torbevia.ModContent;
import dev.torbevia.WalkersConfig;
import dev.torbevia.content.ControlDeskBlockEntity;
import dev.torbevia.content.CordLinks;
import dev.torbevia.content.LegJointBlockEntity;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.core.LegGait;
import dev.torbevia.core.SupportPolygon;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Server-side gait controller for a {@link WalkerCoreBlockEntity}. Each tick it turns pilot input
 * into a body velocity and yaw rate, decides which legs step and where they land, and sets the
 * body's height, tilt and support targets.
 */
public final class WalkerBrain {
    private WalkerBrain() {}

    // Pilot input key bits
    public static final int KEY_FORWARD = 1, KEY_BACK = 2, KEY_LEFT = 4, KEY_RIGHT = 8;
    public static final int KEY_UP = 1 << 4, KEY_DOWN = 1 << 5, KEY_JUMP = 1 << 6;
    /** Held with forward or back, switches to the gallop gait. */
    public static final int KEY_GALLOP = 1 << 7;
    /** Gear index packed into bits 8–10 of the input word. */
    public static final int GEAR_SHIFT = 8, GEAR_MASK = 7, KEY_USE = 1 << 11, KEY_ATTACK = 1 << 12;
    public static final int KEY_DROP = 1 << 13;
    public static final int KEY_INVENTORY = 1 << 14;
    /** Toggles jet flight, or suction on a climber that cannot fly. */
    public static final int KEY_FLIGHT = 1 << 15;
    /** Dash: hold to charge, release to fire. */
    public static final int KEY_DASH = 1 << 16;
    /** Toggles grabbing. */
    public static final int KEY_GRAB = 1 << 17;
    /** Sideways crab: the turn keys strafe instead of turning. */
    public static final int KEY_CRAB = 1 << 18;
    public static final int KEY_LATCH = 1 << 19;
    /**
     * This covers the four direction keys, the three gear bits and crab; every other key bit lies
     * outside the mask.
     */
    public static final int LATCH_KEEP = KEY_FORWARD | KEY_BACK | KEY_LEFT | KEY_RIGHT
            | (GEAR_MASK << GEAR_SHIFT) | KEY_CRAB;

    /** Strafe speed relative to forward speed. */
    static final double CRAB_SPEED = 0.7;
    static final double LIFT_SPEED = 0.3;
    static final double LIFT_MARGIN = 0.4;
    static final double TOUCH = 0.15;

    static final double MOUSE_TURN_MAX = 1.5;
    static final double MOUSE_TURN_ACCEL = 10.0;
    static final double MOUSE_TURN_SMOOTH = 0.6;

    /** Ticks the jump key must be held to reach a full charge. */
    public static final int JUMP_CHARGE_TICKS = 30;
    /** Launch angle above horizontal. */
    static final double JUMP_ANGLE = Math.toRadians(32.0);
    static final double GALLOP_SPEED = 1.7;
    /** Command speed multiplier by gear. */
    public static final double[] GEAR_SPEED = { 0.5, 1.0, 2.2, 4.0, 5.5 };
    /** Minimum |RPM| to permit each gear; gear 0 always allowed. See {@link #maxGear}. */
    public static final int[] GEAR_RPM = { 0, 16, 32, 64, 128 };

    /** How much of the fitted ground slope the body follows. */
    static final double TILT_FOLLOW = 0.9;
    static final double MAX_TILT = Math.toRadians(35.0);
    private static final double LEAD_TIME = 0.5;

    private static final double STEP_TRIGGER = 0.7;
    private static final int REST_WALKING = 6;
    private static final int REST_STANDING = 40;
    private static final int REST_SCRAMBLING = 6;
    private static final double REACH_SINK = 0.4;
    private static final double SETTLE_DISTANCE = 0.6;
    private static final double FUTILE_STEP = 0.3;
    private static final int QUIET_STANDING = 40;
    private static final int QUIET_WALKING = 8;
    private static final double SOUND_STEP = 0.5;
    private static final int SOUND_GAP = 5;
    /** Fastest yaw command (rad/s). */
    private static final double TURN_RATE = 0.8;
    private static final double TURN_ACCEL = 1.5;
    private static final double FOOT_CLEARANCE = 0.6;
    private static final double ARM_SWING = Math.toRadians(30.0);
    private static final double ARM_SWING_RUN = Math.toRadians(30.0);
    private static final double ELBOW_BEND = Math.toRadians(12.0);
    private static final double ELBOW_BEND_RUN = Math.toRadians(25.0);
    private static final double ELBOW_SWING = Math.toRadians(25.0);
    private static final double ARM_SPRING = 9.0;
    /** Largest per-tick change of an arm joint angle. */
    private static final double ARM_RETURN = 0.15;
    private static final double JET_JUMP = 3.0;
    /**
     * Bits 0–7 are the direction, up, down, jump and gallop keys. The gear bits lie outside it, so
     * a gear change alone does not count as a movement key.
     */
    public static final int MOVE_KEYS = 255;
    public static final double MAX_LEAN = Math.toRadians(25.0);
    private static final double LEAN_RATE = 0.03;

    /** Clearance the hull keeps above the ground. */
    static final double HULL_CLEARANCE = 0.6;
    private static final double PARK_CLEARANCE = 0.3;
    private static final double PARK_RATE = 0.04;

    public static int gearOf(int keys) {
        // The 3-bit field gives 0–7 and is clamped to the last gear: a field of 6 selects gear 4.
        return Math.min(GEAR_SPEED.length - 1, (keys >> GEAR_SHIFT) & GEAR_MASK);
    }

    /** The highest gear allowed at this drive RPM. */
    public static int maxGear(float rpm) {
        int g = 0;
        while (g + 1 < GEAR_RPM.length && Math.abs(rpm) >= GEAR_RPM[g + 1]) g++;
        return g;
    }

    public static void tick(WalkerCoreBlockEntity be, ServerSubLevel sub) {
        Level level = be.getLevel();
        if (level == null) return;

        List<LegRuntime> legs = be.walking();
        if (legs.isEmpty()) return;

        // This counts consecutive unpowered ticks; any powered tick resets it.
        be.unpoweredTicks = be.isPowered() ? 0 : be.unpoweredTicks + 1;

        // Climbing logic pauses only while parked with the legs frozen.
        if (!be.parkFrozen || !be.parked) {
            WalkerClimb.update(be, sub, legs, level.getGameTime());
        }

        be.hullOrientation = new Quaterniond(sub.logicalPose().orientation());
        double scale = WalkerFrame.scaleOf(sub.logicalPose());
        be.frameScale = scale;

        // Plan in surface space unless the walker stands upright at unit scale.
        if (be.upright() && Math.abs(scale - 1.0) < 1e-9) {
            plan(be, sub, sub.logicalPose());
        } else {
            WalkerFrame.with(be.toSurface, scale,
                    () -> plan(be, sub, WalkerFrame.pose(sub.logicalPose(), be.toSurface, scale)));
        }
    }

    private static void plan(WalkerCoreBlockEntity be, ServerSubLevel sub, Pose3dc pose) {
        // A frozen park keeps the legs welded until the walker is unparked or the option is off.
        if (be.parkFrozen) {
            if (be.parked && WalkersConfig.staticParkedLegs()) {
                BuiltLegDriver.weldForPark(be, sub);
                return;
            }
            be.parkFrozen = false;
            be.parkSettled = 0;
            BuiltLegDriver.releaseParkWelds(be);
        }

        Level level = be.getLevel();
        List<LegRuntime> legs = be.walking();
        if (level == null || legs.isEmpty()) return;
        for (LegRuntime l : legs) l.reachBudget[0] = LegRuntime.REACH_BUDGET;

        long time = level.getGameTime();
        BlockPos origin = be.getBlockPos();
        int n = legs.size();
        boolean biped = legs.get(0).biped();
        boolean changed = false;

        // Stale input falls back to the latched keys and drops the mouse lean.
        if (time - be.lastInputTime > 10) {
            be.input = be.latchedInput;
            be.leanPitchTarget = 0;
            be.leanRollTarget  = 0;
        }

        boolean powered = be.isPowered();

        // Parked: no input at all. Unpowered: the movement keys are ignored.
        int keys = be.parked ? 0 : (powered ? be.input : (be.input & ~MOVE_KEYS));
        boolean leanAllowed = powered && !be.parked;

        int topGear = Math.min(maxGear(be.driveSpeed()), WalkersConfig.maxGear());
        // The load sees the raw input even when being unpowered strips the movement keys; only
        // parking zeroes it.
        be.setLoad(WalkerEnergy.load(be, legs, be.parked ? 0 : be.input, topGear));

        // Lean moves at most 0.03 per tick towards its target and eases back to zero when leaning
        // is not allowed.
        be.leanRoll  += clamp((leanAllowed ? be.leanRollTarget  : 0) - be.leanRoll,  -LEAN_RATE, LEAN_RATE);
        be.leanPitch += clamp((leanAllowed ? be.leanPitchTarget : 0) - be.leanPitch, -LEAN_RATE, LEAN_RATE);

        // The gear only changes while a movement key is held, and is capped by the drive.
        if ((keys & MOVE_KEYS) != 0) be.gear = gearOf(keys);
        // This runs every tick, so a drive that slows down pulls the gear down even with no key
        // held.
        be.gear = Math.min(be.gear, topGear);

        double standMin = Double.MAX_VALUE, speedMin = Double.MAX_VALUE;
        for (LegRuntime l : legs) {
            LegGait g = l.gait();
            standMin = Math.min(standMin, g.standHeight());
            speedMin = Math.min(speedMin, g.speed());
        }
        // Height trim
        if ((keys & KEY_UP) != 0) be.heightOffset += 0.05;
        if ((keys & KEY_DOWN) != 0) be.heightOffset -= 0.05;
        // Standing height 2 allows −1.2 to +0.3, trimmed 0.05 per tick.
        be.heightOffset = Math.max(-0.6 * standMin, Math.min(0.15 * standMin, be.heightOffset));

        boolean jumpHeld = (keys & KEY_JUMP) != 0;
        // stanceCount is last tick's planted-leg count, assigned further down this method. Four
        // legs need 2 planted; three legs or one leg need 1.
        boolean mayJump = be.airTicks == 0
                && be.stanceCount >= Math.max(1, n / 2);
        if (be.airTicks > 0) be.airTicks--;
        boolean jump = false;
        if (jumpHeld && mayJump && be.jumpVelocity == 0 && be.upright()) {
            if (!be.jumpCharging) be.jumpCharge = 0;
            be.jumpCharging = true;
            be.jumpCharge = Math.min(1.0, be.jumpCharge + 1.0 / JUMP_CHARGE_TICKS);
            // The low four bits are the direction keys.
            be.jumpAim = keys & 0xF;   // keep the aim while the direction keys are masked
        } else if (be.jumpCharging) {
            // Only releasing the key while footed fires the jump.
            be.jumpCharging = false;
            // Charging can also end while the key is still held, when mayJump, an outstanding jump
            // velocity or uprightness fails. The charge is then dropped without a jump, and the
            // next press restarts it from zero.
            jump = !jumpHeld && mayJump;
        }

        // Crouch deeper the fuller the charge.
        be.crouch = be.jumpCharging ? (0.10 + 0.35 * be.jumpCharge) * standMin : 0.0;

        // Lower the body while some leg recently found ground below it out of reach.
        boolean reachDown = false;
        for (LegRuntime l : legs) {
            reachDown |= l.groundBelowOutOfReach
                    && time - l.groundBelowAt < 10;
        }
        double sinkGoal = reachDown && be.upright() && !be.parked ? REACH_SINK * standMin : 0.0;
        // The sink grows at most 0.02 × standMin per tick and recovers at 0.03; a goal of 0.8 with
        // standMin 2 takes 20 ticks.
        be.reachSink += clamp(sinkGoal - be.reachSink, -0.03 * standMin, 0.02 * standMin);

        // Jet-assisted jump: light the jets while charging if the walker can fly but isn't.
        boolean jetReady = WalkerFlight.canFly(legs) && !be.flying && WalkerFuel.hasLava(be)
                && !WalkerFlight.flooded(be, legs);
        // A jetJumpTicks of -1 means the jets are lit for a charge that has not fired yet.
        if (jetReady && be.jumpCharging && !be.jetJump) {
            WalkerFlight.light(be, true);
            be.jetJump = true;
            be.jetJumpTicks = -1;
        }
        if (be.jetJump) {
            if (jump) be.jetJumpTicks = 0;
            else if (be.jetJumpTicks >= 0) be.jetJumpTicks++;
            // Landed means more than 10 ticks since the launch with enough feet down again.
            // Disarmed means the charge ended without firing, because the counter never left -1.
            boolean landed = be.jetJumpTicks > 10 && mayJump;
            boolean disarmed = be.jetJumpTicks < 0 && !be.jumpCharging;
            if (landed || disarmed || be.flying
                    || WalkerFlight.flooded(be, legs)) {
                if (!be.flying) WalkerFlight.light(be, false);
                be.jetJump = false;
            }
        }

        // While charging a jump the direction and gallop keys only aim it.
        int dKeys = be.jumpCharging
                ? (keys & ~(KEY_FORWARD | KEY_BACK | KEY_LEFT | KEY_RIGHT | KEY_GALLOP)) : keys;
        boolean gallop = (dKeys & KEY_GALLOP) != 0 && (dKeys & (KEY_FORWARD | KEY_BACK)) != 0;
        // Gear 2 while galloping gives 2.2 × 1.7 = 3.74.
        double gearMul = GEAR_SPEED[be.gear] * (gallop ? GALLOP_SPEED : 1.0);
        double fwdCmd    = ((dKeys & KEY_FORWARD) != 0 ? 1 : 0) - ((dKeys & KEY_BACK) != 0 ? 1 : 0);
        // Slew-limited so no input edge jolts the body.
        be.throttle += Math.max(-0.08, Math.min(0.08, fwdCmd * be.analogDrive - be.throttle));
        double strafeCmd = ((dKeys & KEY_LEFT)    != 0 ? 1 : 0) - ((dKeys & KEY_RIGHT) != 0 ? 1 : 0);

        boolean crab = (dKeys & KEY_CRAB) != 0;
        boolean keyboardSteering = strafeCmd != 0 && !crab;
        // Dividing by the 0.05 s step turns the turn gathered since the last tick into a rate per
        // second. Zeroing it consumes each input once.
        double mouseTarget = leanAllowed && !keyboardSteering ? be.mouseTurn / 0.05 : 0;
        be.mouseTurn = 0;
        be.mouseTurnRate += (mouseTarget - be.mouseTurnRate) * MOUSE_TURN_SMOOTH;
        // Mouse steering stays active for a few ticks after the last mouse movement.
        if (Math.abs(mouseTarget) > 1e-6) be.mouseTurnTicks = 4;
        else if (be.mouseTurnTicks > 0) be.mouseTurnTicks--;
        boolean mouseSteering = be.mouseTurnTicks > 0 && !keyboardSteering;

        double steerCmd    = keyboardSteering ? strafeCmd * be.analogTurn : 0;
        // Crab translates sideways instead of turning, slewed like the throttle.
        double strafeIntent = crab ? -strafeCmd * be.analogDrive : 0;
        be.strafe += Math.max(-0.08, Math.min(0.08, strafeIntent - be.strafe));
        // 2π/9 per tick, so the gallop bounce in the height target repeats every 9 ticks.
        if (gallop) be.gallopPhase += 0.6981317007977318;

        // Slow the command when the legs fall behind.
        double gaitScale = Math.max(0.1, Math.min(1.0, (2.2 - be.gaitLag) / 1.0));
        Direction facing = be.facing();
        // Horizontal forward direction of the body.
        Vec3 forward = pose.transformNormal(Vec3.atLowerCornerOf(facing.getNormal()));
        forward = new Vec3(forward.x, 0, forward.z);
        // This falls back to −Z when the facing maps to vertical.
        forward = forward.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, -1) : forward.normalize();
        Vector3d bx = pose.orientation().transform(new Vector3d(1, 0, 0));
        double bodyYaw = Math.atan2(-bx.z, bx.x);
        if (!be.yawInitialised) { be.desiredYaw = bodyYaw; be.yawInitialised = true; }

        if (jump) {
            launchJump(be, level, keys | be.jumpAim, forward, standMin,
                    jetReady && WalkerFuel.burn(be, 100.0));
            changed = true;
        }

        // A planted leg near its swivel limit slows turning.
        double swivelUse = 0.0;
        for (LegRuntime l : legs) {
            if (l.state == LegRuntime.State.STANCE && l.grounded) swivelUse = Math.max(swivelUse, l.built.chain.swivelUse(l.built.angles));
        }
        // A swivel use of 0.8 or less turns freely, 0.9 gives 0.65, and 1.0 or more the floor of
        // 0.3.
        double turnScale = clamp(1.0 - 3.5 * (swivelUse - 0.8), 0.3, 1.0);
        // Faster travel turns slower.
        double walking = 1.0 / (1.0 + 0.15 * Math.abs(be.throttle) * gearMul);
        // A lag up to 1.4 gives 1; about 1.82 or more gives the floor of 0.65.
        double turnGait = Math.max(0.65, Math.min(1.0, (2.6 - be.gaitLag) / 1.2));
        be.turnLimit += (turnGait * turnScale - be.turnLimit) * 0.1;

        // Standing in gear 1 with a full limit allows 0.8 rad/s; from a multiplier of 2 up it
        // allows 1.12.
        double maxTurn = TURN_RATE * (0.6 + 0.4 * Math.min(gearMul, 2.0)) * be.turnLimit * walking;
        double desiredTurn = mouseSteering
                ? clamp(be.mouseTurnRate, -MOUSE_TURN_MAX * maxTurn, MOUSE_TURN_MAX * maxTurn)
                : steerCmd * maxTurn;
        double turnAccel = mouseSteering ? MOUSE_TURN_ACCEL : TURN_ACCEL;
        // The keyboard changes the rate by 0.075 rad/s per tick, so reaching 0.8 takes 11 ticks.
        // The mouse changes it by 0.5.
        double yawAccel = clamp(desiredTurn - be.turnRate, -turnAccel * 0.05, turnAccel * 0.05);
        be.turnRate += yawAccel;
        be.yawRate = be.turnRate;
        be.desiredYaw += be.yawRate * 0.05;
        // Keep the desired yaw within 0.3 rad of the body's yaw.
        double yawErr = wrap(be.desiredYaw - bodyYaw);
        // The leash keeps a body that lags its command from building up yaw error it would later
        // swing through.
        if (Math.abs(yawErr) > 0.3) be.desiredYaw = bodyYaw + Math.copySign(0.3, yawErr);

        // World position of the centre of mass.
        Vector3dc comLocal = sub.getMassTracker().getCenterOfMass();
        // Without a mass tracker reading, the core block's centre stands in for the centre of
        // mass.
        Vec3 com = comLocal != null ? pose.transformPosition(new Vec3(comLocal.x(), comLocal.y(), comLocal.z()))
                                    : pose.transformPosition(Vec3.atCenterOf(origin));

        // Commanded body velocity; diagonals are normalised so they don't exceed the gear speed.
        Vec3 intent = forward.scale(be.throttle).add(
                new Vec3(-forward.z, 0, forward.x).scale(be.strafe * CRAB_SPEED));
        // Full throttle with full crab gives a length of 1.22, which is normalised to 1; shorter
        // intents keep their length.
        if (intent.lengthSqr() > 1.0) intent = intent.normalize();
        Vec3 driveVel = intent.scale(speedMin * gearMul);
        boolean idle = Math.abs(be.throttle) < 0.05 && Math.abs(be.strafe) < 0.05
                && steerCmd == 0 && !mouseSteering;
        be.idleTicks = idle ? be.idleTicks + 1 : 0;
        // Any motion clears the settled flags, so the next rest allows one fresh settling step per
        // leg.
        if (!idle) for (LegRuntime l : legs) l.settled = false;

        // Flight, dash and grab read the raw input, not the masked keys, so they still act while
        // parked or unpowered. The freshness test stops a stale latched word from holding them
        // down.
        boolean flightHeld = (be.input & KEY_FLIGHT) != 0 && time - be.lastInputTime <= 10L;
        if (flightHeld && !be.flightKeyHeld) {
            // A climber that cannot fly toggles its suction with the same key.
            if (!WalkerFlight.canFly(legs) && WalkerClimb.canClimb(legs)) {
                be.suctionOff = !be.suctionOff;
                WalkerFlight.tell(be, sub, be.suctionOff
                        ? "let_it_walk.suction.off" : "let_it_walk.suction.on");
                changed = true;
            } else changed |= WalkerFlight.toggle(be, sub, legs, powered);
        }
        be.flightKeyHeld = flightHeld;
        // Dash: charge while held, fire on release.
        boolean dash = (be.input & KEY_DASH) != 0 && time - be.lastInputTime <= 10L;
        if (dash && powered) {
            if (!be.dashKeyHeld) be.dashCharge = 0;
            be.dashCharge = Math.min(1.0, be.dashCharge + 0.05);   // 20 ticks to full
        } else if (be.dashKeyHeld && powered) {
            // Releasing while unpowered never fires. A dash held when power drops is lost, and the
            // next press restarts the charge at 0. Fire strength runs from 0.3 with no charge to
            // 1.0 at full.
            changed |= WalkerDash.fire(be, sub, time, 0.3 + 0.7 * be.dashCharge);
            be.dashCharge = 0;
        }
        be.dashKeyHeld = dash;
        // Grab: toggle once per press.
        boolean grab = (be.input & KEY_GRAB) != 0 && time - be.lastInputTime <= 10L;
        if (grab && !be.grabKeyHeld) WalkerGrab.toggle(be, sub);
        be.grabKeyHeld = grab;
        if (be.dashCarry > 0) be.dashCarry--;
        if (be.flying && (!WalkerFlight.canFly(legs) || !WalkersConfig.jetFlight())) {
            WalkerFlight.stop(be, legs);
            changed = true;
        } else if (be.flying && (!powered || be.parked) && !be.jetsStopping) {
            be.jetsStopping = true;
            WalkerFlight.light(be, false);
            changed = true;
        }
        if (!be.flying) {
            be.flightPitch *= 0.9;
            be.flightRoll *= 0.9;
        }

        // While flying, leg planning is skipped entirely and clients sync every 10 ticks or on
        // change.
        if (be.flying) {
            RigidBodyHandle flyHandle = RigidBodyHandle.of(sub);
            WalkerFlight.tick(be, sub, legs, driveVel,
                    flyHandle != null
                            ? be.toSurface.transform(flyHandle.getLinearVelocity(new Vector3d())).div(be.frameScale)
                            : new Vector3d(),
                    keys, time);
            swingArms(be, legs, pose, origin, forward, facing, time,
                    clamp((Math.abs(be.throttle) * gearMul - 1.0) / 2.0, 0.0, 1.0));
            if (changed || time % 10 == 0) be.syncToClients();
            return;
        }

        WalkerLimbs.update(be, pose, origin);
        // Finished swings land on the ground found under the foot.
        for (LegRuntime l : legs) {
            if (l.state != LegRuntime.State.SWING || time < l.swingStart + l.swingTicks) continue;
            LegGait g = l.gait();
            // The foot lands under where it actually ended up, at the planned height.
            Vec3 dest = l.actualFoot != null ? new Vec3(l.actualFoot.x, l.swingTo.y, l.actualFoot.z) : l.swingTo;
            // A step height of 0.5 starts the probe 1.1 above and reaches 1.4 below the planned
            // height.
            TerrainProbe.Ground land = TerrainProbe.down(level,
                    dest.add(0, g.stepHeight() + FOOT_CLEARANCE, 0),
                    g.stepHeight() * 2.0 + 1.5, sub, l.footHalf(level));
            if (land != null && TerrainProbe.standable(land)) {
                l.anchor = land.point(); l.friction = land.friction();
                l.grounded = true;
                // No footstep sound for a foot re-planted where it lifted off.
                if (l.swingFrom == null || Math.hypot(land.point().x - l.swingFrom.x,
                        land.point().z - l.swingFrom.z) >= SOUND_STEP) {
                    footfall(be, level, land, 1.0f, l, time);
                }
                WalkerGaitBody.footfall(be, l, pose, origin, 1.0, standMin);
            } else {
                // A landing without ground keeps the target as anchor but unplanted, so the
                // hanging-leg logic takes over.
                l.anchor = l.swingTo; l.grounded = false;
            }
            l.state = LegRuntime.State.STANCE;
            l.landedAt = time; changed = true;
        }

        // A planted foot that has slid away from its anchor takes the ground under it as the new anchor.
        for (LegRuntime l : legs) {
            if (l.state != LegRuntime.State.STANCE || l.actualFoot == null || !l.grounded) continue;
            // The slide is measured horizontally; more than 0.45 re-anchors from a probe starting
            // 1 above the old anchor height.
            if (Math.hypot(l.actualFoot.x - l.anchor.x, l.actualFoot.z - l.anchor.z) > 0.45) {
                TerrainProbe.Ground d = TerrainProbe.down(level,
                        new Vec3(l.actualFoot.x, l.anchor.y + 1.0, l.actualFoot.z), 3.0, sub, l.footHalf(level));
                if (d != null && TerrainProbe.standable(d)) {
                    be.skated += Math.hypot(d.point().x - l.anchor.x, d.point().z - l.anchor.z);
                    if (WalkerPhysics.DEBUG) {
                        Vec3 hip = pose.transformPosition(l.hipLocal(origin));
                        TorbeVia.LOGGER.info("[walker-skate] t={} leg {}/{} slid {} landed {} ago swivel={} hipToAnchor={} hipToFoot={} yawRate={} angles={}",
                                time, l.side, l.order, String.format("%.2f", Math.hypot(d.point().x - l.anchor.x, d.point().z - l.anchor.z)),
                                time - l.landedAt, String.format("%.2f", l.built.chain.swivelUse(l.built.angles)),
                        String.format("%.2f", hip.distanceTo(l.anchor)), String.format("%.2f", hip.distanceTo(l.actualFoot)),
                        String.format("%.2f", be.yawRate),
                        Arrays.toString(Arrays.stream(l.built.angles).map(x -> Math.round(Math.toDegrees(x))).toArray()));
                    }
                    l.anchor = d.point(); changed = true;
                }
            }
        }

        // Body velocity in the planning frame.
        RigidBodyHandle handle = RigidBodyHandle.of(sub);
        Vector3d vLin = handle != null ? handle.getLinearVelocity(new Vector3d()) : new Vector3d();
        // The velocity is transformed in place into planning space and divided by the frame scale.
        be.toSurface.transform(vLin).div(be.frameScale);
        double vy = vLin.y;

        double fallDown = Math.max(0, -vy);
        // Driving stays true until 20 idle ticks have passed, so forward error only raises urgency
        // after about a second at rest.
        Vec3 shove = updateUrgency(be, pose, vLin, fallDown, forward, be.idleTicks < 20);
        double urgency = be.urgency;

        int downFeet = 0, stretched = 0;
        for (LegRuntime l : legs) {
            if (l.state != LegRuntime.State.STANCE || l.heldElsewhere() || !l.grounded) continue;
            downFeet++;
            Vec3 hip = pose.transformPosition(l.hipLocal(origin));
            if (hip.distanceTo(l.anchor) > l.comfortReach(origin)) stretched++;
        }
        // The body is rising with most planted legs overstretched: it is being lifted.
        boolean lifted = be.upright() && vy > LIFT_SPEED && be.heightError < -LIFT_MARGIN
                && downFeet > 0 && 2 * stretched >= downFeet;
        // Travelling down the slope.
        boolean descending = be.upright() && driveVel.lengthSqr() > 1.0e-4
                && be.terrainNormal.x * driveVel.x + be.terrainNormal.z * driveVel.z
                        > 0.05 * driveVel.length();
        int holdingFeet = downFeet;
        for (LegRuntime l : legs) {
            if (l.state != LegRuntime.State.STANCE || l.heldElsewhere()) continue;
            Vec3 hip = pose.transformPosition(l.hipLocal(origin));
            boolean overstretched = l.grounded
                    && hip.distanceTo(l.anchor) > l.comfortReach(origin);
            // The descending release only lets go of a trailing foot that sits above the neutral
            // foot height. It stops once two holding feet would remain, because holdingFeet drops
            // with each release.
            if (overstretched && (lifted || (descending
                    && l.anchor.y > hip.y - l.gait().standHeight()
                    && trailing(l, hip, driveVel) && holdingFeet > 2))) {
                be.lostFooting++;
                l.grounded = false; l.outOfReachTicks = 0;
                holdingFeet--;
                changed = true;
            }
            // Beyond the chain's reach the foot lets go, except briefly when it stepped down.
            boolean steppedDown = l.anchor.y < hip.y - 0.5 * l.gait().standHeight();
            if (l.grounded && hip.distanceTo(l.anchor) > l.built.chain.reach() + 0.35) {
                if (vy < -3.0 || !steppedDown || ++l.outOfReachTicks > 12) {
                    be.lostFooting++;
                    l.grounded = false; l.outOfReachTicks = 0;
                    changed = true;
                }
            } else l.outOfReachTicks = 0;
            // Re-probe a planted anchor; two misses in a row lose the footing.
            if (l.grounded) {
                // The probe starts 0.5 above the anchor and reaches 0.5 below it. One miss is
                // tolerated; the second in a row releases the foot.
                TerrainProbe.Ground a = TerrainProbe.down(level,
                        l.anchor.add(0, 0.5, 0), 1.0, sub);
                if (a != null) l.missedGround = 0;
                else if (++l.missedGround >= 2) { l.grounded = false; l.missedGround = 0; changed = true; }
            }
            if (l.grounded) {
                l.hangLift = 0;
                l.takeoff = null;
                continue;
            }
            // A hanging leg rests at its hang pose, lifted over any ground under it.
            l.reachForGround = !be.upright() || be.climbing;
            Vec3 dock = pose.transformPosition(l.hangFootLocal(origin));
            TerrainProbe.Ground floor = TerrainProbe.down(level,
                    new Vec3(dock.x, hip.y, dock.z),
                    Math.max(0.5, hip.y - dock.y) + 1.0 + fallDown * 0.05,
                    sub, l.footHalf(level));
            // The foot is lifted so it sits 0.05 above the floor under its hang pose.
            double want = floor == null ? 0
                    : Math.max(0, floor.point().y + 0.05 - dock.y);
            // The lift rises at half the gap per tick and settles at a quarter.
            l.hangLift += (want - l.hangLift)
                    * (want > l.hangLift ? 0.5 : 0.25);
            // While launched or rising fast, the foot follows its airborne pose and never plants.
            if (be.airTicks > 0 || vy > 1.0) {
                l.anchor = pose.transformPosition(
                        l.airFootLocal(origin, time, pose::transformPositionInverse));
                continue;
            }
            // Otherwise try to plant it on the ground under its hang pose.
            TerrainProbe.Ground snap = TerrainProbe.down(level,
                    new Vec3(dock.x, hip.y, dock.z),
            Math.max(0.5, hip.y - dock.y) + Math.max(0.3, fallDown * 0.1), sub, l.footHalf(level));
            if (l.footingCooldown > 0) l.footingCooldown--;
            // A hard fall above 2 overrides the cooldown, so feet can catch a fast drop straight
            // after an air step.
            boolean ready = l.footingCooldown == 0 || fallDown > 2.0;
            if (!ready || snap == null || !TerrainProbe.standable(snap)) { l.anchor = dock; continue; }
            // Unless reaching for ground, the hang pose plants only on ground at or above its
            // lifted height, less TOUCH, and within comfort reach. Both allowances grow with fall
            // speed: at fallDown 4 they are 0.35 below and 0.2 extra reach.
            if (!l.reachForGround && !(snap.point().y >= dock.y + l.hangLift - TOUCH
                    - fallDown * 0.05
                    && hip.distanceTo(snap.point()) <= l.comfortReach(origin)
                            + Math.min(0.5, fallDown * 0.05))) {
                l.anchor = dock; continue;
            }
            l.anchor = snap.point(); l.friction = snap.friction();
            l.grounded = true; changed = true;
            // The sound needs a fall above 2. Its weight runs from 1 to 2, reaching 2 at fallDown
            // 8; fallDown 4 gives 1.5.
            if (fallDown > 2.0) footfall(be, level, snap,
                    1.0f + (float) Math.min(1.0, fallDown / 8.0), l, time);
            WalkerGaitBody.footfall(be, l, pose, origin, 1.0 + Math.min(1.0, fallDown / 8.0), standMin);
        }

        // Entering or leaving park changes how far the feet spread.
        if (be.parked != be.spreadForParked) {
            be.spreadForParked = be.parked;
            for (LegRuntime m : legs) {
                m.spread = be.parked ? parkSpread(legs, m, origin) : Vec3.ZERO;
                m.settled = false;
            }
            changed = true;
        }
        // Step towards an unwanted shove to catch it.
        Vec3 capture = shove.scale(0.45 * Math.min(1.0, urgency * 2.0));
        // How badly each stance leg needs to step.
        record Need(LegRuntime l, double need, Vec3 aim, Vec3 hip) {}
        List<Need> needs = new ArrayList<>();
        double globalLag = 0;
        for (LegRuntime l : legs) {
            if (l.state != LegRuntime.State.STANCE || l.heldElsewhere()) continue;
            // Resting legs still step when urgency exceeds 0.5.
            if (time < l.quietUntil && urgency <= 0.5) continue;   // resting after a futile step
            LegGait g = l.gait();
            Vec3 hip = pose.transformPosition(l.hipLocal(origin));
            Vec3 neutral = pose.transformPosition(l.neutralLocal(origin));
            // Ideal foothold: half a stride ahead of the neutral spot along this leg's travel.
            Vec3 r = neutral.subtract(com);
            // This is the neutral spot's own velocity: drive velocity plus yaw rate about Y
            // crossed with its offset from the centre of mass.
            Vec3 travel = driveVel.add(be.yawRate * r.z, 0, -be.yawRate * r.x);
            // Half a second of that travel, capped at the leg's half stride.
            double stride = Math.min(travel.length() * 0.5, l.maxHalfStride());
            Vec3 chase = travel.lengthSqr() > 1.0e-9 ? travel.normalize().scale(stride) : Vec3.ZERO;
            Vec3 aim = neutral.add(chase.x + capture.x, 0, chase.z + capture.z);
            double delta = Math.hypot(l.anchor.x - aim.x, l.anchor.z - aim.z);
            double allow = Math.max(g.stride() * STEP_TRIGGER, 1.5 * stride);
            // Example: a gait stride of 1 and a stride of 0.3 allow 0.7, so a delta of 0.7 gives
            // need 1. Urgency 0.5 raises that to 1.3. The 0.2 floor keeps tiny allowances from
            // exploding.
            double need = (delta / Math.max(0.2, allow)) * (1.0 + 0.6 * urgency);
            double[] fr = legFrame(l, pose, origin, l.anchor);
            // An offset of 0.54 from the leg's plane alone gives need 1.
            if (g.planar()) need = Math.max(need, Math.abs(fr[2] - l.planeOffset()) / 0.54);
            // A need of 3 clears both the 2.5 rest exemption and the 2.0 support check, so a
            // hanging leg steps as soon as a swing slot is free.
            if (!l.grounded) need = Math.max(need, 3.0);
            // Blocked trailing legs, or legs facing water, count at most 1 towards the lag.
            else globalLag = Math.max(globalLag,
                    ((be.upright() ? l.blockedTicks > 1 : be.climbing && l.blockedTicks > 4)
                            && (trailing(l, hip, driveVel)
                            || be.upright() && waterAt(level, new Vec3(aim.x,
                                    hip.y - g.standHeight() - 1.0, aim.z))))
                            ? Math.min(need, 1.0) : need);
            // 2.5 is the level at which the resting cap below no longer applies and the
            // support-polygon check is skipped.
            if (!l.reachableLocal(fr, origin, 0.6)) need = Math.max(need, 2.5);
            // A leg twisted near its swivel limit wants to step.
            double twist = l.built.chain.swivelUse(l.built.angles);
            // A swivel use of 0.9 gives 1.3.
            if (twist > 0.75) need = Math.max(need, 1.0 + 2.0 * (twist - 0.75));
            // At rest, one settling step towards the neutral spot.
            if (idle && be.idleTicks > 15 && !l.settled && delta > SETTLE_DISTANCE) need = Math.max(need, 1.05);
            // Legs clipping blocks want to step; checked on a staggered schedule.
            if ((time + l.order * 3L + (l.side > 0 ? 1 : 0)) % 8 == 0
                    && LegCollision.hitsBlocks(level,
                            LegCollision.joints(l, pose, origin, l.anchor)))
                need = Math.max(need, 1.6);
            // Minimum rest after landing before a non-urgent step.
            int settle = urgency > 0.3 ? REST_SCRAMBLING : idle ? REST_STANDING : (int) Math.max(2L,
                    Math.round(REST_WALKING / Math.max(1.0, gearMul)
                    / (1.0 + 2.0 * Math.min(1.0, Math.abs(be.yawRate)))));
            // Capping at 0.99 drops the leg from needs, which requires 1.0, until the rest time
            // has passed.
            if (need < 2.5 && time - l.landedAt < settle) need = Math.min(need, 0.99);
            if (need >= 1.0) needs.add(new Need(l, need, aim, hip));
        }
        // Probe the ground ahead of each leg to anticipate the floor height and its slope.
        double floorSum = 0;
        int floorCnt = 0;
        List<Double> floorSlopes = new ArrayList<>();
        for (LegRuntime l : legs) {
            // Any swinging leg holds the lag at 1 or more.
            if (l.state == LegRuntime.State.SWING) globalLag = Math.max(globalLag, 1.0);
            Vec3 neutral = pose.transformPosition(l.neutralLocal(origin));
            // The probe looks at most 0.5 s ahead. A half stride of 0.6 at speed 2 gives 0.3 s.
            double look = Math.min(LEAD_TIME, l.maxHalfStride()
                    / Math.max(1.0e-6, driveVel.length()));
            Vec3 ahead  = neutral.add(driveVel.x * look, 0, driveVel.z * look);
            Vec3 hip = pose.transformPosition(l.hipLocal(origin));
            double climb = climbHeight(l);
            TerrainProbe.Ground cur = TerrainProbe.downFromAbove(level,
                    new Vec3(ahead.x, hip.y + climb, ahead.z), l.gait().standHeight() * 1.6 + 0.7 + climb, sub);
            if (cur == null || !TerrainProbe.standable(cur)) continue;
            floorSum += cur.point().y;
            floorCnt++;
            if (driveVel.lengthSqr() > 0.01) {
                TerrainProbe.Ground under = TerrainProbe.downFromAbove(level,
                        new Vec3(neutral.x, hip.y + climb, neutral.z), l.gait().standHeight() * 1.6 + 0.7 + climb, sub);
                if (under != null && TerrainProbe.standable(under)) {
                    // The floor's height change per second of travel; negative means it drops.
                    floorSlopes.add((cur.point().y - under.point().y) / look);
                }
            }
        }
        // Median rate at which the floor drops along the travel, limited by the drive speed.
        double fall = 0.0;
        // Needs at least half the legs and never fewer than 2 samples. The lower middle value is
        // used, and only drops count, down to −1.2 × drive speed.
        if (be.upright() && floorSlopes.size() >= Math.max(2, legs.size() / 2)) {
            floorSlopes.sort(null);
            double med = floorSlopes.get((floorSlopes.size() - 1) / 2);
            fall = Math.max(-1.2 * driveVel.length(), Math.min(0.0, med));
        }
        // The fall rate eases 25% per tick towards the new value.
        be.groundFallRate += (fall - be.groundFallRate) * 0.25;
        be.gaitLag = globalLag;
        if (WalkerPhysics.DEBUG && time % 20 == 0) {
            StringBuilder dm = new StringBuilder();
            for (Need nd : needs) {
                double[] ff = legFrame(nd.l, pose, origin, nd.l.anchor);
                dm.append(String.format(Locale.ROOT, " [%d/%d need=%.2f reach=%s local=(%.2f %.2f %.2f) dist=%.2f/%.2f]",
                        nd.l.side, nd.l.order, nd.need, anchorReachable(nd.l, pose, origin),
                        ff[0], ff[1], ff[2],
                        Math.sqrt(ff[0]*ff[0]+ff[1]*ff[1]+ff[2]*ff[2]), nd.l.built.chain.reach()));
            }
            TorbeVia.LOGGER.info("[walker-gait] t={} lag={} gaitScale={} swinging={}{}",
                    time, String.format("%.2f", globalLag), String.format("%.2f", gaitScale),
                    legs.stream().filter(l -> l.state == LegRuntime.State.SWING).count(), dm);
        }
        // Most-needy first.
        needs.sort(Comparator.comparingDouble(nd -> -nd.need()));
        // A galloping quadruped bounds: two legs swing and opposite legs may lift together.
        boolean bound = gallop && n == 4;
        // Examples: a biped or tripod swings 1 leg, a quadruped 1 or 2 from gear 2, and a hexapod
        // 3; a bounding quadruped swings 2.
        int swingCap = bound ? 2 : n <= 3 ? 1 : n == 4 ? (be.gear >= 2 ? 2 : 1) : n / 2;
        // Required support margin for the remaining feet; relaxed when fast, galloping or self-balancing.
        double safety = !be.selfBalancing() && !gallop && !(gearMul >= 2.0) ? (n >= 6 ? 0.05 : -0.35) : -1.0;
        if (urgency > 0.5) {
            // Urgency raises the cap to half the legs on walkers with four or more.
            if (n >= 4) swingCap = Math.max(swingCap, n / 2);
            safety = -1.0;
        }
        int off = 0;
        for (LegRuntime l : legs) if (l.state == LegRuntime.State.SWING) off++;
        // Straight-line travel direction, used to reject backward steps.
        Vec3 straight = driveVel.horizontalDistance() > 0.05
                && Math.abs(be.yawRate) < 0.15 && urgency <= 0.5
                ? new Vec3(driveVel.x, 0, driveVel.z).normalize() : null;
        // findFoothold reads this to reject backward candidates. It is set, possibly to null,
        // before every step search.
        TRAVEL.set(straight);
        // While launched, or rising with no foot down, no leg starts a swing.
        boolean airborne = be.airTicks > 0
                || legs.stream().noneMatch(m -> m.grounded) && vy > 0.5;
        for (Need pick : needs) {
            if (off >= swingCap || airborne) break;
            LegRuntime l = pick.l;
            if (neighbourSwinging(legs, l, bound)) continue;
            // While a hand holds another leg, lift only if some other foot is planted on its own.
            if (n >= 2 && urgency <= 0.5 && l.grounded && heldByHand(legs, l)) {
                boolean other = false;
                for (LegRuntime o : legs) if (o != l && o.state == LegRuntime.State.STANCE
                        && o.grounded && o.manualFoot == null) other = true;
                if (!other) continue;
            }
            // Keep the centre of mass over the remaining feet unless the step is urgent.
            if (n >= 3 && pick.need < 2.0) {
                List<double[]> support = new ArrayList<>();
                for (LegRuntime o : legs) if (o != l && o.state == LegRuntime.State.STANCE && o.grounded)
                    support.add(new double[]{o.anchor.x, o.anchor.z});
                if (SupportPolygon.margin(support, com.x, com.z) < safety) continue;
            }
            LegGait g = l.gait();
            // Foot speed scales with gear, gallop, urgency and the turn rate at this hip.
            double footSpeed = Math.max(3.0, g.speed() * 2.5) * Math.pow(gearMul, 0.85) * (gallop ? 1.3 : 1.0)
                    * (1.0 + 1.5 * urgency)
                    * (1.0 + clamp(Math.abs(be.yawRate)
                        * l.hipLocal(origin).subtract(Vec3.atCenterOf(origin)).horizontalDistance() / 2.5, 0.0, 2.0));
            Vec3 from = l.grounded ? l.anchor : l.footWorld(time);
            // The body speed is the larger of the measured speed and the commanded speed after
            // gaitScale.
            double bodySpeed = Math.max(Math.hypot(vLin.x, vLin.z),
                    driveVel.length() * gaitScale);
            double stride = from.distanceTo(pick.aim);
            // Pace the swing to the body's speed when walking normally.
            double paced = idle || bodySpeed < 0.3 || urgency > 0.5
                    ? 0.0 : clamp(0.35 * stride / bodySpeed,
                            0.15, 0.4 * LegRuntime.sizeScale(l.built.chain.reach()));
            // At least 0.15 s, which is 3 ticks.
            double swingTime = Math.max(Math.max(0.15, stride / footSpeed), paced);
            // Aim where the body will be when the foot lands.
            Vec3 bodyShift = new Vec3(vLin.x, 0, vLin.z).scale(swingTime);
            Vec3 aim = pick.aim.add(bodyShift);
            TerrainProbe.Ground foot = findFoothold(level, sub, pose, origin, legs, l, pick.hip, aim, bodyShift);
            // Retry with shorter steps, then around the neutral spot.
            Vec3 neutral = pose.transformPosition(l.neutralLocal(origin));
            // Candidates at 70% and then 40% of the way from the neutral spot to the aim, with the
            // lead scaled to match.
            for (double part : new double[]{0.7, 0.4}) {
                if (foot != null) break;
                foot = findFoothold(level, sub, pose, origin, legs, l, pick.hip, neutral.lerp(aim, part), bodyShift.scale(part));
            }
            if (foot == null) foot = findFoothold(level, sub, pose, origin, legs, l, pick.hip, neutral, Vec3.ZERO);
            // Then fixed step lengths from the foot towards the aim.
            if (foot == null && l.grounded) {
                Vec3 dir = new Vec3(aim.x - from.x, 0, aim.z - from.z);
                // Step lengths of 1.0, 1.6 and 0.6 straight from the current foot towards the aim,
                // tried in that order.
                if (dir.lengthSqr() > 1.0e-6) for (double step : new double[]{1.0, 1.6, 0.6}) {
                    foot = findFoothold(level, sub, pose, origin, legs, l, pick.hip,
                            from.add(dir.normalize().scale(step)), Vec3.ZERO);
                    if (foot != null) break;
                }
            }
            // A step that barely advances while water lies ahead is treated as blocked.
            if (foot != null && l.grounded && be.upright() && straight != null
                    && (foot.point().x - from.x) * straight.x + (foot.point().z - from.z) * straight.z < FUTILE_STEP
                    && waterAt(level, new Vec3(aim.x, pick.hip.y - g.standHeight() - 1.0, aim.z))) {
                foot = null;
                l.blockedTicks = Math.max(l.blockedTicks, 1);
            }
            // A blocked leg with ground somewhere below (or trailing, or over water) swings into the air.
            if (foot == null && be.upright() && !idle && l.grounded && l.blockedTicks >= 1) {
                int holding = 0;
                for (LegRuntime o : legs) if (o != l && o.state == LegRuntime.State.STANCE && o.grounded) holding++;
                boolean behind = trailing(l, pick.hip, driveVel);
                boolean water = waterAt(level, new Vec3(aim.x, pick.hip.y - g.standHeight() - 1.0, aim.z));
                boolean groundBelow = behind || water || TerrainProbe.down(level,
                        new Vec3(aim.x, pick.hip.y, aim.z), g.standHeight() * 3.0 + 2.0, sub) != null;
                boolean forwards = straight == null
                        || (aim.x - from.x) * straight.x + (aim.z - from.z) * straight.z >= -BACK_SHUFFLE;
                if ((holding >= 1 || !heldByHand(legs, l)) && groundBelow && forwards) {
                    Vec3 air = new Vec3(aim.x, pick.hip.y - g.standHeight(), aim.z);
                    l.swingFrom = from;
                    l.swingTo = air;
                    l.swingTicks = (int) Math.max(3L,
                            Math.min(Math.round(14.0 * LegRuntime.sizeScale(l.built.chain.reach())),
                            Math.round(Math.max(from.distanceTo(air) / footSpeed, paced) * 20.0)));
                    l.swingHeight = g.stepHeight();
                    l.swingStart = time;
                    l.state = LegRuntime.State.SWING;
                    l.blockedTicks = 0;
                    // The cooldown outlasts the swing by 10 ticks, so the foot is not snapped to
                    // the ground under its hang pose straight away.
                    l.footingCooldown = LegRuntime.FOOTING_COOLDOWN + l.swingTicks;
                    be.stepCount++;
                    be.airSteps++;
                    off++;
                    changed = true;
                    continue;
                }
            }
            if (foot == null) {
                l.blockedTicks++; be.blockedTotal++;
                // A trailing leg that stays blocked lets go if enough other feet hold.
                if (l.grounded && l.blockedTicks > (be.upright() ? 1 : 4) && trailing(l, pick.hip, driveVel)) {
                    int held = 0;
                    for (LegRuntime o : legs) if (o != l && o.state == LegRuntime.State.STANCE && o.grounded) held++;
                    // An upright walker needs 2 other planted feet. Otherwise it needs at least
                    // half the legs rounded up and never fewer than 2; 6 legs need 3.
                    if (held >= (be.upright() ? 2 : Math.max(2, (n + 1) / 2))) {
                        l.grounded = false; l.blockedTicks = 0; l.footingCooldown = LegRuntime.FOOTING_COOLDOWN; be.letGo++; changed = true;
                    }
                }
                continue;
            }
            double drift = from.distanceTo(foot.point());
            // Too short a step to be worth it: rest the leg for a while.
            if (drift < FUTILE_STEP && urgency <= 0.5) { l.quietUntil = time + (idle ? QUIET_STANDING : QUIET_WALKING); continue; }
            if (straight != null && l.grounded
                    && (foot.point().x - from.x) * straight.x + (foot.point().z - from.z) * straight.z < -BACK_SHUFFLE)
                be.backSteps++;
            l.swingFrom = from; l.swingTo = foot.point();
            double swingSecs = Math.max(drift / footSpeed, paced);
            // Ticks are the swing seconds × 20, never above round(14 × sizeScale), and at least 3,
            // or 2 when urgent.
            l.swingTicks = (int) Math.max(urgency > 0.5 ? 2L : 3L,
                    Math.min(Math.round(14.0 * LegRuntime.sizeScale(l.built.chain.reach())),
                    Math.round(swingSecs * 20.0)));
            // Lift at least the step height and clear the ground between the two footholds.
            double lift = Math.min(0.1 * drift, 0.3 * g.standHeight());
            l.swingHeight = Math.max(Math.max(g.stepHeight(), lift)
                    * (1.0 - 0.4 * urgency), clearance(level, sub, from, foot.point(), g) + 0.3);
            l.swingStart = time; l.state = LegRuntime.State.SWING;
            be.swingTicksTotal += l.swingTicks; be.swingHeightTotal += l.swingHeight;
            if (idle) l.settled = true;
            l.blockedTicks = 0; be.stepCount++; off++; changed = true;
        }
        // Offset of the planted hips' centre from all hips' centre.
        double ax = 0, az = 0, sx = 0, sz = 0;
        int standing = 0;
        for (LegRuntime l : legs) {
            Vec3 hipW = pose.transformPosition(l.hipLocal(origin));
            ax += hipW.x / n;
            az += hipW.z / n;
            if (l.state == LegRuntime.State.STANCE && l.grounded) {
                sx += hipW.x;
                sz += hipW.z;
                standing++;
            }
        }
        // This is zero for bipeds and when all or none of the legs are planted.
        be.supportShift = standing > 0 && standing < n && !biped
                ? new Vec3(sx / standing - ax, 0, sz / standing - az) : Vec3.ZERO;

        double anchorY = 0, hipY = 0, stand = 0, frictionSum = 0, vaultSum = 0;
        int stance = 0;
        List<double[]> anchors = new ArrayList<>();
        List<Vec3> plantedFeet = new ArrayList<>();
        int blocked = 0;
        for (LegRuntime l : legs) {
            if (l.blockedTicks > 10) blocked++;
            if (l.state != LegRuntime.State.STANCE || !l.grounded) continue;
            stance++;
            plantedFeet.add(l.anchor);
            Vec3 hip = pose.transformPosition(l.hipLocal(origin));
            TerrainProbe.Ground under = TerrainProbe.downFromAbove(level,
                    hip.add(0, 1.0, 0), l.gait().standHeight() * 2.0 + 3.0, sub);
            // Height comes from the ground under the hip where it is standable, otherwise from the
            // anchor.
            anchorY += under != null && TerrainProbe.standable(under) ? under.point().y : l.anchor.y;
            vaultSum += l.gait().standHeight() * vault(l, pose, origin, hip);
            hipY += hip.y;
            stand += l.gait().standHeight();
            frictionSum += l.friction;
            anchors.add(new double[]{l.anchor.x, l.anchor.z});
        }
        be.stanceCount = stance;
        be.unsupportedTicks = stance > 0 ? 0 : be.unsupportedTicks + 1;
        updateParkDrop(be, level, sub, pose, origin, standMin, time);
        updateBodyMotion(be, legs, pose, origin, vLin, forward, standMin, stance > 0 && be.airTicks == 0 && !be.parked, time);
        if (stance > 0) {
            double groundY = anchorY / stance;
            // Blend in the floor ahead; a biped looks further ahead when the floor rises.
            if (floorCnt > 0) {
                double ahead = floorSum / floorCnt;
                double blend = biped && ahead > groundY ? 0.75 : 0.5;
                // The floor ahead can lower the target by at most 0.35 × standMin. Example: ground
                // 10, ahead 8, standMin 2 gives blend 9, raised to the limit 9.3.
                groundY = Math.max(groundY - 0.35 * standMin, (1.0 - blend) * groundY + blend * ahead);
            }
            double bounce = gallop ? 0.06 * standMin * Math.sin(be.gallopPhase) : 0.0;
            be.heightError = groundY + vaultSum / stance + be.heightOffset - be.parkDrop - be.crouch - be.reachSink + bounce + be.motionBob - hipY / stance;
            // Never ask for more height than every planted leg can reach.
            double reachCap = Double.MAX_VALUE;
            for (LegRuntime l : legs) {
                if (l.state != LegRuntime.State.STANCE || !l.grounded) continue;
                Vec3 hip = pose.transformPosition(l.hipLocal(origin));
                double horizontal = Math.hypot(hip.x - l.anchor.x, hip.z - l.anchor.z);
                // This keeps the hip within a 0.95 fraction of the chain reach (0.99 for bipeds).
                // Reach 3 at a horizontal 1.8 allows a hip 2.4 above the anchor.
                double rr = (biped ? 0.99 : 0.95) * l.built.chain.reach();
                reachCap = Math.min(reachCap, l.anchor.y
                        + Math.sqrt(Math.max(0.0, rr * rr - horizontal * horizontal)) - hip.y);
            }
            be.heightError = Math.min(be.heightError, reachCap);
            // Keep the hull clear of the ground under and ahead of it; the rear is ignored going downhill.
            Vec3 way = driveVel.lengthSqr() > 1.0e-4
                    ? driveVel.normalize().scale(1.5 + 0.5 * driveVel.length()) : Vec3.ZERO;
            double[] raise = hullClearanceRaise(be, level, sub, pose, way);
            boolean downhill = way != Vec3.ZERO && be.terrainNormal.x * way.x
                    + be.terrainNormal.z * way.z > 0.05 * way.length();
            // The rear raise is capped at the legs' reach. The front raise may exceed that cap by
            // 0.5. Neither applies while parked.
            double behind = downhill ? Double.NEGATIVE_INFINITY : Math.min(raise[1], reachCap);
            if (!be.parked) be.heightError = Math.max(be.heightError,
                    Math.max(Math.min(raise[0], reachCap + 0.5), behind));
            if (WalkerPhysics.DEBUG && be.hullClearance < 0.3) {
                TorbeVia.LOGGER.info("[walker-belly] t={} clearance={} raise={} hErr={} vy={} stance={} support={} tiltY={}",
                        time, String.format("%.2f", be.hullClearance), String.format("%.2f/%.2f", raise[0], raise[1]),
                        String.format("%.2f", be.heightError),
                        String.format("%.2f", vy), stance, String.format("%.2f", be.supportScale), String.format("%.3f", be.terrainNormal.y));
            }
            be.friction = frictionSum / stance;
        }
        double margin = SupportPolygon.margin(anchors, com.x, com.z);
        // Walkers with fewer than three legs always count as supported.
        be.comSupported = n < 3 || margin > -0.05;
        int hanging = 0;
        for (LegRuntime l : legs) {
            l.hangTicks = l.state == LegRuntime.State.STANCE && !l.grounded ? l.hangTicks + 1 : 0;
            if (l.hangTicks > 15) hanging++;
        }
        // With too few planted feet, meaning under half the legs rounded up and never under 2, or
        // any leg hanging over 15 ticks, support fades with the margin. A margin of −0.8 or more
        // keeps 1.0, −1.2 gives 0.5, and the floor is 0.15.
        be.supportScale = (!be.selfBalancing() && (stance < Math.max(2, (n + 1) / 2) || hanging != 0))
                ? Math.max(0.15, Math.min(1.0, 1.0 + (margin + 0.8) / 0.8))
                : 1.0;
        be.supportPoint = anchors.isEmpty() ? null : centroid(plantedFeet);
        be.tippingOver = false;
        // A biped on one foot with the other hanging tips over once its CoM leaves the foot.
        if (biped && stance == 1 && hanging >= 1 && !plantedFeet.isEmpty() && be.airTicks == 0
                && !heldByHand(legs, null)) {
            Vec3 p = plantedFeet.get(0);
            double d = Math.hypot(com.x - p.x, com.z - p.z);
            if (d > 0.6) {
                // A centre of mass 1.2 from the foot gives 0.5; the floor is 0.15.
                be.supportScale = Math.max(0.15, 1.0 - (d - 0.6) / 1.2);
                be.comSupported = false;
                be.tippingOver = true;
            }
        }
        updateTerrainNormal(be, plantedFeet, sagTowardsHangingLegs(legs, pose, origin));

        // Slow down while legs are blocked or too few feet are planted.
        double speedScale = gaitScale;
        // Blocked means a leg blocked for more than 10 ticks. With both slowdowns, speed is
        // gaitScale × 0.15.
        if (blocked > 0) speedScale *= 0.3;
        if (stance < Math.max(1, n / 2)) speedScale *= 0.5;
        be.targetVelocity.set(driveVel.x * speedScale, 0, driveVel.z * speedScale);

        swingArms(be, legs, pose, origin, forward, facing, time,
                clamp((Math.abs(be.throttle) * gearMul - 1.0) / 2.0, 0.0, 1.0));

        // Sync every 10 ticks while moving, every 40 at rest, and on any change.
        int syncEvery = !(Math.abs(be.throttle) > 0.01) && !(Math.abs(be.strafe) > 0.01)
                && be.yawRate == 0.0 ? 40 : 10;
        if (changed || time % syncEvery == 0) be.syncToClients();
    }

    /**
     * Eases the terrain normal towards a plane fitted through the planted feet, tilted by the sag
     * towards hanging legs. With one or two feet planted the normal is held.
     */
    static void updateTerrainNormal(WalkerCoreBlockEntity be, List<Vec3> stanceWorld,
            Vec3 sag) {
        // With no planted feet the target stays straight up, so the normal eases back to level at
        // 12% per tick.
        Vector3d target = new Vector3d(0, 1, 0);
        if (stanceWorld.size() >= 3) {
            double cx = 0, cy = 0, cz = 0;
            for (Vec3 p : stanceWorld) { cx += p.x; cy += p.y; cz += p.z; }
            cx /= stanceWorld.size(); cy /= stanceWorld.size(); cz /= stanceWorld.size();
            // Least-squares plane through the feet, lightly regularised towards level.
            double ridge = 0.5;
            double sUU = 0.5, sVV = 0.5, sUV = 0.0, sUH = 0.0, sVH = 0.0;
            for (Vec3 p : stanceWorld) {
                double u = p.x - cx, h = p.y - cy, w = p.z - cz;
                sUU += u * u; sVV += w * w; sUV += u * w; sUH += u * h; sVH += w * h;
            }
            double det = sUU * sVV - sUV * sUV;
            if (det > 1.0e-9) {
                double a = (sUH * sVV - sVH * sUV) / det;     // d(height)/d(x)
                double b = (sVH * sUU - sUH * sUV) / det;     // d(height)/d(z)
                target.set(-a * TILT_FOLLOW, 1.0, -b * TILT_FOLLOW).normalize();
                double maxSin = Math.sin(MAX_TILT), h = Math.hypot(target.x, target.z);
                // A slope of 1 gives a normal tilted about 42°, which is pulled back to MAX_TILT
                // at 35° while keeping its direction.
                if (h > maxSin) { double k = maxSin / h; target.set(target.x * k, Math.cos(MAX_TILT), target.z * k); }
            }
        } else if (stanceWorld.size() > 0) {
            return;     // too few feet to fit a plane: hold the current normal
        }
        // The identity test works because sagTowardsHangingLegs returns the shared Vec3.ZERO
        // constant whenever there is no sag.
        if (sag != Vec3.ZERO) target.add(sag.x, 0, sag.z).normalize();
        be.terrainNormal.lerp(target, 0.12).normalize();
        if (WalkerPhysics.DEBUG && be.getLevel() != null && be.getLevel().getGameTime() % 20 == 0) {
            StringBuilder dm = new StringBuilder();
            for (Vec3 p : stanceWorld) dm.append(String.format(Locale.ROOT, " (%.2f %.2f %.2f)", p.x, p.y, p.z));
            TorbeVia.LOGGER.info("[walker-tilt] n=({}, {}, {}) feet{}",
                    String.format("%.3f", be.terrainNormal.x), String.format("%.3f", be.terrainNormal.y), String.format("%.3f", be.terrainNormal.z), dm);
        }
    }

    /** Largest lean towards hanging legs. */
    static final double MAX_SAG = Math.toRadians(20.0);

    /**
     * The horizontal slope the body sags by towards its hanging stance legs: from the centre of the
     * planted hips towards the centre of all stance hips, growing with the share of hanging legs.
     * Zero when no leg hangs or none is planted.
     */
    static Vec3 sagTowardsHangingLegs(List<LegRuntime> legs, Pose3dc pose, BlockPos origin) {
        double cx = 0, cz = 0, sx = 0, sz = 0;
        int n = 0, stance = 0, swayed = 0;
        for (LegRuntime l : legs) {
            if (l.state != LegRuntime.State.STANCE || l.heldElsewhere()) continue;
            Vec3 hip = pose.transformPosition(l.hipLocal(origin));
            cx += hip.x; cz += hip.z; n++;
            if (l.grounded) { sx += hip.x; sz += hip.z; stance++; } else swayed++;
        }
        if (swayed == 0 || stance == 0) return Vec3.ZERO;
        double hx = cx / n - sx / stance, hz = cz / n - sz / stance;
        double horizontal = Math.hypot(hx, hz);
        if (horizontal < 0.001) return Vec3.ZERO;     // no horizontal offset to lean along
        // Four legs with one hanging sag 10°, a slope of 0.18; half or more of the legs hanging
        // gives the full 20°.
        double sag = MAX_SAG * Math.min(1.0, 2.0 * swayed / legs.size());
        double k = Math.tan(sag) / horizontal;
        return new Vec3(hx * k, 0, hz * k);
    }

    @Nullable
    private static Vec3 centroid(List<Vec3> pts) {
        if (pts.isEmpty()) return null;
        double x = 0, y = 0, z = 0;
        for (Vec3 p : pts) { x += p.x; y += p.y; z += p.z; }
        return new Vec3(x / pts.size(), y / pts.size(), z / pts.size());
    }

    /** Plays a footstep, at most once per {@link #SOUND_GAP} ticks. */
    static void footfall(WalkerCoreBlockEntity be, Level level, TerrainProbe.Ground g, float weight,
            LegRuntime landed, long now) {
        // A last footstep time that lies in the future, because game time moved backwards, does
        // not mute the sound; it plays and resets the timestamp.
        if (now - be.lastFootstep < SOUND_GAP && now >= be.lastFootstep) return;
        be.lastFootstep = now;
        // The probe is in planning space; the sound plays in the world.
        g = new TerrainProbe.Ground(WalkerFrame.toWorld(g.point()),
                WalkerFrame.toWorldDirection(g.normal()),
                g.state(), g.friction());
        Vec3 pos = g.point();
        level.playSound(null, pos.x, pos.y, pos.z, ModContent.FOOTSTEP.get(),
                SoundSource.BLOCKS, 0.8f * weight, 0.8f + level.random.nextFloat() * 0.4f);
    }

    /**
     * Whether a leg that must not swing together with this one is swinging: a same-side neighbour,
     * or the opposite leg at the same position unless bounding. With three legs or fewer, any
     * swinging leg counts.
     */
    private static boolean neighbourSwinging(List<LegRuntime> legs, LegRuntime self, boolean bounding) {
        for (LegRuntime o : legs) {
            if (o == self || o.state != LegRuntime.State.SWING) continue;
            // Same side with orders one apart.
            boolean sameSideAdjacent = o.side == self.side && Math.abs(o.order - self.order) == 1;
            boolean opposite = !bounding && o.side != self.side && o.order == self.order;
            // The size test comes last, so on three or fewer legs any other swinging leg blocks
            // this one.
            if (sameSideAdjacent || opposite || legs.size() <= 3) return true;
        }
        return false;
    }

    /** A foot position in the leg's own frame, relative to its hip and rotated by its base yaw. */
    static double[] legFrame(LegRuntime leg, Pose3dc pose, BlockPos origin, Vec3 footWorld) {
        Vec3 d = pose.transformPositionInverse(footWorld).subtract(leg.hipLocal(origin));
        double c = Math.cos(leg.baseYaw), s = Math.sin(leg.baseYaw);
        // Index 0 lies along the leg's reach direction (cos baseYaw, 0, −sin baseYaw) in plot
        // space, index 1 is height above the hip, and index 2 runs along (sin baseYaw, 0, cos
        // baseYaw).
        return new double[] { d.x * c - d.z * s, d.y, d.x * s + d.z * c };
    }

    private static boolean anchorReachable(LegRuntime leg, Pose3dc pose, BlockPos origin) {
        return reachable(leg, pose, origin, leg.anchor);
    }

    /** Whether the leg can reach the given world point. */
    static boolean reachable(LegRuntime leg, Pose3dc pose, BlockPos origin, Vec3 footWorld) {
        return leg.reachableLocal(legFrame(leg, pose, origin, footWorld), origin);
    }

    /** Straight travel direction for the current tick, or null; used to reject backward footholds. */
    private static final ThreadLocal<Vec3> TRAVEL = new ThreadLocal<>();

    /** How far a planted foot may step back against straight travel. */
    private static final double BACK_SHUFFLE = 0.6;

    private static final double BIPED_FOOT = 0.6;

    /**
     * Searches candidate points around the target for a standable foothold the leg can reach and
     * returns the best scoring one, or null.
     */
    @Nullable
    private static TerrainProbe.Ground findFoothold(Level level, ServerSubLevel sub, Pose3dc pose,
                                                    BlockPos origin, List<LegRuntime> legs,
                                                    LegRuntime leg, Vec3 hip, Vec3 coverageCentre,
                                                    Vec3 lead) {
        LegGait g = leg.gait();
        if (g.planar()) {
            // Move the target back onto the plane a planar leg moves in.
            double[] r = legFrame(leg, pose, origin, coverageCentre.subtract(lead));
            Vec3 toe = pose.transformNormal(new Vec3(Math.sin(leg.baseYaw), 0, Math.cos(leg.baseYaw)));
            // The offset from the leg's plane is measured where the body will be at landing, minus
            // the lead, and removed along the leg's across axis.
            coverageCentre = coverageCentre.subtract(toe.scale(r[2] - leg.planeOffset()));
        }
        // Candidate offsets: the target first, then along the plane (planar legs) or in rings around it.
        List<double[]> ring = new ArrayList<>();
        ring.add(new double[]{ 0, 0 });
        if (g.planar()) {
            Vec3 h = pose.transformNormal(new Vec3(Math.cos(leg.baseYaw), 0, -Math.sin(leg.baseYaw)));
            Vec3 hz = new Vec3(h.x, 0, h.z).normalize();
            // Planar legs try the target and then 16 points along the reach direction, alternating
            // sides out to ±3.
            for (double k : new double[] { 0.3, -0.3, 0.6, -0.6, 0.9, -0.9,
                    1.2, -1.2, 1.6, -1.6, 2.0, -2.0, 2.5, -2.5, 3.0, -3.0 })
                ring.add(new double[]{ hz.x * k, hz.z * k });
        } else {
            // Other legs try the target plus three rings of 8 at radii 0.35, 0.7 and 1.05, making
            // 25 candidates.
            for (double r : new double[]{ 0.35, 0.7, 1.05 }) for (int k = 0; k < 8; k++) {
                double a = k * Math.PI / 4 + r;   // each ring rotated a little against the previous
                ring.add(new double[]{ Math.cos(a) * r, Math.sin(a) * r });
            }
        }
        double neutralY = hip.y - g.standHeight();
        // The probe reaches at least a chain reach plus 0.5 below the hip.
        double depth = Math.max(g.standHeight() + g.stepHeight() * 2.0 + 1.5, leg.built.chain.reach() + 0.5);
        double maxHip = leg.built.chain.reach() * 1.05;
        double climb = climbHeight(leg);
        TerrainProbe.Ground best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        int[] dm = new int[5];   // rejections: noGround, unreachable, cone, nearFeet; and accepted
        double[] dropUnreach = null;
        for (double[] p : ring) {
            double x = coverageCentre.x + p[0], z = coverageCentre.z + p[1];
            // This is a horizontal hip distance beyond 1.05 × chain reach, checked before any
            // probing.
            if (Math.hypot(x - hip.x, z - hip.z) > maxHip) { dm[1]++; continue; }
            if (tooCloseToOtherFeet(legs, leg, new Vec3(x, 0, z))) { dm[3]++; continue; }
            // Don't step a planted foot backwards against straight travel.
            Vec3 vel = TRAVEL.get();
            if (vel != null && leg.grounded && (x - leg.anchor.x) * vel.x + (z - leg.anchor.z) * vel.z < -BACK_SHUFFLE) { dm[2]++; continue; }
            Vec3 top = new Vec3(x, hip.y + climb, z);
            // The probe starts climb above the hip, so steps up are found; its depth is trimmed
            // 0.3.
            TerrainProbe.Ground g2 = TerrainProbe.downFromAbove(level, top, depth + climb - 0.3, sub, leg.footHalf(level));
            if (g2 == null || !TerrainProbe.standable(g2)) { dm[0]++; continue; }
            // Judge reach where the body will be at touchdown.
            Vec3 atLanding = g2.point().subtract(lead);
            double[] fr = legFrame(leg, pose, origin, atLanding);
            double extra = 0;
            if (!leg.reachableLocal(fr, origin)) {
                // Ground below the neutral height is still accepted, at a penalty, if lowering the
                // body a little would bring it into reach.
                double sink = 0.35 * g.standHeight();
                // Ground at or above the neutral height is rejected outright when unreachable.
                // Lower ground passes at a penalty of 0.5 if raising the foot by 0.35 ×
                // standHeight in the leg frame, which is what lowering the body by that much does,
                // brings it into reach.
                if (g2.point().y >= neutralY
                        || !leg.reachableLocal(new double[]{ fr[0], fr[1] + sink, fr[2] }, origin)) {
                    if (dropUnreach == null) dropUnreach = fr;
                    dm[1]++; continue;
                }
                extra += 0.5;
            }
            // Non-planar legs keep the foot outward and within 70° of the leg's direction.
            if (!g.planar() && (fr[0] < 0.3 * g.reach() || Math.abs(Math.atan2(fr[2], fr[0])) > Math.toRadians(70))) {
                dm[2]++; continue;
            }
            dm[4]++;
            List<Vec3> joints = LegCollision.joints(leg, pose, origin, g2.point());
            if (LegCollision.hitsBlocks(level, joints)) extra += 2.5;
            // Example: a 0.7 offset, 0.3 below neutral, with normal y 0.9, scores −0.7 − 0.18 −
            // 0.15 = −1.03. A block collision costs 2.5 more.
            double score = -Math.hypot(p[0], p[1])
                    - 0.6 * Math.abs(g2.point().y - neutralY)   // prefer the neutral height
                    - 1.5 * (1.0 - g2.normal().y)               // prefer flat ground
                    - extra;
            if (score > bestScore) { bestScore = score; best = g2; }
            // A clean, flat spot close to the target ends the search.
            if (extra == 0 && Math.hypot(p[0], p[1]) <= 0.4
                    && Math.abs(g2.point().y - neutralY) < 0.5 && g2.normal().y > 0.95) break;
        }
        leg.lastFoothold = best != null ? best.point() : null;
        if (best == null) {
            // This is set only when the search fails. It is true when the first candidate rejected
            // for reach lay more than a stand height below the hip, and it feeds the body sink for
            // the next 10 ticks.
            leg.groundBelowOutOfReach = dropUnreach != null && dropUnreach[1] < -g.standHeight();
            if (leg.groundBelowOutOfReach) leg.groundBelowAt = level.getGameTime();
        }
        if (best == null && WalkerPhysics.DEBUG) {
            double[] t = legFrame(leg, pose, origin, coverageCentre);
            TorbeVia.LOGGER.info("[walker-foothold] leg {}/{}: none (noGround={} unreachable={} cone={} nearFeet={}) target local=({}, {}, {}) first unreachable={}",
                    leg.side, leg.order, dm[0], dm[1], dm[2], dm[3],
                    String.format("%.2f", t[0]), String.format("%.2f", t[1]), String.format("%.2f", t[2]),
                    dropUnreach == null ? "-" : String.format("(%.2f, %.2f, %.2f)", dropUnreach[0], dropUnreach[1], dropUnreach[2]));
        }
        return best;
    }

    /** How far above the hip ground probes start, so a foot can find a step up. */
    private static double climbHeight(LegRuntime leg) {
        // Stand height 2 starts probes 1.2 above the hip; the minimum is 0.3.
        return Math.max(0.3, 0.6 * leg.gait().standHeight());
    }

    /** Whether the leg's anchor lies behind its hip relative to the heading. */
    private static boolean trailing(LegRuntime leg, Vec3 hip, Vec3 heading) {
        // This is always false when the heading is shorter than 0.01.
        return heading.lengthSqr() > 1.0e-4
                && (leg.anchor.x - hip.x) * heading.x + (leg.anchor.z - hip.z) * heading.z < 0;
    }

    /** Whether the point lies within 0.6 horizontally of another leg's foot or swing target. */
    private static boolean tooCloseToOtherFeet(List<LegRuntime> legs, LegRuntime self, Vec3 p) {
        for (LegRuntime o : legs) {
            if (o == self) continue;
            // A swinging leg is judged by its swing target, not its old anchor.
            Vec3 w = o.state == LegRuntime.State.SWING ? o.swingTo : o.anchor;
            if (Math.hypot(w.x - p.x, w.z - p.z) < 0.6) return true;
        }
        return false;
    }

    private static boolean waterAt(Level level, Vec3 framePoint) {
        return level.getFluidState(BlockPos.containing(
                WalkerFrame.toWorld(framePoint))).is(FluidTags.WATER);
    }

    /** Whether any leg other than {@code self} is positioned by hand. */
    private static boolean heldByHand(List<LegRuntime> legs, LegRuntime self) {
        for (LegRuntime o : legs) if (o != self && o.manualFoot != null) return true;
        return false;
    }

    /** How far the ground between {@code a} and {@code b} rises above the higher of the two. */
    private static double clearance(Level level, ServerSubLevel sub, Vec3 a, Vec3 b, LegGait g) {
        double top = Math.max(a.y, b.y);
        double cast = g.stepHeight() * 3.0 + 1.0;
        double worst = 0.0;
        // It samples the quarter, half and three-quarter points. It returns 0 when nothing rises
        // above the higher foothold, and it sees rises of up to 3 × stepHeight + 1.
        for (int k = 1; k <= 3; k++) {
            Vec3 s = a.lerp(b, k / 4.0);
            TerrainProbe.Ground g2 = TerrainProbe.down(level, new Vec3(s.x, top + cast, s.z), cast + 1.0, sub);
            if (g2 != null) worst = Math.max(worst, g2.point().y - top);
        }
        return worst;
    }

    /**
     * Updates {@code be.urgency} from unwanted horizontal velocity, unwanted tilt and recovery from a
     * hard landing, and returns the unwanted horizontal velocity.
     */
    private static Vec3 updateUrgency(WalkerCoreBlockEntity be, Pose3dc pose, Vector3d vLin,
                                      double fallDown, Vec3 forward, boolean driving) {
        Vec3 residual = new Vec3(vLin.x - be.targetVelocity.x, 0, vLin.z - be.targetVelocity.z);
        // While driving, only the sideways part counts.
        if (driving) residual = residual.subtract(forward.scale(residual.dot(forward)));
        // Tilt away from the terrain normal, less the lean that was asked for.
        Vector3d localUp = pose.orientation().transform(new Vector3d(0, 1, 0));
        // The tilt can go negative when a lean was asked for; lean then stays at 0.
        double tilt = Math.acos(clamp(localUp.dot(be.terrainNormal)
                / Math.max(1e-9, be.terrainNormal.length()), -1.0, 1.0))
                - Math.hypot(be.leanRoll + be.motionRoll, be.leanPitch + be.motionPitch);
        // This is set every tick while the condition holds, so the 20 ticks count from the moment
        // the fall slows or a foot lands.
        if (fallDown > 4.0 && be.stanceCount == 0) be.recoverTicks = 20;   // falling fast with no feet down
        else if (be.recoverTicks > 0) be.recoverTicks--;
        // A residual of 0.7 gives 0 and 2.2 gives 1. A tilt of 0.14 rad gives 0 and 0.39 gives 1.
        double kick  = clamp((residual.length() - 0.7) / 1.5, 0.0, 1.0);
        double lean  = clamp((tilt - 0.14) / 0.25, 0.0, 1.0);
        double fall  = be.recoverTicks > 0 && fallDown < 2.0 ? 0.7 : 0.0;
        double raw = Math.max(Math.max(kick, lean), fall);
        // Ties go to kick, then lean. The cause keeps its old value while raw is 0.3 or less.
        if (raw > 0.3) be.urgencyCause = raw == kick ? 1 : raw == lean ? 2 : 3;
        // Rise at once, decay slowly.
        be.urgency = raw >= be.urgency ? raw : Math.max(raw, be.urgency - 0.05);
        be.lastFallSpeed = fallDown;
        return residual;
    }

    /**
     * Swings arms against the stride of the legs on their side, or steers them from a control desk
     * wired to one of their joints.
     */
    private static void swingArms(WalkerCoreBlockEntity be, List<LegRuntime> legs, Pose3dc pose,
                                  BlockPos origin, Vec3 forward, Direction facing, long time, double run) {
        if (be.parkFrozen) return;
        Vec3 fwdPlot = Vec3.atLowerCornerOf(facing.getNormal());
        // This iterates every leg, not just the walking list, because arms are chosen by the arm
        // flag.
        for (LegRuntime a : be.legs) {
            if (!a.arm || a.built.angles.length == 0 || a.heldElsewhere()) continue;
            // sideJoint −2 marks the side joint as not yet searched. steerArm runs the search on
            // first desk input.
            if (a.armBase == null) { findArmJoints(a, fwdPlot); a.sideJoint = -2; }
            int[] steer = armInput(be, a);
            if (steer != null) { steerArm(a, steer, Vec3.atLowerCornerOf(facing.getClockWise().getNormal())); continue; }
            // Stride phase of the legs on this arm's side, or the opposite side mirrored if it has none.
            double sum = 0; int count = 0;
            for (boolean sameSide : new boolean[]{ true, false }) {
                if (count > 0) break;
                for (LegRuntime l : legs) {
                    // This parses as (l.side == a.side) != sameSide. The first pass keeps the legs
                    // on the arm's side, the second the legs on the other side, and the second
                    // pass runs only when the first found none.
                    if (l.side == a.side != sameSide) continue;
                    Vec3 spot = pose.transformPosition(l.neutralLocal(origin));
                    Vec3 foot = l.footWorld(time);
                    double along = ((foot.x - spot.x) * forward.x + (foot.z - spot.z) * forward.z) / l.maxHalfStride();
                    sum += sameSide ? along : -along; count++;
                }
            }
            double raw = count == 0 ? 0 : clamp(sum / count, -1.0, 1.0);
            // Swing about a slowly tracked centre so a constant offset doesn't hold the arm out.
            a.armSwingCentre += (raw - a.armSwingCentre) * 0.03;
            double stride = clamp(raw - a.armSwingCentre, -1.0, 1.0);
            double[] base = a.armBase;
            for (int i = 0; i < base.length; i++) if (i != a.shoulder && i != a.elbow)
                a.built.angles[i] += clamp(base[i] - a.built.angles[i], -ARM_RETURN, ARM_RETURN);
            // Joints marked still don't swing; refreshed every 10 ticks.
            if (a.stillJoints == null || time % 10 == 0) a.stillJoints = stillJoints(be, a);
            boolean stillShoulder = a.stillJoints[a.shoulder];
            boolean stillElbow    = a.elbow >= 0 && a.stillJoints[a.elbow];
            // At full run the swing amplitude is 60°. With no forward joint found, armForwardSign
            // stays 0 and the shoulder does not swing.
            double amp = ARM_SWING + ARM_SWING_RUN * run;
            double swingTarget = stillShoulder ? 0 : -stride * amp * a.armForwardSign;
            double[] s = spring(a.armSwing, a.armSwingVel, swingTarget);
            a.armSwing = s[0]; a.armSwingVel = s[1];
            a.built.angles[a.shoulder] += clamp(base[a.shoulder] + a.armSwing - a.built.angles[a.shoulder],
                    -ARM_RETURN, ARM_RETURN);
            if (a.elbow >= 0) {
                // Bend the elbow more when moving, running, and when the arm swings forward.
                double moving = clamp(Math.abs(stride) * 3.0 + run, 0.0, 1.0);
                double ahead = clamp(a.armSwing * a.armForwardSign / amp, 0.0, 1.0);
                double bendTarget = stillElbow ? 0
                        : a.elbowForwardSign * moving * (ELBOW_BEND + ELBOW_BEND_RUN * run + ELBOW_SWING * ahead);
                double[] e = spring(a.elbowBend, a.elbowBendVel, bendTarget);
                a.elbowBend = e[0]; a.elbowBendVel = e[1];
                a.built.angles[a.elbow] += clamp(base[a.elbow] + a.elbowBend - a.built.angles[a.elbow],
                        -ARM_RETURN, ARM_RETURN);
            }
        }
    }

    /** Largest angle a desk can steer an arm joint by. */
    private static final double ARM_STEER = Math.toRadians(75);

    /** Input from a control desk corded to one of the arm's joints, or null if there is none. */
    private static int[] armInput(WalkerCoreBlockEntity be, LegRuntime a) {
        if (be.getLevel() == null) return null;
        for (int j = 0; j < a.built.joints.size(); j++) {
            BlockPos at = BlockPos.containing(a.built.joints.get(j).parentPlot);
            if (!be.getLevel().isLoaded(at)
                    || !(be.getLevel().getBlockEntity(at) instanceof LegJointBlockEntity joint)) continue;
            for (int p = 0; p < 2; p++) {
                UUID id = joint.cord(p);
                CordLinks.End end = id == null ? null : CordLinks.other(joint, id);
                if (end == null || !(end.be() instanceof ControlDeskBlockEntity desk)) continue;
                int[] in = desk.armInput(end.port());
                if (in != null) return in;
            }
        }
        return null;
    }

    /**
     * Steers the arm from desk input: up/down drives the shoulder, left/right the side joint (or the
     * elbow if there is none); other joints return to rest.
     */
    private static void steerArm(LegRuntime a, int[] in, Vec3 rightPlot) {
        if (a.sideJoint == -2) findSideJoint(a, rightPlot);
        double[] base = a.armBase;
        // A difference of 15 between opposing inputs gives a full ARM_STEER of 75°.
        double up = (in[0] - in[1]) / 15.0;
        double across = (in[3] - in[2]) / 15.0;
        int sideJ = a.sideJoint >= 0 ? a.sideJoint : a.elbow;
        double sideSign = a.sideJoint >= 0 ? a.sideSign : a.elbowForwardSign;
        for (int i = 0; i < base.length; i++) if (i != a.shoulder && i != sideJ)
            a.built.angles[i] += clamp(base[i] - a.built.angles[i], -ARM_RETURN, ARM_RETURN);
        double[] s = spring(a.armSwing, a.armSwingVel,
                up * ARM_STEER * (a.armForwardSign == 0 ? 1 : a.armForwardSign));
        a.armSwing = s[0]; a.armSwingVel = s[1];
        a.built.angles[a.shoulder] += clamp(base[a.shoulder] + a.armSwing - a.built.angles[a.shoulder],
                -ARM_RETURN, ARM_RETURN);
        if (sideJ >= 0) {
            double[] t = spring(a.sideTurn, a.sideTurnVel,
                    across * ARM_STEER * (sideSign == 0 ? 1 : sideSign));
            a.sideTurn = t[0]; a.sideTurnVel = t[1];
            a.built.angles[sideJ] += clamp(base[sideJ] + a.sideTurn - a.built.angles[sideJ],
                    -ARM_RETURN, ARM_RETURN);
        }
    }

    /** Picks the joint, other than the shoulder, that best moves the hand sideways. */
    private static void findSideJoint(LegRuntime a, Vec3 rightPlot) {
        double[] base = a.armBase;
        int n = base.length;
        double[][] axes = new double[n][];
        double[][] pts = a.built.chain.forward(base, axes);
        double[] hand = pts[n];
        a.sideJoint = -1;
        // A joint must move the hand sideways with a factor above 0.3 to be chosen. Otherwise
        // sideJoint is −1 and the elbow takes the left/right input.
        double best = 0.3;
        for (int j = 0; j < n; j++) {
            if (j == a.shoulder) continue;
            Vec3 line = new Vec3(hand[0] - pts[j][0], hand[1] - pts[j][1], hand[2] - pts[j][2]);
            Vec3 sweep = new Vec3(axes[j][0], axes[j][1], axes[j][2]).cross(line);
            // This is a sweep magnitude under 0.5.
            if (sweep.lengthSqr() < 0.25) continue;   // barely moves the hand
            double out = sweep.normalize().dot(rightPlot);
            if (Math.abs(out) > best) { best = Math.abs(out); a.sideJoint = j; a.sideSign = Math.signum(out); }
        }
    }

    /** Which of the arm's joints are marked still. */
    private static boolean[] stillJoints(WalkerCoreBlockEntity be, LegRuntime a) {
        boolean[] still = new boolean[a.built.angles.length];
        if (be.getLevel() == null) return still;
        // Joints beyond the built joint list stay false.
        for (int i = 0; i < still.length && i < a.built.joints.size(); i++) {
            BlockPos at = BlockPos.containing(a.built.joints.get(i).parentPlot);
            still[i] = be.getLevel().isLoaded(at)
                    && be.getLevel().getBlockEntity(at) instanceof LegJointBlockEntity j && j.still();
        }
        return still;
    }

    /** One tick of a critically damped spring, with the rate clamped. */
    private static double[] spring(double angle, double vel, double goal) {
        // This is a semi-implicit Euler step at 0.05 s with a stiffness of 9 rad/s. The velocity
        // clamp limits the spring angle to 0.25 rad per tick, and callers limit the joint further
        // to ARM_RETURN.
        vel += (ARM_SPRING * ARM_SPRING * (goal - angle) - 2.0 * ARM_SPRING * vel) * 0.05;
        vel = clamp(vel, -5.0, 5.0);
        return new double[]{ angle + vel * 0.05, vel };
    }

    /**
     * Finds the arm's shoulder (the first joint that swings the hand forward) and elbow (the next
     * such joint more than 1.5 from the shoulder) in the rest pose.
     */
    static void findArmJoints(LegRuntime a, Vec3 fwdPlot) {
        // The rest offsets are used only when they match the joint count; otherwise the current
        // angles serve as the rest pose.
        double[] base = a.built.restOffsets.length == a.built.angles.length
                ? a.built.restOffsets.clone() : a.built.angles.clone();
        a.armBase = base;
        int n = base.length;
        double[][] axes = new double[n][];
        double[][] pts = a.built.chain.forward(base, axes);
        double[] hand = pts[n];
        // If no joint qualifies, the shoulder stays 0 with sign 0 and the elbow stays −1.
        a.shoulder = 0;
        a.armForwardSign = 0;
        a.elbow = -1;
        for (int j = 0; j < n; j++) {
            Vec3 line = new Vec3(hand[0] - pts[j][0], hand[1] - pts[j][1], hand[2] - pts[j][2]);
            Vec3 sweep = new Vec3(axes[j][0], axes[j][1], axes[j][2]).cross(line);
            if (sweep.lengthSqr() < 0.25) continue;   // barely moves the hand
            double forward = sweep.normalize().dot(fwdPlot);
            if (Math.abs(forward) < 0.3) continue;   // moves the hand sideways, not forward
            if (a.armForwardSign == 0) {
                a.shoulder = j;
                a.armForwardSign = Math.signum(forward);
            } else if (Vector3d.distance(pts[j][0], pts[j][1], pts[j][2],
                    pts[a.shoulder][0], pts[a.shoulder][1], pts[a.shoulder][2]) > 1.5) {
                a.elbow = j;
                a.elbowForwardSign = Math.signum(forward);
                break;
            }
        }
    }

    /**
     * Launches a jump whose height grows with the charge (tripled with jets), pushed along the aimed
     * direction, and lifts every leg off for the flight.
     */
    private static void launchJump(WalkerCoreBlockEntity be, Level level, int keys, Vec3 forward,
                                   double standMin, boolean jets) {
        List<LegRuntime> legs = be.walking();
        double g = WalkerPhysics.fallGravity(level);
        // The low jump is held between 1 and 3; the high jump at least 1 above that and at most
        // 12.
        double low = clamp(0.35 * standMin, 1.0, 3.0);
        double high = clamp(2.0 * standMin, low + 1.0, 12.0);
        // Example: standMin 2 gives low 1 and high 4. A half charge gives 2.5, or 7.5 with jets.
        double height = (low + (high - low) * be.jumpCharge) * (jets ? JET_JUMP : 1.0);
        be.jumpVelocity = Math.sqrt(2.0 * g * height * be.frameScale);
        double ahead = ((keys & KEY_FORWARD) != 0 ? 1 : 0) - ((keys & KEY_BACK)  != 0 ? 1 : 0);
        // Right is positive here, with left subtracted.
        double side  = ((keys & KEY_RIGHT)   != 0 ? 1 : 0) - ((keys & KEY_LEFT)  != 0 ? 1 : 0);
        Vec3 aim = forward.scale(ahead).add(new Vec3(-forward.z, 0, forward.x).scale(side));
        // The horizontal push is tan 32°, about 0.62, times the launch speed, and it is null when
        // no direction was aimed.
        be.jumpPush = aim.lengthSqr() > 1.0e-6
                ? aim.normalize().scale(be.jumpVelocity * Math.tan(JUMP_ANGLE))
                : null;
        be.jumpCharge = 0;
        // Five air ticks block both planting and a new jump charge until they count down.
        be.airTicks = 5; be.crouch = 0;
        // Time of flight in ticks, so the feet don't land before the body.
        int flight = (int) Math.ceil(40.0 * be.jumpVelocity / Math.max(0.001, g));
        long now = level.getGameTime();
        for (LegRuntime l : legs) {
            l.takeoff = l.actualFoot != null ? l.actualFoot : l.footWorld(now);
            l.takeoffTime = now;
            l.flightTicks = flight;
            l.state = LegRuntime.State.STANCE;
            l.grounded = false;
        }
    }

    /** Largest bank into a turn. */
    private static final double MOTION_TILT = Math.toRadians(3.5);
    /** Body dip per swinging leg, as a fraction of the stand height. */
    private static final double MOTION_DIP = 0.15;
    /** How strongly the hip height follows the leg's vault over its foot. */
    private static final double VAULT = 0.7;

    /**
     * Hip height factor from how far the hip has moved past the foot compared to its neutral
     * position, like a leg vaulting over its foot.
     */
    private static double vault(LegRuntime l, Pose3dc pose, BlockPos origin, Vec3 hip) {
        double stand = l.gait().standHeight();
        // Legs shorter than 0.5 keep a factor of 1.
        if (stand < 0.5) return 1.0;
        Vec3 neutral = pose.transformPosition(l.neutralLocal(origin));
        double h0 = Math.hypot(hip.x - neutral.x, hip.z - neutral.z);
        double d = Math.hypot(hip.x - l.anchor.x, hip.z - l.anchor.z);
        double r2 = stand * stand + h0 * h0;
        double height = Math.sqrt(Math.max(0.25 * r2, r2 - d * d));
        // Example: stand 2, a neutral hip over the neutral spot and the foot 1 away gives a height
        // of 1.73, a ratio of 0.87 and a factor of 0.91. The ratio is held between 0.85 and 1.05.
        return 1.0 + VAULT * (clamp(height / stand, 0.85, 1.05) - 1.0);
    }

    /** Banks the body into turns and dips it while legs swing. */
    private static void updateBodyMotion(WalkerCoreBlockEntity be, List<LegRuntime> legs,
                                         Pose3dc pose, BlockPos origin, Vector3d vLin, Vec3 fwd,
                                         double standMin, boolean footed, long time) {
        double forward = vLin.x * fwd.x + vLin.z * fwd.z;
        int swingLeft = 0, swingRight = 0;
        for (LegRuntime l : legs) {
            if (l.state != LegRuntime.State.SWING) continue;
            if (l.side < 0) swingLeft++; else swingRight++;
        }
        double n = Math.max(1, legs.size());
        double moving = clamp(Math.abs(forward) / 2.0 + Math.abs(be.yawRate), 0.0, 1.0);
        double bank = 0, bob = 0;
        if (footed) {
            // Example: 1 rad/s of yaw at forward speed 2 asks for −0.08 rad, clamped to ±3.5°,
            // about ±0.061.
            bank = clamp(-be.yawRate * forward * 0.04, -MOTION_TILT, MOTION_TILT);
            // Example: 2 of 4 legs swinging at full movement with standMin 2 dips by 0.15.
            bob = -MOTION_DIP * standMin * (swingLeft + swingRight) / n * moving;
        }
        be.motionBank += (bank - be.motionBank) * 0.15;
        be.motionDip += (bob - be.motionDip) * 0.2;
        WalkerGaitBody.update(be, legs, pose, origin, fwd, standMin, footed, be.motionBank, time);
        be.motionBob += be.motionDip;
    }

    /**
     * How far a parked leg's foot spreads outward: away from the centre of the hips, or along the
     * leg's direction for planar legs (none if that direction points across the outward one).
     */
    private static Vec3 parkSpread(List<LegRuntime> legs, LegRuntime self, BlockPos origin) {
        double cx = 0, cz = 0;
        for (LegRuntime l : legs) {
            Vec3 h = l.hipLocal(origin);
            cx += h.x / legs.size();
            cz += h.z / legs.size();
        }
        Vec3 hip = self.hipLocal(origin);
        Vec3 out = new Vec3(hip.x - cx, 0, hip.z - cz);
        Vec3 reachDir = new Vec3(Math.cos(self.baseYaw), 0, -Math.sin(self.baseYaw));
        if (out.lengthSqr() < 0.01) out = reachDir;
        out = out.normalize();
        if (self.gait().planar()) {
            double s = out.dot(reachDir);
            // A planar leg whose reach direction lies within about 17° of square to the outward
            // direction gets no spread.
            if (Math.abs(s) < 0.3) return Vec3.ZERO;
            out = reachDir.scale(Math.signum(s));
        }
        // At least 0.7, or 0.2 × reach for long legs; reach 5 gives 1.0.
        return out.scale(Math.max(0.7, 0.2 * self.gait().reach()));
    }

    /**
     * Lowers a parked walker towards the ground, as far as the hull clearance and the legs' reach
     * allow, and freezes the legs once the drop has settled if static parked legs are enabled.
     */
    private static void updateParkDrop(WalkerCoreBlockEntity be, Level level, ServerSubLevel sub,
                                       Pose3dc pose, BlockPos origin, double standMin, long time) {
        if (!be.parked) {
            be.parkGoal = 0;
            be.parkFrozen = false;
            be.parkSettled = 0;
        } else {
            // While frozen, the drop is held exactly, because this returns before the slew below.
            if (be.parkFrozen) return;
            if (time % 5 == 0) {
                // Clearance under the hull's corners and centre.
                BoundingBox3ic box = sub.getPlot().getBoundingBox();
                double clearance = Double.MAX_VALUE;
                double[][] columns = {
                        {box.minX(), box.minZ()}, {box.maxX(), box.minZ()},
                        {box.minX(), box.maxZ()}, {box.maxX(), box.maxZ()},
                        {(box.minX() + box.maxX()) / 2.0, (box.minZ() + box.maxZ()) / 2.0}};
                for (double[] c : columns) {
                    // Each column is probed from the block-centred bottom of the hull to a depth
                    // of 8. With no ground under any column, the drop allowance is 0.6 × standMin.
                    Vec3 bottom = pose.transformPosition(new Vec3(c[0] + 0.5, box.minY(), c[1] + 0.5));
                    TerrainProbe.Ground g = TerrainProbe.down(level, bottom, 8.0, sub);
                    if (g != null) clearance = Math.min(clearance, bottom.y - g.point().y);
                }

                double extra = clearance == Double.MAX_VALUE ? 0.6 * standMin : clearance - PARK_CLEARANCE;
                // Limit the drop to what every planted leg can still reach, by bisection.
                if (extra > 0 && !legsReach(be, pose, origin, extra)) {
                    double lo = 0, hi = extra;
                    // Five halvings leave the result within 1/32 of the allowance below the true
                    // limit. lo is always a drop that was reached, or 0.
                    for (int iter = 0; iter < 5; iter++) {
                        double mid = (lo + hi) / 2.0;
                        if (legsReach(be, pose, origin, mid)) {
                            lo = mid;
                        } else {
                            hi = mid;
                        }
                    }
                    extra = lo;
                }
                // This uses last tick's heightError and is held between 0 and 0.9 × standMin.
                be.parkGoal = clamp(be.parkDrop + be.heightError + extra, 0, 0.9 * standMin);
            }
        }
        // The drop moves at 0.04 per tick, so 0.8 takes 20 ticks. When unparked the goal is 0 and
        // the body rises back at the same rate.
        be.parkDrop += clamp(be.parkGoal - be.parkDrop, -PARK_RATE, PARK_RATE);
        if (be.parked && !be.parkFrozen && WalkersConfig.staticParkedLegs()) {
            boolean atGoal = Math.abs(be.parkGoal - be.parkDrop) < 0.02;
            be.parkSettled = atGoal ? be.parkSettled + 1 : 0;
            // The legs freeze after 20 consecutive ticks within 0.02 of the goal.
            if (be.parkSettled >= 20) be.parkFrozen = true;
        }
    }

    /**
     * How much the hull must rise to keep {@link #HULL_CLEARANCE} over the ground: {front, rear},
     * where front covers undersides ahead of the centre and the ground one step ahead. Also records
     * the smallest clearance found.
     */
    private static double[] hullClearanceRaise(WalkerCoreBlockEntity be, Level level, ServerSubLevel sub,
                                               Pose3dc pose, Vec3 ahead) {
        // The underside list is rebuilt only when the structure signature changes.
        if (be.undersides == null || be.undersideSignature != be.structureSignature) {
            be.undersides = undersides(level, sub);
            be.undersideSignature = be.structureSignature;
        }
        double front = Double.NEGATIVE_INFINITY;
        double rear = Double.NEGATIVE_INFINITY;
        double least = Double.MAX_VALUE;
        Vec3 centre = pose.transformPosition(Vec3.atCenterOf(be.getBlockPos()));
        for (Vec3 local : be.undersides) {
            Vec3 p = pose.transformPosition(local);
            boolean leading = ahead != Vec3.ZERO
                    && (p.x - centre.x) * ahead.x + (p.z - centre.z) * ahead.z > 0;
            TerrainProbe.Ground floor = TerrainProbe.down(level, p.add(0, 1.0, 0), 6.0, sub);
            if (floor != null) {
                double need = floor.point().y + HULL_CLEARANCE - p.y;
                if (leading) front = Math.max(front, need);
                else rear = Math.max(rear, need);
                least = Math.min(least, p.y - floor.point().y);
            }
            if (ahead == Vec3.ZERO) continue;
            TerrainProbe.Ground next = TerrainProbe.down(level,
                    p.add(ahead.x, 1.5, ahead.z), 6.5, sub);
            if (next != null) front = Math.max(front, next.point().y + HULL_CLEARANCE - p.y);
        }
        // This stays at Double.MAX_VALUE when no probe found ground.
        be.hullClearance = least;
        return new double[]{ front, rear };
    }

    /**
     * The lowest solid block of each column of the structure. Above 24 columns it keeps the 8
     * lowest plus an even sample of the rest.
     */
    private static List<Vec3> undersides(Level level, ServerSubLevel sub) {
        BoundingBox3ic b = sub.getPlot().getBoundingBox();
        List<Vec3> all = new ArrayList<>();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int x = b.minX(); x <= b.maxX(); x++) for (int z = b.minZ(); z <= b.maxZ(); z++) {
            for (int y = b.minY(); y <= b.maxY(); y++) {
                if (!level.getBlockState(m.set(x, y, z)).getCollisionShape(level, m).isEmpty()) {
                    all.add(new Vec3(x + 0.5, y, z + 0.5));
                    break;   // only the bottom block of each column
                }
            }
        }
        if (all.size() <= 24) return all;
        all.sort(Comparator.comparingDouble(v -> v.y));
        List<Vec3> out = new ArrayList<>(all.subList(0, 8));
        // Example: 100 columns keep the 8 lowest plus every fifth of the rest from index 8, giving
        // 27 points.
        int step = Math.max(1, (all.size() - 8) / 16);
        for (int i = 8; i < all.size(); i += step) out.add(all.get(i));
        return out;
    }

    /** Whether every planted leg could still reach its anchor with the body lowered by {@code drop}. */
    private static boolean legsReach(WalkerCoreBlockEntity be, Pose3dc pose, BlockPos origin, double drop) {
        for (LegRuntime l : be.walking()) {
            if (l.state != LegRuntime.State.STANCE || !l.grounded) continue;
            double[] fr = legFrame(l, pose, origin, l.anchor);
            // Lowering the body raises the foot's height in the leg frame by the same amount.
            fr[1] += drop;
            if (!l.reachableLocal(fr, origin)) return false;
        }
        return true;
    }

    /**
     * With lo above hi the result is lo.
     */
    static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /** Map an angle into [-pi, pi]. */
    static double wrap(double a) {
        while (a > Math.PI) a -= 2 * Math.PI;
        while (a < -Math.PI) a += 2 * Math.PI;
        // This loops once per extra turn; exactly ±π is returned unchanged.
        return a;
    }
}
