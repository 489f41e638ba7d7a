/*
 * Flies a walker on Jet Feet. toggle starts flight, or on a second press starts a landing with the
 * jets out, and stop ends flight at once. tick runs on each flying tick: it gives up when flooded
 * or out of fuel, probes the ground under every foot, and turns the hover height and the keys into
 * a height error. It then writes full support, target velocity, tilt and jet power onto the core
 * for the hull drive, and places each hanging foot. everyFoot and setFeet are shared with
 * climbing.
 */
package dev.torbevia.walker;

import dev.torbevia.WalkersConfig;
import dev.torbevia.content.JetFootBlock;
import dev.torbevia.content.LegFootBlock;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * Jet flight on Jet Feet. While flying the brain plans no steps: this sets the targets the hull
 * drive steers by instead (a full stance, the height error to the hover height, the travel
 * velocity), so the physics substep works as the thrust controller. The feet hang and trail
 * behind, the hull pitches into its speed and banks into turns, and lava burns.
 *
 * <p>Runs inside the brain's planning space: points and velocities are planning-frame.
 */
public final class WalkerFlight {
    /** Flight is this much faster than walking in the same gear. */
    private static final double FLIGHT_SPEED = 3.0;
    /** How far below the feet the ground is looked for. */
    private static final double PROBE_DEPTH = 72.0;
    /** Lava per tick at full thrust (mB). */
    private static final double LAVA_PER_TICK = 0.5;
    /** Pitch per unit of forward speed, bank per unit of turn rate times speed, lean per unit of sideways speed. */
    private static final double PITCH_PER_SPEED = 0.035, BANK_PER_TURN = 0.06, ROLL_PER_SPEED = 0.03;
    private static final double MAX_PITCH = Math.toRadians(25.0), MAX_ROLL = Math.toRadians(30.0);
    /** Share of the gap to the wanted tilt closed per tick. */
    private static final double TILT_EASE = 0.15;
    /** How far the feet trail per unit of speed, at most a share of the leg's reach. */
    private static final double SWAY_PER_SPEED = 0.12, MAX_SWAY = 0.25;
    /** Sink rate while landing with the jets out, as a height error (x the drive's gain of 4). */
    private static final double LANDING_SINK = 0.375;
    /** A landing foot this close above the ground sets the walker down. */
    private static final double TOUCH_DOWN = 0.35;
    /** Hover height change per tick while the raise or lower key is held. */
    private static final double CLIMB_RATE = 0.1;
    /** The hover height stays above touch-down and within the probe's reach of the ground. */
    private static final double MIN_HOVER = TOUCH_DOWN, MAX_HOVER = PROBE_DEPTH - 0.5;
    /** Players this close to the hull hear what the jets tell the pilot. */
    private static final double TELL_RANGE = 48.0;

    private WalkerFlight() {}

    /** Every walking leg stands on a Jet Foot. */
    public static boolean canFly(List<LegRuntime> legs) {
        return everyFoot(legs, LegFootBlock.Kind.JET);
    }

    /** There are walking legs, and every one of them stands on a foot of this kind. */
    static boolean everyFoot(List<LegRuntime> legs, LegFootBlock.Kind kind) {
        boolean any = false;
        for (LegRuntime l : legs) {
            // Arm legs are skipped; with no walking legs at all the answer is false.
            if (l.arm) continue;
            if (l.built.footKind != kind) return false;
            any = true;
        }
        return any;
    }

    /** A jet foot or the core is under water: the jets cannot burn there. */
    public static boolean flooded(WalkerCoreBlockEntity be, List<LegRuntime> legs) {
        Level level = be.getLevel();
        if (level == null) return false;
        if (wet(level, be.getBlockPos())) return true;
        for (LegRuntime l : legs) {
            // Only jet feet count; feet of other kinds may stand in water.
            if (l.built.footKind == LegFootBlock.Kind.JET && wet(level, l.built.footBlockPlot())) return true;
        }
        return false;
    }

