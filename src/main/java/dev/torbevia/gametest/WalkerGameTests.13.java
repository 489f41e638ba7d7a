package dev.torbevia.gametest;

import dev.torbevia.TorbeVia;
import dev.torbevia.ModContent;
import dev.torbevia.content.ConnectorBlockEntity;
import dev.torbevia.content.CordLinks;
import dev.torbevia.content.JointMode;
import dev.torbevia.content.LegJointBlock;
import dev.torbevia.content.LegJointBlockEntity;
import dev.torbevia.content.SimpleFacingBlock;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.demo.DemoWalkers;
import dev.torbevia.demo.StandaloneWalkers;
import dev.torbevia.walker.BuiltLegAssembler;
import dev.torbevia.walker.LegRuntime;
import dev.torbevia.walker.WalkerAssembler;
import dev.torbevia.walker.WalkerLimbs;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.constraint.FixedConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.RotaryConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.RotaryConstraintHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

@GameTestHolder("let_it_walk")
@PrefixGameTestTemplate(false)
public final class WalkerGameTests {

    /** A redstone block on the connector block's facing side drives the corded giant; removing it stops it. */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "cord")
    public static void redstoneSteersAConnectorWalker(final GameTestHelper h) {
        final String name = "cord/redstone";
        // With the property unset or empty every test runs; otherwise a test whose name lacks the
        // filter passes at once.
        final String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !name.contains(filter)) {
            h.succeed();
            return;
        }
        final ServerLevel level = h.getLevel();
        final BlockPos pad = flatPad(level, 201);
        // The giant with its cord wired before it is assembled.
        final StringBuilder problem = new StringBuilder();
        final BlockPos corePos = wiredConnectorGiant(level, pad, problem);
        if (corePos == null) {
            h.fail(name + ": " + problem);
            return;
        }
        final Direction facing = level.getBlockState(corePos).getValue(SimpleFacingBlock.FACING);
        // The signal: a redstone block on the connector block's facing side.
        level.setBlock(corePos.relative(facing), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        final String result = WalkerAssembler.assemble(level, corePos).getString();
        // One-element arrays, as the tick lambdas cannot assign captured locals.
        final SubLevel[] walker = new SubLevel[1];
        final double[] at = new double[3];
        final int[] tick = new int[1];
        final int[] gear = new int[1];
        h.startSequence().thenIdle(40).thenExecuteFor(200, () -> {
            final SubLevel sub = walker[0] != null ? walker[0] : find(h, pad);
            final WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
            // Until the core and its legs exist the tick counter does not advance, so t counts
            // from the first ready tick.
            if (core == null || core.legs.isEmpty()) return;
            walker[0] = sub;
            final int t = tick[0]++;

            if (t == 0) {
                at[0] = position(sub).z;
            }
            // Gear is stored from zero and reported plus one; a redstone block gives a signal of
            // 15, which must reach stored gear 2.
            gear[0] = Math.max(gear[0], core.gear);
            if (t == 130) {
                at[1] = position(sub).z;
                // Remove the signal.
                final WalkerCoreBlockEntity hub = hubOf(core);
                final Direction f = hub.getBlockState().getValue(SimpleFacingBlock.FACING);
                level.setBlock(hub.getBlockPos().relative(f), Blocks.AIR.defaultBlockState(), 3);
            }
        }).thenExecute(() -> {
            // The chunks are released before any verdict, on every path.
            forceChunks(level, pad, false);
            if (walker[0] == null) {
                h.fail(name + ": no walker (" + result + ")");
                return;
            }
            at[2] = position(walker[0]).z;
            // Signed along z, which grows to the south the giant was placed facing; a walk
            // backwards counts as negative.
            final double walked = at[1] - at[0];
            final double after = Math.abs(at[2] - at[1]);
            TorbeVia.LOGGER.info(
                "[gametest] {}: walked {} blocks on the signal (gear {}),"
                    + " {} after it went ({})", name, fmt(walked), gear[0] + 1, fmt(after), result);
            if (walked < 5) {
                h.fail(name + ": walked only " + fmt(walked) + " blocks on the signal");
            } else if (gear[0] != 2) {
                h.fail(name + ": a signal of 15 drove it in gear " + (gear[0] + 1));
            } else if (after > Math.max(3, walked * 0.25)) {
                h.fail(name + ": walked on " + fmt(after) + " blocks with no signal");
            } else h.succeed();
        });
    }

    /** Places a built giant with a Connector Block as its core and cords its leg joints from it, one chain per side. Returns the core position, or {@code null} with the problem appended. */
    @Nullable
    private static BlockPos wiredConnectorGiant(final ServerLevel level, final BlockPos pad, final StringBuilder problem) {
        final BlockPos corePos = DemoWalkers.place(level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_GIANT, pad.getY() + 1);
        level.setBlock(corePos, ModContent.CONNECTOR_BLOCK.get().defaultBlockState()
            .setValue(SimpleFacingBlock.FACING, level.getBlockState(corePos).getValue(SimpleFacingBlock.FACING)), 3);
        StandaloneWalkers.allayVessel(level, corePos.above(), Direction.SOUTH, corePos);
        // The leg joints left and right of the core, each replaced by a fresh Leg Joint block.
        final List<BlockPos> left = new ArrayList<>();
        final List<BlockPos> right = new ArrayList<>();
        for (final BlockPos p : BlockPos.betweenClosed(pad.offset(-12, 0, -12), pad.offset(12, 30, 12))) {
            final BlockState st = level.getBlockState(p);
            if (!(st.getBlock() instanceof LegJointBlock)) continue;
            // Keep the joint's facing and its swivel or hinge mode.
            final BlockPos at = p.immutable();
            // Read before setBlock, which replaces the block this comes from.
            final boolean swivel = ((LegJointBlock) st.getBlock()).isSwivel();
            level.setBlock(at, ModContent.LEG_JOINT.get().defaultBlockState()
                .setValue(LegJointBlock.FACING, st.getValue(LegJointBlock.FACING)), 3);
            if (level.getBlockEntity(at) instanceof LegJointBlockEntity be) {
                be.setJointMode(swivel ? JointMode.SWIVEL : JointMode.HINGE);
            }
            (at.getX() < corePos.getX() ? left : right).add(at);
        }
        // Highest joint first, then the nearest to the core, so each chain runs from the top down.
        final Comparator<BlockPos> down = Comparator.<BlockPos>comparingInt(q -> -q.getY())
            .thenComparingDouble(q -> q.distSqr(corePos));
        left.sort(down);
        right.sort(down);
        if (!(level.getBlockEntity(corePos) instanceof ConnectorBlockEntity hub) || left.isEmpty() || right.isEmpty()) {
            problem.append("no Connector Block or no legs");
            return null;
        }
        // Each side chains from its own hub port, top joint first.
        int port = 0;
        // Left takes hub port 0 and right port 1; each joint takes the cord on its input 0 and
        // passes it on from its output 1.
        for (final List<BlockPos> leg : List.of(left, right)) {
            BlockEntity from = hub;
            int out = port++;
            for (final BlockPos j : leg) {
                final BlockEntity to = level.getBlockEntity(j);
                CordLinks.connect(from, out, to, 0);
                from = to;
                out = 1;
            }
        }
        return corePos;
    }

    /** Raising a built giant's shoulder rest offset by 40 turns the shoulder by 40 degrees. */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "armPose")
    public static void giantArmTakesItsRestAngle(final GameTestHelper h) {
        final String name = "built_giant/arm_pose";
        final String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !name.contains(filter)) {
            h.succeed();
            return;
        }
        final ServerLevel level = h.getLevel();
        final BlockPos pad = flatPad(level, 172);
        final String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH,
            DemoWalkers.Type.BUILT_GIANT, pad.getY() + 1).getString();
        final SubLevel[] walker = new SubLevel[1];
        // The shoulder angle before and after the rest offset is raised.
        final double[] angle = { Double.NaN, Double.NaN };
        final int[] shoulder = { -1 };
        final int[] tick = new int[1];
        h.startSequence().thenIdle(80).thenExecuteFor(200, () -> {
            final SubLevel sub = walker[0] != null ? walker[0] : find(h, pad);
            final WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
            if (core == null || core.legs.isEmpty()) return;
            walker[0] = sub;
            final int t = tick[0]++;

            startMotor(level, core);
            core.receiveInput(256, level.getGameTime());
            final LegRuntime arm = WalkerLimbs.limb(core, 1);
            if (arm == null || !arm.arm || arm.armBase == null) return;
            // The shoulder is found once; that tick returns at once, so the turn is measured on
            // later ticks.
            if (shoulder[0] < 0) {
                // Find the shoulder joint, and ask for a 40 degree turn.
                final BlockPos at = BlockPos.containing(arm.built.joints.get(arm.shoulder).parentPlot);
                final BlockEntity found = level.getBlockEntity(at);
                if (found instanceof LegJointBlockEntity j && j.inArm()) {
                    // Angles are in radians and turned to degrees at the end.
                    angle[0] = arm.built.angles[arm.shoulder];
                    j.setRestOffset(j.restOffset() + 40);
                    BuiltLegAssembler.markEdited();
                    shoulder[0] = arm.shoulder;
                }
                return;
            }
            // Overwritten each tick after 150, so the last tick's angle is kept.
            if (t > 150) {   // read once the arm has had time to settle
                angle[1] = arm.built.angles[shoulder[0]];
            }
        }).thenExecute(() -> {
            forceChunks(level, pad, false);
            // NaN if either angle was never read, which fails the check below.
            final double turned = Math.toDegrees(angle[1] - angle[0]);
            TorbeVia.LOGGER.info("[gametest] {}: shoulder {} turned {} deg for a 40 deg rest angle",
                name, shoulder[0], fmt(turned));
            if (shoulder[0] < 0) {
                h.fail(name + ": no arm shoulder to turn (" + result + ")");
                return;
            }
            // Either sign passes; the size must lie between 35 and 45 degrees.
            if (Double.isNaN(turned) || Math.abs(Math.abs(turned) - 40) > 5) {
                h.fail(name + ": the shoulder turned " + fmt(turned) + " degrees for a 40 degree rest angle");
            }
            h.succeed();
        });
    }

    /** A built spider stands and walks with a body held on a bearing beside its hull. */
    @GameTest(template = "walker_arena", timeoutTicks = 500, batch = "bearingOnHull")
    public static void spiderWalksWithABodyOnABearing(final GameTestHelper h) {
        attached(h, 116, false);
    }

    /** A built spider is not lifted, tipped or pushed by a body welded half a block off. */
    @GameTest(template = "walker_arena", timeoutTicks = 500, batch = "weldOffset")
    public static void spiderIsNotPushedByAnOffsetWeld(final GameTestHelper h) {
        attached(h, 117, true);
    }

    private static void attached(final GameTestHelper h, final int slot, final boolean weld) {
        final String name = "built_spider/" + (weld ? "weld_offset" : "bearing");
        final String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !name.contains(filter)) {
            h.succeed();
            return;
        }
        final ServerLevel level = h.getLevel();
        final BlockPos pad = flatPad(level, slot);
        final String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH,
            DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();
        final SubLevel[] load = new SubLevel[1];
        final SubLevel[] walker = new SubLevel[1];
        // start: the hull at ticks 20 and 60; seen: standing height, rise, tilt in degrees, slide while standing.
        final Vec3[] start = new Vec3[2];
        final double[] seen = new double[5];
        final int[] tick = new int[1];
        h.startSequence().thenIdle(80).thenExecuteFor(240, () -> {
            final SubLevel sub = walker[0] != null ? walker[0] : find(h, pad);
            final WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
            if (core == null || core.legs.isEmpty()) return;
            walker[0] = sub;
            final ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            final int t = tick[0]++;

            startMotor(level, core);
            // The input changes at tick 60, the same tick the walked distance is measured from.
            core.receiveInput(t >= 60 ? 257 : 256, level.getGameTime());
            if (t == 0) {
                seen[0] = position(sub).y - pad.getY();
                // A 3x3x3 plank body beside the hull, assembled as its own sub-level.
                final Vector3d hp = sub.logicalPose().position();
                // The cube sits 4 blocks along x from the hull, 2 down and 1 back; its bounding
                // box is inclusive, hence + 2.
                final BlockPos base = BlockPos.containing(hp.x() + 4, hp.y() - 2, hp.z() - 1);
                final List<BlockPos> blocks = new ArrayList<>();
                for (int x = 0; x < 3; x++)
                    for (int y = 0; y < 3; y++)
                        for (int z = 0; z < 3; z++) {
                            level.setBlock(base.offset(x, y, z), Blocks.SPRUCE_PLANKS.defaultBlockState(), 3);
                            blocks.add(base.offset(x, y, z));
                        }
                final ServerSubLevel body = SubLevelAssemblyHelper
                    .assembleBlocks(level, base, blocks,
                        new BoundingBox3i(base.getX(), base.getY(), base.getZ(),
                            base.getX() + 2, base.getY() + 2, base.getZ() + 2));
                // The anchor on the body's near face, in both frames.
                final Vector3d anchor = new Vector3d(base.getX(), base.getY() + 1.5, base.getZ() + 1.5);
                // World anchor into each sub-level's local frame; a copy is passed so anchor stays
                // in world space for the second call.
                final Vector3d onHull = sub.logicalPose().transformPositionInverse(
                    new Vector3d(anchor), new Vector3d());
                final Vector3d onBody = body.logicalPose().transformPositionInverse(
                    new Vector3d(anchor), new Vector3d());
                final PhysicsPipeline pipeline =
                    container.physicsSystem().getPipeline();
                if (weld) {
                    // Weld with the body's anchor half a block off.
                    onBody.x -= 0.5;
                    // The relative rotation hull-inverse times body locks the two at the angle
                    // they hold now.
                    pipeline.addConstraint((ServerSubLevel) sub, body, new FixedConstraintConfiguration(
                        onHull, onBody, new Quaterniond(sub.logicalPose().orientation())
                            .conjugate().mul(body.logicalPose().orientation())));
                } else {
                    // The world x axis in each sub-level's own frame, so the bearing turns both
                    // about the same world line.
                    final Vector3d axis = sub.logicalPose().orientation()
                        .transformInverse(new Vector3d(1, 0, 0), new Vector3d());
                    final Vector3d bodyAxis = body.logicalPose().orientation()
                        .transformInverse(new Vector3d(1, 0, 0), new Vector3d());
                    final RotaryConstraintHandle bearing =
                        (RotaryConstraintHandle) pipeline.addConstraint((ServerSubLevel) sub, body,
                            new RotaryConstraintConfiguration(
                            onHull, onBody, axis, bodyAxis));
                    // Contacts at the bearing are off so the body and hull touching there does not
                    // push them apart.
                    if (bearing != null) bearing.setContactsEnabled(false);
                }
                load[0] = body;
                return;
            }
            if (load[0] == null) return;

            if (t == 20) {
                start[0] = position(sub);
            }
            // Slide is measured from tick 20 to 59, before the input changes, so any motion here
            // is the body's push.
            if (t == 59) {
                seen[3] = position(sub).subtract(start[0]).horizontalDistance();
            }
            if (t == 60) {
                start[1] = position(sub);
            }
            // Rise is the height above the standing height read at tick 0, kept at its largest.
            seen[1] = Math.max(seen[1], position(sub).y - pad.getY() - seen[0]);
            final Vector3d up = sub.logicalPose().orientation()
                .transform(new Vector3d(0, 1, 0));
            if (t > 20) seen[2] = Math.max(seen[2],
                Math.toDegrees(Math.acos(Math.min(1, up.y))));
        }).thenExecute(() -> {
            forceChunks(level, pad, false);
            final SubLevel sub = walker[0];
            final WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
            if (core == null || load[0] == null || start[1] == null) {
                h.fail(name + ": no walker or no load (" + result + "; walker " + (sub != null)
                    + ", core " + (core != null) + ", load " + (load[0] != null) + ")");
                return;
            }
            final double moved = position(sub).subtract(start[1]).horizontalDistance();
            TorbeVia.LOGGER.info("[gametest] {}: stood {} high, rose {} more,"
                    + " tipped up to {} deg, slid {} standing, walked {} blocks",
                name, fmt(seen[0]), fmt(seen[1]), fmt(seen[2]), fmt(seen[3]), fmt(moved));
            if (seen[1] > 1.0) h.fail(name + ": the hull rose " + fmt(seen[1]) + " blocks with the body on");
            if (seen[2] > 10) h.fail(name + ": the body tipped the hull " + fmt(seen[2]) + " degrees");
            if (seen[3] > 0.2) h.fail(name + ": the body pushed the standing walker " + fmt(seen[3]) + " blocks");
            if (moved < 3) h.fail(name + ": walked only " + fmt(moved) + " blocks with the body on");
            h.succeed();
        });
    }

    /** Raises one limb by hand while the walker stands, sweeps it round, then lets it go and checks it plants again. */
    private static void limbByHand(final GameTestHelper h, final int slot, final DemoWalkers.Type type, final int key) {
        final String name = type.id() + "/limb";
        final String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !name.contains(filter)) {
            h.succeed();
            return;
        }
        final ServerLevel level = h.getLevel();
        final BlockPos pad = flatPad(level, slot);
        final String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH, type, pad.getY() + 1).getString();
        // The limb end's height at the start, while held and after it is let go; how far ahead it went while held.
        final double[] y = new double[3];
        final double[] ahead = new double[2];
        final boolean[] down = new boolean[2];
        final int[] tick = new int[1];
        // The largest change of motion and the largest motion in a tick, as fractions of the limb's reach.
        final double[] jerk = new double[2];
        final Vec3[] last = new Vec3[2];
        h.startSequence().thenIdle(80).thenExecuteFor(160, () -> {
            // Looked up every tick rather than kept.
            final SubLevel sub = find(h, pad);
            final WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
            if (core == null) return;
            final LegRuntime limb = WalkerLimbs.limb(core, key);
            if (limb == null || limb.actualFoot == null) return;
            final int t = tick[0]++;

            // Height above the pad's top face.
            final double at = limb.actualFoot.y - (pad.getY() + 1);
            if (t == 0) {
                y[0] = at;
                ahead[0] = limb.actualFoot.z;
            }
            if (t == 39) {
                ahead[1] = limb.actualFoot.z - ahead[0];
            }
            startMotor(level, core);
            core.receiveInput(256, level.getGameTime());
            // Raise and push the limb forward, then sweep it round from tick 40.
            double up = Math.min(t, 30) * 2;
            double fwd = Math.min(t, 30);
            if (t >= 40) {
                // One full sweep every 40 ticks; at tick 50 the phase is pi/2, so up is 210 and
                // fwd is 30 + 150 sin(pi) = 30.
                final double phase = (t - 40) / 40.0 * 2.0 * Math.PI;
                up = 60.0 + 150.0 * Math.sin(phase);
                fwd = 30.0 + 150.0 * Math.sin(2.0 * phase);
            }
            // Only the low 14 bits of each value are sent, so a negative angle wraps; up reaches
            // -90 at tick 70, sent as 16294. From tick 80 limb 0 is sent, which lets the held limb
            // go.
            core.receiveLimb(t < 80 ? key : 0, (int) Math.round(up) & 0x3fff, (int) Math.round(fwd) & 0x3fff);
            final Vec3 moved = last[0] == null ? null : limb.actualFoot.subtract(last[0]);
            // Measured from tick 43, past the change from holding to sweeping at tick 40, until
            // the limb is let go at 80. The change of the per-tick step is divided by the reach so
            // one limit fits every walker size.
            if (t > 42 && t < 80 && moved != null && last[1] != null) {
                jerk[0] = Math.max(jerk[0], moved.subtract(last[1]).length() / limb.built.chain.reach());
                jerk[1] = Math.max(jerk[1], moved.length() / limb.built.chain.reach());
            }
            last[0] = limb.actualFoot;
            last[1] = moved;
            if (t == 39) {
                y[1] = at;
                // Every walking leg but the held one must be in stance, or all of them when the
                // held limb is an arm, and the hull must still be over 2 blocks up.
                down[0] = core.stanceCount >= core.walking().size() - (limb.arm ? 0 : 1)
                    && position(sub).y - pad.getY() > 2.0;
            }
            if (t == 159) {
                y[2] = at;
                // An arm counts as planted, since it has no ground to find.
                down[1] = limb.arm || limb.grounded;
            }
        }).thenExecute(() -> {
            forceChunks(level, pad, false);
            TorbeVia.LOGGER.info("[gametest] {}: limb {} end at {} blocks, held up {} (the rest stood: {}),"
                    + " let go {} (planted again: {})",
                name, key, fmt(y[0]), fmt(y[1]), down[0], fmt(y[2]), down[1]);
            // The counter only moves once a walker and its limb were found.
            if (tick[0] == 0) h.fail(name + ": no walker (" + result + ")");
            if (y[1] - y[0] < 2.0) h.fail(name + ": the limb rose only " + fmt(y[1] - y[0]) + " blocks while held");
            if (!down[0]) h.fail(name + ": the walker did not stand on its other legs while one was held");
            if (y[2] - y[0] > 1.0) h.fail(name + ": the limb did not come back down (" + fmt(y[2] - y[0]) + " blocks up)");
            if (!down[1]) h.fail(name + ": the leg did not plant again");
            TorbeVia.LOGGER.info("[gametest] {}: held, its end went {} blocks ahead; swept round, its motion"
                    + " changed by at most {} of its reach a tick (fastest {})",
                name, fmt(ahead[1]), fmt(jerk[0]), fmt(jerk[1]));
            if (jerk[0] > 0.08) {
                h.fail(name + ": the limb jerked (its motion changed by " + fmt(jerk[0])
                    + " of its reach in a tick) while moved by hand");
            }
            // The giant's raised arm must have gone at least half a block south, forward, while
            // held.
            if (type == DemoWalkers.Type.BUILT_GIANT && ahead[1] < 0.5) {
                h.fail(name + ": the raised arm went back (" + fmt(ahead[1]) + " blocks), not forward");
            }
            h.succeed();
        });
    }
}
