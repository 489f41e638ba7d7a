package dev.torbevia.gametest;

import dev.torbevia.TorbeVia;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.demo.DemoWalkers;
import dev.torbevia.walker.LegRuntime;
import dev.torbevia.walker.WalkerLimbs;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.physics.constraint.FixedConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.RotaryConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import org.joml.Quaterniond;
import org.joml.Vector3d;

@GameTestHolder("let_it_walk")
@PrefixGameTestTemplate(false)
public final class WalkerGameTests {

    /**
     * Builds a spider, welds an iron load onto a leg or onto the hull, walks it and checks that the load
     * stays carried and in place, the hull stays level and the leg segments keep up with their joints.
     *
     * @param slot the pad slot
     * @param onLeg the load rides the first segment of a leg rather than the hull
     */
    private static void carries(final GameTestHelper h, final int slot, final boolean onLeg) {
        // With no filter every test runs. With a filter, a test whose name lacks it passes at once
        // without building anything.
        final String name = "built_spider/cargo_" + (onLeg ? "leg" : "hull");
        final String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !name.contains(filter)) {
            h.succeed();
            return;
        }

        final ServerLevel level = h.getLevel();
        final BlockPos pad = flatPad(level, slot);
        final String result = DemoWalkers.build(
            level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();

        // One-element arrays hold state across ticks, because the lambdas may only capture
        // effectively final locals.
        final SubLevel[] load = new SubLevel[1];
        final Vec3[] start = new Vec3[1];
        // The slots are: max hull tilt in degrees, max load drift, step count at the weld, worst
        // segment lag.
        final double[] seen = new double[4];
        final Vector3d[] spot = new Vector3d[1];
        final int[] tick = new int[1];

        h.startSequence()
            .thenIdle(80)
            // Weld the load on, then walk while measuring.
            .thenExecuteFor(200, () -> {
                final SubLevel sub = find(h, pad);
                final WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
                if (core == null || core.legs.isEmpty()) return;
                final LegRuntime leg = WalkerLimbs.limb(core, 1);
                final ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
                // The load rides the leg's first segment, or the hull.
                final SubLevel holder = onLeg && leg != null
                    ? container.getSubLevel(leg.built.segments.get(0)) : sub;
                if (holder == null) return;
                // The counter only advances once a holder exists, so t == 0 is the first tick with
                // a walker, not the first tick of the step.
                final int t = tick[0]++;
                if (t == 0) {
                    // An iron box beside the holder, assembled into its own sub-level and fixed to the holder.
                    final Vector3d hp = holder.logicalPose().position();
                    final BlockPos base = onLeg
                        ? BlockPos.containing(hp.x(), hp.y() + 2, hp.z())
                        : BlockPos.containing(hp.x() + 5, hp.y() - 1, hp.z() - 1);
                    final List<BlockPos> blocks = new ArrayList<>();
                    // The leg load is 3 x 2 x 3 = 18 blocks. The hull load is 3 x 3 x 4 = 36.
                    final int sx = 3, sy = onLeg ? 2 : 3, sz = onLeg ? 3 : 4;
                    for (int x = 0; x < sx; x++) {
                        for (int y = 0; y < sy; y++) {
                            for (int z = 0; z < sz; z++) {
                                level.setBlock(base.offset(x, y, z), Blocks.IRON_BLOCK.defaultBlockState(), 3);
                                blocks.add(base.offset(x, y, z));
                            }
                        }
                    }
                    // Bounding box corners are inclusive, hence size - 1. With sx = 3, x runs from
                    // base to base + 2.
                    final ServerSubLevel cargo = SubLevelAssemblyHelper.assembleBlocks(
                        level, base, blocks, new BoundingBox3i(
                            base.getX(), base.getY(), base.getZ(),
                            base.getX() + sx - 1, base.getY() + sy - 1, base.getZ() + sz - 1));
                    // The anchor is a world point, turned into each body's local frame below. On a
                    // leg it is the middle of the box's bottom face. On the hull it is the middle
                    // of the face nearest the hull: z at sz / 2 = 2.0, y at sy / 2 = 1.5.
                    final Vector3d anchor = new Vector3d(base.getX() + (onLeg ? 1.5 : 0), base.getY() + (onLeg ? 0 : sy / 2.0), base.getZ() + sz / 2.0);
                    // The weld keeps the orientation the two bodies have now: conjugate(holder)
                    // times cargo is the cargo's rotation in the holder's frame, so nothing snaps
                    // round when the constraint starts.
                    container.physicsSystem().getPipeline().addConstraint((ServerSubLevel) holder, cargo,
                        (PhysicsConstraintConfiguration) new FixedConstraintConfiguration(
                        holder.logicalPose().transformPositionInverse(new Vector3d(anchor), new Vector3d()),
                        cargo.logicalPose().transformPositionInverse(new Vector3d(anchor), new Vector3d()),
                        new Quaterniond(holder.logicalPose().orientation()).conjugate()
                            .mul(cargo.logicalPose().orientation())));
                    load[0] = cargo;
                    start[0] = position(sub);
                    // Steps are counted from here.
                    seen[2] = core.stepCount;
                    // The weld tick does nothing else, so walking input starts from t == 1.
                    return;
                }
                if (load[0] == null) return;
                startMotor(level, core);
                // 256 is sent for ticks 1 to 19 and 257 from tick 20, so the spot taken at tick 5
                // falls under the first.
                core.receiveInput(t >= 20 ? 257 : 256, level.getGameTime());
                // The hull's tilt, and the load's drift measured in its holder's frame.
                final Vector3d up = sub.logicalPose().orientation().transform(new Vector3d(0, 1, 0));
                // The clamp keeps rounding past 1 from turning acos into NaN. An up.y of 0.99
                // gives about 8.1 degrees, just over the 8 degree limit.
                seen[0] = Math.max(seen[0], Math.toDegrees(Math.acos(Math.min(1, up.y))));
                // Drift is measured in the holder's frame, so the walk itself cancels out and only
                // movement against the holder counts.
                final Vector3d on = holder.logicalPose().transformPositionInverse(
                    new Vector3d(load[0].logicalPose().position()), new Vector3d());
                // The load's spot is taken a few ticks in.
                if (t == 5) spot[0] = on;
                if (spot[0] != null) {
                    seen[1] = Math.max(seen[1], on.distance(spot[0]));
                }
                // The worst distance of any leg segment from where it was wanted.
                for (final LegRuntime l : core.legs) {
                    if (l.built.prevDesired == null) continue;
                    // prevDesired and segments may differ in length; only indices present in both
                    // are paired, and null entries are skipped.
                    for (int k = 0; k < l.built.prevDesired.length && k < l.built.segments.size(); k++) {
                        final SubLevel seg = container.getSubLevel(l.built.segments.get(k));
                        if (seg == null || l.built.prevDesired[k] == null) continue;
                        final double lag = position(seg).distanceTo(l.built.prevDesired[k]);
                        seen[3] = Math.max(seen[3], lag);
                    }
                }
            })
            .thenExecute(() -> {
                // This runs before any check, so it happens on every outcome.
                forceChunks(level, pad, false);
                final SubLevel sub = find(h, pad);
                final WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
                if (core == null || load[0] == null) {
                    h.fail(name + ": no walker or no load (" + result + "; walker " + (sub != null)
                        + ", core " + (core != null) + ", load " + (load[0] != null) + ", ticks " + tick[0] + ")");
                    return;
                }
                // Only horizontal distance counts, so the hull settling does not pass as walking.
                final double moved = position(sub).subtract(start[0]).horizontalDistance();
                final boolean carried = core.carried.containsKey(load[0].getUniqueId());
                TorbeVia.LOGGER.info(
                    "[gametest] {}: carried {}, walked {} blocks in {} steps, the hull tipped up to {} deg,"
                        + " the load drifted {} blocks on its holder, leg segments lagged up to {} blocks",
                    name, carried, fmt(moved), core.stepCount - (int) seen[2],
                    fmt(seen[0]), fmt(seen[1]), fmt(seen[3]));
                // GameTestHelper.fail throws, so the first failing check ends the step and succeed
                // is reached only when every check passes.
                if (!carried) h.fail(name + ": the load is not carried");
                if (moved < 3) h.fail(name + ": walked only " + fmt(moved) + " blocks with the load");
                if (seen[0] > 8) h.fail(name + ": the load tipped the hull " + fmt(seen[0]) + " degrees");
                if (seen[1] > 0.3) h.fail(name + ": the load drifted " + fmt(seen[1]) + " blocks off its spot");
                if (seen[3] > 0.5) h.fail(name + ": a leg segment lagged " + fmt(seen[3]) + " blocks behind its joints");
                h.succeed();
            });
    }