    /** Lights or puts out the jets on the walker's feet. */
    public static void light(WalkerCoreBlockEntity be, boolean on) {
        if (be.getLevel() != null) setFeet(be.getLevel(), be.legs, JetFootBlock.LIT, on);
    }

    /** Tells the pilot, on the action bar: every player near the hull. */
    public static void tell(WalkerCoreBlockEntity be, ServerSubLevel sub, String translationKey) {
        if (!(be.getLevel() instanceof ServerLevel level)) return;
        Vector3d p = new Vector3d(sub.logicalPose().position());
        Vec3 hull = new Vec3(p.x, p.y, p.z);
        Component message = Component.translatable(translationKey);
        for (ServerPlayer player : level.players()) {
            // Squared distances are compared, so 48 blocks becomes 2304.
            if (player.distanceToSqr(hull) <= TELL_RANGE * TELL_RANGE) player.displayClientMessage(message, true);
        }
    }

    /**
     * The flight key: lifts off when the walker can fly, or sets a flying walker down with the
     * jets out. A landing walker takes off again. Returns whether anything changed; a refusal is
     * told to the pilot.
     */
    public static boolean toggle(WalkerCoreBlockEntity be, ServerSubLevel sub, List<LegRuntime> legs, boolean powered) {
        // A press while flying and not yet landing starts the landing; a press while already
        // landing falls through and takes off again if the checks allow it.
        if (be.flying && !be.jetsStopping) {
            be.jetsStopping = true;
            light(be, false);
            tell(be, sub, "let_it_walk.flight.landing");
            return true;
        }
        // The first failing check, in this order, is the one the pilot is told.
        String refusal = !canFly(legs) ? "let_it_walk.flight.no_jets"
                : !WalkersConfig.jetFlight() ? "let_it_walk.flight.disabled"
                : !powered ? "let_it_walk.flight.unpowered"
                : flooded(be, legs) ? "let_it_walk.flight.flooded"
                : !WalkerFuel.hasLava(be) ? "let_it_walk.flight.no_fuel"
                : null;
        if (refusal != null) {
            tell(be, sub, refusal);
            return false;
        }
        long now = be.getLevel() == null ? 0 : be.getLevel().getGameTime();
        // Only a fresh take-off sets the feet moving; a walker lifting off again from a landing
        // keeps its feet where they are.
        if (!be.flying) {
            for (LegRuntime l : legs) {
                // The feet leave the ground from where they stand and blend into their flight pose.
                l.takeoff = l.actualFoot != null ? l.actualFoot : l.footWorld(now);
                l.takeoffTime = now;
                l.flightTicks = 20;
                l.state = LegRuntime.State.STANCE;
                l.grounded = false;
                l.flightSway = Vec3.ZERO;
            }
        }
        be.flying = true;
        be.jetsStopping = false;
        be.jumpCharging = false;
        light(be, true);
        tell(be, sub, "let_it_walk.flight.on");
        return true;
    }

    /** Stops flying at once: jets out, the feet hang and plant again where they come down. */
    public static void stop(WalkerCoreBlockEntity be, List<LegRuntime> legs) {
        be.flying = false;
        be.jetsStopping = false;
        be.jetPower = 0;
        // No foot holds the walker up until one plants again.
        be.stanceCount = 0;
        light(be, false);
        long now = be.getLevel() == null ? 0 : be.getLevel().getGameTime();
        for (LegRuntime l : legs) {
            // Only a foot that had both a flight pose and a measured position blends down from
            // that position, over 10 ticks.
            if (l.flightFoot != null && l.actualFoot != null) {
                l.takeoff = l.actualFoot;
                l.takeoffTime = now;
                l.flightTicks = 10;
            }
            l.flightFoot = null;
            l.flightSway = Vec3.ZERO;
            l.state = LegRuntime.State.STANCE;
            l.grounded = false;
        }
    }

    /** One tick of flight; see the class comment. */
    public static void tick(WalkerCoreBlockEntity be, ServerSubLevel sub, List<LegRuntime> legs, Vec3 driveVel,
                            Vector3d velPlanning, int keys, long time) {
        Level level = be.getLevel();
        if (level == null || legs.isEmpty()) return;
        if (flooded(be, legs)) {
            stop(be, legs);
            tell(be, sub, "let_it_walk.flight.flooded");
            return;
        }
        // Landing burns nothing; otherwise the burn is at least a quarter of full use, so 0.125 mB
        // a tick at idle and 0.5 at full power.
        if (!be.jetsStopping && !WalkerFuel.burn(be, LAVA_PER_TICK * Math.max(0.25, be.jetPower))) {
            stop(be, legs);
            tell(be, sub, "let_it_walk.flight.no_fuel");
            return;
        }
        // A foot block reloaded or replaced in flight is lit again.
        if (time % 20 == 0) light(be, !be.jetsStopping);
        BlockPos origin = be.getBlockPos();
        // The sub-level's own pose serves when the frame is upright at scale 1; otherwise the
        // surface turn and the scale are folded in.
        Pose3dc pose = be.upright() && Math.abs(be.frameScale - 1.0) < 1e-9 ? sub.logicalPose()
                : WalkerFrame.pose(sub.logicalPose(), be.toSurface, be.frameScale);

        // The highest ground under any foot, and the lowest foot.
        double ground = Double.NEGATIVE_INFINITY, lowest = Double.MAX_VALUE;
        for (LegRuntime l : legs) {
            // The measured foot if there is one, else its last flight pose or its hanging pose
            // carried through the pose.
            Vec3 foot = l.actualFoot != null ? l.actualFoot
                    : pose.transformPosition(l.flightFoot != null ? l.flightFoot : l.hangFootLocal(origin));
            lowest = Math.min(lowest, foot.y);
            // Probing from half a block above the foot still finds ground the foot has sunk into.
            TerrainProbe.Ground g = TerrainProbe.down(level, foot.add(0, 0.5, 0), PROBE_DEPTH, sub);
            if (g != null) ground = Math.max(ground, g.point().y);
        }
        boolean seen = ground > Double.NEGATIVE_INFINITY;
        // A landing ends once the lowest foot is within 0.35 of the highest ground found.
        if (be.jetsStopping && seen && lowest - ground < TOUCH_DOWN) {
            stop(be, legs);
            return;
        }
        // The raise and lower keys, which trim the standing height on the ground, climb and sink in flight.
        if ((keys & WalkerBrain.KEY_UP) != 0) be.hoverHeight += CLIMB_RATE;
        if ((keys & WalkerBrain.KEY_DOWN) != 0) be.hoverHeight -= CLIMB_RATE;
        // Clamped to 0.35..71.5, so the hover target stays inside the probe's depth.
        be.hoverHeight = WalkerBrain.clamp(be.hoverHeight, MIN_HOVER, MAX_HOVER);
        double error;
        // While landing, the error is at most 0.375 downwards: a foot 5 above the ground gives
        // -0.375 and one 0.2 above gives -0.2, which eases the last stretch.
        if (be.jetsStopping) error = seen ? Math.max(-LANDING_SINK, ground - lowest) : -LANDING_SINK;
        // With no ground in sight the walker holds its height.
        else error = seen ? ground + be.hoverHeight - lowest : 0.0;

        // The hull drive does the flying: full support, the hover height and the travel velocity.
        be.stanceCount = legs.size();
        be.unsupportedTicks = 0;
        be.supportScale = 1.0;
        be.comSupported = true;
        be.tippingOver = false;
        be.supportPoint = null;
        be.supportShift = Vec3.ZERO;
        be.heightError = error;
        // Eases the terrain normal 12% a tick back towards the world's up.
        be.terrainNormal.lerp(new Vector3d(0, 1, 0), 0.12).normalize();
        double speedMul = be.jetsStopping ? 1.0 : FLIGHT_SPEED;
        // Vertical travel stays 0; height comes only from heightError.
        be.targetVelocity.set(driveVel.x * speedMul, 0, driveVel.z * speedMul);

        // Pitch into the speed, bank into turns, lean into sideways travel.
        Vec3 fwd = pose.transformNormal(Vec3.atLowerCornerOf(be.facing().getNormal()));
        fwd = new Vec3(fwd.x, 0, fwd.z);
        // A facing with no horizontal part falls back to -z.
        fwd = fwd.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, -1) : fwd.normalize();
        double along = velPlanning.x * fwd.x + velPlanning.z * fwd.z;
        // The sideways part is taken along fwd turned a quarter round the vertical.
        double aside = velPlanning.x * -fwd.z + velPlanning.z * fwd.x;
        be.lastFlightSpeed = Math.hypot(velPlanning.x, velPlanning.z);
        // Example: 10 blocks/s forward gives -0.35 rad, inside the 25° cap.
        double pitch = WalkerBrain.clamp(-PITCH_PER_SPEED * along, -MAX_PITCH, MAX_PITCH);
        double roll = WalkerBrain.clamp(-BANK_PER_TURN * be.yawRate * along + ROLL_PER_SPEED * aside,
                -MAX_ROLL, MAX_ROLL);
        // Each tick closes 15% of the gap to the wanted tilt.
        be.flightPitch += (pitch - be.flightPitch) * TILT_EASE;
        be.flightRoll += (roll - be.flightRoll) * TILT_EASE;