    /**
     * The spider is lifted off the ground and let fall: its feet must let go, its legs must not stretch
     * past their comfortable reach while lifted or on landing, and a falling foot must not reach far below
     * where it hangs.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "liftedLegs")
    public static void spiderLiftedLegsHang(final GameTestHelper h) {
        final String name = "built_spider/lifted";
        final String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !"built_spider/lifted".contains(filter)) {
            h.succeed();
            return;
        }

        final ServerLevel level = h.getLevel();
        final BlockPos pad = flatPad(level, 131);
        final String result = DemoWalkers.build(
            level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();

        final SubLevel[] walker = new SubLevel[1];
        // [most stretched while lifted, stretch on landing, comfortable reach, feet planted at the end of the lift, ticks to land, furthest past the hang point]
        final double[] seen = new double[6];
        final boolean[] landed = new boolean[1];
        final int[] tick = new int[1];

        h.startSequence()
            .thenIdle(80)
            // Lift the hull from tick 10 to 50, then let it fall.
            .thenExecuteFor(160, () -> {
                // Once found, the walker is kept rather than searched for every tick.
                final SubLevel sub = walker[0] != null ? walker[0] : find(h, pad);
                final WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
                if (core == null || core.legs.isEmpty()) return;
                walker[0] = sub;
                final int t = tick[0]++;
                startMotor(level, core);
                core.receiveInput(256, level.getGameTime());

                final RigidBodyHandle hh = RigidBodyHandle.of((ServerSubLevel) sub);
                if (t >= 10 && t < 50 && hh != null) {
                    final Vector3d v = hh.getLinearVelocity(new Vector3d());
                    // Adding (-v.x, 3 - v.y, -v.z) replaces the hull's velocity with exactly (0,
                    // 3, 0) each tick, so horizontal drift is cancelled and the climb rate stays
                    // fixed for the 40 lifted ticks, 10 to 49. Angular velocity gets a zero
                    // change.
                    hh.addLinearAndAngularVelocity(new Vector3d(-v.x, 3 - v.y, -v.z), new Vector3d());
                }

                double most = 0, comfort = 0;
                int grounded = 0;
                for (final LegRuntime leg : core.walking()) {
                    if (leg.actualFoot == null) continue;
                    // Stretch is the hip-to-foot distance over the leg's reach.
                    final Vec3 hip = sub.logicalPose().transformPosition(leg.hipLocal(core.getBlockPos()));
                    // Stretch is a fraction of reach: a foot 3 blocks from the hip with a reach of
                    // 4 gives 0.75.
                    most = Math.max(most, hip.distanceTo(leg.actualFoot) / leg.built.chain.reach());
                    comfort = Math.max(comfort, leg.comfortReach(core.getBlockPos()) / leg.built.chain.reach());
                    if (leg.grounded) grounded++;

                    // While falling, how far a foot reaches beyond where it hangs.
                    if (t >= 50 && t < 110) {
                        final double hang = hip.distanceTo(sub.logicalPose()
                            .transformPosition(leg.hangFootLocal(core.getBlockPos())));
                        seen[5] = Math.max(seen[5], hip.distanceTo(leg.actualFoot) - hang);
                    }
                }
                // This holds the comfort ratio from the latest tick, not the largest over the run.
                seen[2] = comfort;

                // Stretch is only sampled from tick 25, leaving 15 ticks of lift first. Feet still
                // grounded are counted on tick 49, the last lifted tick.
                if (t >= 25 && t < 50) {
                    seen[0] = Math.max(seen[0], most);
                    if (t == 49) seen[3] = grounded;
                }
                // Landing is the first tick after the lift with a foot on the ground.
                if (t >= 50 && !landed[0] && grounded > 0) {
                    landed[0] = true;
                    seen[1] = most;
                    seen[4] = t - 50;
                }
            })
            .thenExecute(() -> {
                forceChunks(level, pad, false);
                TorbeVia.LOGGER.info("[gametest] {}: lifted, feet up to {} of their reach off the hip"
                        + " ({} planted); landed after {} ticks at {} (comfortable: {}); falling,"
                        + " a foot reached down {} blocks past where it hangs",
                    "built_spider/lifted", fmt(seen[0]), (int) seen[3],
                    (int) seen[4], fmt(seen[1]), fmt(seen[2]), fmt(seen[5]));
                if (walker[0] == null) {
                    h.fail(name + ": no walker (" + result + ")");
                    return;
                }
                if (seen[3] > 0) {
                    h.fail(name + ": " + (int) seen[3] + " feet still held the ground two seconds into the lift");
                }
                // Lifted legs may exceed comfort by 0.08 of their reach. Landing allows 0.12.
                if (seen[0] > seen[2] + 0.08) {
                    h.fail(name + ": lifted, its legs stretched to " + fmt(seen[0]) + " of their reach");
                }
                if (!landed[0]) {
                    h.fail(name + ": did not land");
                } else if (seen[1] > seen[2] + 0.12) {
                    h.fail(name + ": landed on legs stretched to " + fmt(seen[1]) + " of their reach");
                }
                if (seen[5] > 0.35) {
                    h.fail(name + ": falling, a foot reached " + fmt(seen[5]) + " blocks down for the ground");
                }
                h.succeed();
            });
    }

    /**
     * The spider walks on after the blocks of one thigh, hinged to its shin, are cleared.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 300, batch = "blownLeg")
    public static void spiderSurvivesALegBlownEmpty(final GameTestHelper h) {
        final String name = "built_spider/blown_leg";
        final String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !"built_spider/blown_leg".contains(filter)) {
            h.succeed();
            return;
        }

        final ServerLevel level = h.getLevel();
        final BlockPos pad = flatPad(level, 133);
        final String result = DemoWalkers.build(
            level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();

        final SubLevel[] walker = new SubLevel[1];
        final int[] tick = new int[1];
        final int[] cleared = new int[1];
        h.startSequence()
            .thenIdle(80)
            // Walk, hinge the shin to the thigh, then clear the thigh's blocks.
            .thenExecuteFor(100, () -> {
                final SubLevel sub = walker[0] != null ? walker[0] : find(h, pad);
                final WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
                if (core == null || core.legs.isEmpty()) return;
                walker[0] = sub;
                final int t = tick[0]++;
                startMotor(level, core);
                core.receiveInput(t >= 30 ? 257 : 256, level.getGameTime());

                final LegRuntime leg = core.walking().get(0);
                // The thigh is segment 1 and the shin segment 2, so at least three segments are
                // needed.
                if (leg.built.segments.size() < 3) return;
                final ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
                final SubLevel thigh = container.getSubLevel(leg.built.segments.get(1));
                final SubLevel shin = container.getSubLevel(leg.built.segments.get(2));
                if (thigh == null || shin == null) return;

                // The hinge sits at the thigh's origin with its axis along local x in both bodies.
                // It is added on tick 5, and the blocks are cleared on tick 10 in a separate pass.
                if (t == 5) {
                    final Vector3d at = new Vector3d(thigh.logicalPose().position());
                    container.physicsSystem().getPipeline().addConstraint((ServerSubLevel) thigh, (ServerSubLevel) shin,
                        (PhysicsConstraintConfiguration) new RotaryConstraintConfiguration(
                            thigh.logicalPose().transformPositionInverse(new Vector3d(at), new Vector3d()),
                            shin.logicalPose().transformPositionInverse(new Vector3d(at), new Vector3d()),
                            new Vector3d(1, 0, 0), new Vector3d(1, 0, 0)));
                    return;
                }
                if (t != 10) return;

                final BoundingBox3ic box = thigh.getPlot().getBoundingBox();
                for (int x = box.minX(); x <= box.maxX(); x++) {
                    for (int y = box.minY(); y <= box.maxY(); y++) {
                        for (int z = box.minZ(); z <= box.maxZ(); z++) {
                            final BlockPos p = new BlockPos(x, y, z);
                            // Only blocks that were not air are counted, so zero means the thigh
                            // had no blocks or tick 10 was never reached.
                            if (level.getBlockState(p).isAir()) continue;
                            level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
                            cleared[0]++;
                        }
                    }
                }
            })
            .thenExecute(() -> {
                forceChunks(level, pad, false);
                TorbeVia.LOGGER.info("[gametest] {}: blew {} blocks out of a thigh; the game went on",
                    "built_spider/blown_leg", cleared[0]);
                if (walker[0] == null) {
                    h.fail(name + ": no walker (" + result + ")");
                } else if (cleared[0] == 0) {
                    h.fail(name + ": no thigh to blow out");
                } else {
                    // Reaching the end without a crash is the test.
                    h.succeed();
                }
            });
    }

    /**
     * The hull's blocks are moved into the world; the leg bodies must not fall.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 300, batch = "hullToWorld")
    public static void spiderLegsStayWithAHullMadeBlocks(final GameTestHelper h) {
        final String name = "built_spider/hull_to_world";
        final String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !"built_spider/hull_to_world".contains(filter)) {
            h.succeed();
            return;
        }

        final ServerLevel level = h.getLevel();
        final BlockPos pad = flatPad(level, 134);
        final String result = DemoWalkers.build(
            level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();

        final Map<UUID, Vec3> before = new HashMap<>();
        final double[] drop = new double[1];
        final int[] tick = new int[1];
        final int[] moved = new int[1];
        h.startSequence()
            .thenIdle(80)
            // Note where the leg segments are, move the hull's blocks into the world, then track how far the segments drop.
            .thenExecuteFor(120, () -> {
                final ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
                final int t = tick[0]++;
                // Only the first tick tries to find the walker. The tick counter moves on
                // regardless, so if no walker is found here, nothing is moved and the test fails
                // as having no walker.
                if (t == 0) {
                    final SubLevel sub = find(h, pad);
                    final WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
                    if (core == null || core.legs.isEmpty()) return;
                    for (final LegRuntime leg : core.legs) {
                        for (final UUID id : leg.built.segments) {
                            final SubLevel s = container.getSubLevel(id);
                            if (s != null) before.put(id, position(s));
                        }
                    }
                    final BoundingBox3ic box = sub.getPlot().getBoundingBox();
                    final List<BlockPos> blocks = new ArrayList<>();
                    for (int x = box.minX(); x <= box.maxX(); x++) {
                        for (int y = box.minY(); y <= box.maxY(); y++) {
                            for (int z = box.minZ(); z <= box.maxZ(); z++) {
                                final BlockPos p = new BlockPos(x, y, z);
                                if (!level.getBlockState(p).isAir()) blocks.add(p);
                            }
                        }
                    }
                    final BlockPos anchor = core.getBlockPos();
                    final Vector3d at = sub.logicalPose().transformPosition(
                        new Vector3d(anchor.getX() + 0.5, anchor.getY() + 0.5, anchor.getZ() + 0.5), new Vector3d());
                    // The blocks are placed at the block holding the core's world position, with
                    // no rotation, so the hull lands in the world where it stood.
                    SubLevelAssemblyHelper.moveBlocks(level, new SubLevelAssemblyHelper.AssemblyTransform(
                        anchor, BlockPos.containing(at.x, at.y, at.z), 0,
                        Rotation.NONE, level), blocks);
                    moved[0] = blocks.size();
                    return;
                }

                for (final Map.Entry<UUID, Vec3> e : before.entrySet()) {
                    final SubLevel s = container.getSubLevel(e.getKey());
                    if (s == null || s.isRemoved()) continue;
                    // A positive value is a fall. Segments that rise give negatives, which the max
                    // from zero ignores. Removed segments are skipped.
                    drop[0] = Math.max(drop[0], e.getValue().y - position(s).y);
                }
            })
            .thenExecute(() -> {
                forceChunks(level, pad, false);
                TorbeVia.LOGGER.info(
                    "[gametest] {}: moved {} hull blocks into the world; its {} leg bodies went down"
                        + " at most {} blocks",
                    "built_spider/hull_to_world", moved[0], before.size(), fmt(drop[0]));
                // Zero moved blocks covers both a missing walker and an empty hull.
                if (moved[0] == 0) {
                    h.fail(name + ": no walker (" + result + ")");
                } else if (drop[0] > 0.3) {
                    h.fail(name + ": the legs fell off the hull made blocks (down " + fmt(drop[0])
                        + " blocks)");
                } else {
                    h.succeed();
                }
            });
    }

}