        // Thrust: what holds the walker up, more to climb and to speed along.
        double power = be.jetsStopping ? 0.0
                : WalkerBrain.clamp(0.5 + 0.15 * Math.max(0.0, error) + 0.05 * be.lastFlightSpeed, 0.0, 1.0);
        be.jetPower += (power - be.jetPower) * 0.2;

        // The feet hang under the hull and trail behind its travel.
        Vec3 drift = new Vec3(velPlanning.x, 0, velPlanning.z);
        for (LegRuntime l : legs) {
            double max = MAX_SWAY * l.built.chain.reach();
            Vec3 sway = drift.scale(-SWAY_PER_SPEED);
            // Example: at speed 5 the feet trail 0.6 behind, and a leg with reach 4 lets them
            // trail at most 1.
            if (sway.length() > max) sway = sway.normalize().scale(max);
            l.flightSway = l.flightSway.lerp(sway, 0.15);
            l.reachForGround = false;
            Vec3 hang = pose.transformPosition(l.hangFootLocal(origin)).add(l.flightSway);
            // The foot is kept relative to the pose so it rides with the hull into the next tick's
            // ground probe.
            l.flightFoot = pose.transformPositionInverse(hang);
            l.anchor = hang;
            l.state = LegRuntime.State.STANCE;
            l.grounded = false;
        }
    }

    /** Whether the block at a plot (or world) position is in water, wherever its body carries it. */
    private static boolean wet(Level level, BlockPos plot) {
        SubLevel on = Sable.HELPER.getContaining(level, plot);
        // A plot position inside a sub-level is carried to where its body puts it; any other
        // position is read as a world position.
        BlockPos at = on == null ? plot
                : BlockPos.containing(on.logicalPose().transformPosition(Vec3.atCenterOf(plot)));
        // An unloaded block counts as dry.
        return level.isLoaded(at) && level.getFluidState(at).is(FluidTags.WATER);
    }

    /** Sets a foot-block property on every leg's foot that has it, where it differs. */
    static void setFeet(Level level, List<LegRuntime> legs, BooleanProperty property, boolean value) {
        for (LegRuntime l : legs) {
            BlockPos at = l.built.footBlockPlot();
            if (!level.isLoaded(at)) continue;
            BlockState state = level.getBlockState(at);
            // Writing only where the property exists and differs avoids a block change on every
            // call; the flag sends the change to clients.
            if (state.hasProperty(property) && state.getValue(property) != value) {
                level.setBlock(at, state.setValue(property, value), Block.UPDATE_CLIENTS);
            }
        }
    }
}
