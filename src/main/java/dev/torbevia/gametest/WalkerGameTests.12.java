package dev.torbevia.gametest;

import dev.torbevia.TorbeVia;
import dev.torbevia.ModContent;
import dev.torbevia.content.ConnectorBlock;
import dev.torbevia.content.ConnectorBlockEntity;
import dev.torbevia.content.CordAnchorBlock;
import dev.torbevia.content.CordAnchorBlockEntity;
import dev.torbevia.content.CordLinks;
import dev.torbevia.content.JointMode;
import dev.torbevia.content.LegJointBlock;
import dev.torbevia.content.LegJointBlockEntity;
import dev.torbevia.content.SimpleFacingBlock;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.demo.DemoWalkers;
import dev.torbevia.demo.StandaloneWalkers;
import dev.torbevia.network.LimbPosePayload;
import dev.torbevia.walker.BuiltLeg;
import dev.torbevia.walker.LegRuntime;
import dev.torbevia.walker.WalkerAssembler;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import org.joml.Vector3d;

@GameTestHolder("let_it_walk")
@PrefixGameTestTemplate(false)
public final class WalkerGameTests {

    /** Every old joint becomes a Leg Joint in hinge or swivel mode; the legs keep their swivels and the walker walks. */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "legJoint")
    public static void giantOnLegJointsWalks(GameTestHelper helper) {
        final String name = "built_giant_swivel/leg_joint";
        // A non-empty let_it_walk.testFilter property that is not part of the name makes this test
        // pass at once without running.
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !name.contains(filter)) { helper.succeed(); return; }
        ServerLevel level = helper.getLevel();
        BlockPos pad = flatPad(level, 192);
        BlockPos corePos = DemoWalkers.place(level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_GIANT_SWIVEL, pad.getY() + 1);
        int hinges = 0;
        int swivels = 0;
        for (BlockPos at : BlockPos.betweenClosed(pad.offset(-12, 0, -12), pad.offset(12, 30, 12))) {
            BlockState state = level.getBlockState(at);
            // Joints whose isModal() is true are left in place and not counted, so only the other
            // joints are replaced and tallied.
            if (!(state.getBlock() instanceof LegJointBlock joint) || joint.isModal()) continue;
            // The swivel flag is read before setBlock replaces the block, because afterwards the
            // position holds the new Leg Joint.
            boolean swivel = joint.isSwivel();
            level.setBlock(at, ModContent.LEG_JOINT.get().defaultBlockState()
                .setValue(LegJointBlock.FACING, state.getValue(LegJointBlock.FACING)), 3);
            if (level.getBlockEntity(at) instanceof LegJointBlockEntity be)
                be.setJointMode(swivel ? JointMode.SWIVEL : JointMode.HINGE);
            if (swivel) swivels++;
            else hinges++;
        }
        String result = WalkerAssembler.assemble(level, corePos).getString();
        // The counters are copied into locals that are never reassigned, because the lambdas
        // cannot capture variables that change in the loop.
        int joints = hinges, swivelCount = swivels;

        // Single-element arrays act as mutable holders that the sequence lambdas can write to
        // across ticks.
        SubLevel[] walker = new SubLevel[1];
        double[] start = new double[1];
        int[] tick = new int[1], legSwivels = new int[1];
        helper.startSequence()
            .thenIdle(60)
            .thenExecuteFor(160, () -> {
                // Until a walker is found, every tick searches around the pad; once found, the
                // cached sub-level is used.
                SubLevel sub = walker[0] != null ? walker[0] : find(helper, pad);
                WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
                // This returns before the tick counter advances, so tick 0 is the first tick on
                // which a walker with legs is found. The start position and joint counts are taken
                // on that tick.
                if (core == null || core.legs.isEmpty()) return;
                walker[0] = sub;
                startMotor(level, core);
                int t = tick[0]++;
                if (t == 0) {
                    start[0] = position(sub).z;
                    for (LegRuntime leg : core.legs)
                        for (BuiltLeg.Joint j : leg.built.joints)
                            if (j.swivel) legSwivels[0]++;
                }
                core.receiveInput(257, level.getGameTime());
            })
            .thenExecute(() -> {
                forceChunks(level, pad, false);
                double moved = walker[0] == null ? 0 : position(walker[0]).z - start[0];
                TorbeVia.LOGGER.info("[gametest] {}: {} hinges and {} swivels made Leg Joints; the legs have {} swivels; walked {} blocks ({})",
                    name, joints, swivelCount, legSwivels[0], fmt(moved), result);
                // The checks run in order, so only the first failing condition is reported.
                if (joints + swivelCount == 0) helper.fail(name + ": no joints to replace");
                else if (legSwivels[0] != swivelCount)
                    helper.fail(name + ": the legs have " + legSwivels[0] + " swivels, " + swivelCount + " were set");
                else if (moved < 6) helper.fail(name + ": walked only " + fmt(moved) + " blocks (" + result + ")");
                else helper.succeed();
            });
    }

    /**
     * The top joint of each column in BOTH mode becomes a hinge and a swivel; the walker walks and turns,
     * and a limb pose set on the first leg takes.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "legJointBoth")
    public static void giantOnDoubleJointsWalksAndTurns(GameTestHelper helper) {
        final String name = "built_giant/leg_joint_both";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !name.contains(filter)) { helper.succeed(); return; }
        ServerLevel level = helper.getLevel();
        BlockPos pad = flatPad(level, 193);
        BlockPos corePos = DemoWalkers.place(level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_GIANT, pad.getY() + 1);
        // The highest joint of each column becomes BOTH, the rest hinges
        Map<Integer, BlockPos> hips = new HashMap<>();
        List<BlockPos> all = new ArrayList<>();
        for (BlockPos p : BlockPos.betweenClosed(pad.offset(-12, 0, -12), pad.offset(12, 30, 12))) {
            BlockState st = level.getBlockState(p);
            if (!(st.getBlock() instanceof LegJointBlock)) continue;
            // BlockPos.betweenClosed reuses one mutable position, so it is copied before it is
            // stored in the list and the map.
            BlockPos at = p.immutable();
            all.add(at);
            // The key x * 31 + z names a column, and a tie keeps the entry already stored. Two
            // columns collide only when their z values differ by a multiple of 31, and the scan
            // spans just 25 blocks in z, so each column keeps its own highest joint.
            hips.merge(at.getX() * 31 + at.getZ(), at, (x, y) -> x.getY() >= y.getY() ? x : y);
        }
        // A second pass is needed because a column's highest joint is known only after the whole
        // scan. It also keeps the world from changing while the scan is still running.
        for (BlockPos at : all) {
            BlockState st = level.getBlockState(at);
            level.setBlock(at, ModContent.LEG_JOINT.get().defaultBlockState()
                    .setValue(LegJointBlock.FACING, st.getValue(LegJointBlock.FACING)), 3);
            if (level.getBlockEntity(at) instanceof LegJointBlockEntity be)
                be.setJointMode(hips.containsValue(at) ? JointMode.BOTH : JointMode.HINGE);
        }
        String result = WalkerAssembler.assemble(level, corePos).getString();

        SubLevel[] walker = new SubLevel[1];
        double[] start = new double[2];
        int[] tick = new int[1], counts = new int[3]; // joints, swivels, bodies
        String[] posed = {""};
        helper.startSequence()
            .thenIdle(60)
            // walk forward, then keep walking while turning
            .thenExecuteFor(200, () -> {
                SubLevel sub = walker[0] != null ? walker[0] : find(helper, pad);
                WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
                if (core == null || core.legs.isEmpty()) return;
                walker[0] = sub;
                startMotor(level, core);
                int t = tick[0]++;
                if (t == 0) {
                    start[0] = position(sub).z;
                    Vector3d vf = sub.logicalPose().orientation().transform(new Vector3d(1, 0, 0));
                    // This is the heading of the walker's local +X axis in the XZ plane, with z
                    // negated. The same formula is used again at the end, so only the difference
                    // between the two matters.
                    start[1] = Math.atan2(-vf.z, vf.x);
                    for (LegRuntime leg : core.legs) {
                        counts[0] += leg.built.joints.size();
                        counts[2] += leg.built.bodies().size();
                        for (BuiltLeg.Joint j : leg.built.joints) if (j.swivel) counts[1]++;
                    }
                }
                // For the first 120 ticks this sends 1 | 0x100 = 257, the same input the other
                // tests send every tick. From tick 120 on it sends 4 | 0x100 = 260.
                int buttons = (t < 120 ? 1 : 4) | 0x100;
                core.receiveInput(buttons, level.getGameTime());
            })
            .thenExecute(() -> {
                WalkerCoreBlockEntity core = walker[0] == null ? null : core(level, walker[0]);
                // With no walker this step does nothing; the last step reports the failure.
                if (core == null || core.legs.isEmpty()) return;
                // Pose the first leg: joints sharing a body 25 degrees, the others 15
                BuiltLeg b = core.legs.get(0).built;
                List<Integer> pose = new ArrayList<>();
                for (int i = 0; i < b.joints.size(); i++) pose.add(b.sharesBody(i) ? 25 : 15);
                posed[0] = LimbPosePayload.apply(core, 0, pose) ? pose.toString() : "nothing changed";
            })
            .thenIdle(20)
            .thenExecute(() -> {
                forceChunks(level, pad, false);
                if (walker[0] == null) { helper.fail(name + ": no walker (" + result + ")"); return; }
                WalkerCoreBlockEntity core = core(level, walker[0]);
                StringBuilder rest = new StringBuilder();
                boolean asPosed = core != null && !core.legs.isEmpty();
                if (asPosed) {
                    BuiltLeg b = core.legs.get(0).built;
                    for (int i = 0; i < b.restOffsets.length; i++) {
                        long deg = Math.round(Math.toDegrees(b.restOffsets[i]));
                        rest.append(deg).append(' ');
                        // The rest offsets are in radians and are rounded to whole degrees. Every
                        // one must match the 25 or 15 that the pose sent for that joint.
                        asPosed &= deg == (b.sharesBody(i) ? 25 : 15);
                    }
                }
                TorbeVia.LOGGER.info("[gametest] {}: posed {}, the limb rests at {}", name, posed[0], rest);
                if (!asPosed) {
                    helper.fail(name + ": the Limb Positioner's pose did not take: " + rest);
                    return;
                }
                double moved = position(walker[0]).z - start[0];
                Vector3d vf = walker[0].logicalPose().orientation().transform(new Vector3d(1, 0, 0));
                // Mth.wrapDegrees keeps the difference within -180 to 180, so crossing the seam
                // still counts as a small turn. For example, a start of 170 and a current -175
                // give a raw -345, which wraps to 15.
                double turned = Math.abs(Mth.wrapDegrees(Math.toDegrees(Math.atan2(-vf.z, vf.x) - start[1])));
                TorbeVia.LOGGER.info("[gametest] {}: {} joints ({} swivels) on {} bodies; walked {} blocks, turned {} deg ({})",
                    name, counts[0], counts[1], counts[2], fmt(moved), fmt(turned), result);
                // Each BOTH joint splits into a hinge and a swivel. If every hinge stands for one
                // body, the joint total equals bodies plus swivels, and any other count means a
                // doubled joint did not split.
                if (counts[1] < 2 || counts[0] != counts[2] + counts[1])
                    helper.fail(name + ": the doubled joints did not become a hinge and a swivel each");
                else if (moved < 6) helper.fail(name + ": walked only " + fmt(moved) + " blocks");
                else if (turned < 10) helper.fail(name + ": turned only " + fmt(turned) + " degrees");
                else helper.succeed();
            });
    }

    /**
     * A Connector Block in place of the core, wired to every leg joint by cord, steers the walker;
     * with one leg unwired it still keeps its legs and steers.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "cord")
    public static void connectorCoreWalksOnWiredLegs(GameTestHelper helper) {
        final String name = "cord/connector_core";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !name.contains(filter)) { helper.succeed(); return; }
        ServerLevel level = helper.getLevel();
        BlockPos pad = flatPad(level, 197);
        BlockPos corePos = DemoWalkers.place(level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_GIANT, pad.getY() + 1);
        // the core becomes a Connector Block with an allay vessel above it
        level.setBlock(corePos, ModContent.CONNECTOR_BLOCK.get().defaultBlockState()
            .setValue(SimpleFacingBlock.FACING, level.getBlockState(corePos).getValue(SimpleFacingBlock.FACING)), 3);
        StandaloneWalkers.allayVessel(level, corePos.above(), Direction.SOUTH, corePos);
        // Every joint becomes a Leg Joint, grouped by its side of the core
        List<BlockPos> left = new ArrayList<>(), right = new ArrayList<>();
        for (BlockPos p : BlockPos.betweenClosed(pad.offset(-12, 0, -12), pad.offset(12, 30, 12))) {
            BlockState st = level.getBlockState(p);
            if (!(st.getBlock() instanceof LegJointBlock old)) continue;
            BlockPos at = p.immutable();
            boolean swivel = old.isSwivel();
            level.setBlock(at, ModContent.LEG_JOINT.get().defaultBlockState()
                .setValue(LegJointBlock.FACING, st.getValue(LegJointBlock.FACING)), 3);
            if (level.getBlockEntity(at) instanceof LegJointBlockEntity be)
                be.setJointMode(swivel ? JointMode.SWIVEL : JointMode.HINGE);
            (at.getX() < corePos.getX() ? left : right).add(at);
        }
        // Hip-first
        Comparator<BlockPos> hipFirst = Comparator.<BlockPos>comparingInt(q -> -q.getY()).thenComparingDouble(q -> q.distSqr(corePos));
        left.sort(hipFirst);
        right.sort(hipFirst);
        // Both sides must have joints, otherwise one hub port would have nothing to feed.
        if (!(level.getBlockEntity(corePos) instanceof ConnectorBlockEntity hub) || left.isEmpty() || right.isEmpty()) {
            helper.fail(name + ": no Connector Block or no legs");
            return;
        }
        // Each leg hangs off its own hub port, chained hip to foot
        String[] wiring = {""};
        int port = 0;
        for (List<BlockPos> leg : List.of(left, right)) {
            BlockEntity from = hub;
            // The left leg gets hub port 0 and the right leg gets port 1.
            int out = port++;
            for (BlockPos j : leg) {
                BlockEntity to = level.getBlockEntity(j);
                // A refusal is recorded but the connect call is still made, and the test fails
                // before assembly if anything was recorded.
                if (!CordLinks.canConnect(from, out, to, 0)) wiring[0] += " refused " + j.toShortString();
                CordLinks.connect(from, out, to, 0);
                from = to;
                out = 1; // each joint passes the cord on from its port 1
            }
        }
        // Two joints with no feed must not connect
        if (CordLinks.canConnect(new LegJointBlockEntity(BlockPos.ZERO, ModContent.LEG_JOINT.get().defaultBlockState()), 0,
                new LegJointBlockEntity(BlockPos.ZERO, ModContent.LEG_JOINT.get().defaultBlockState()), 0))
            wiring[0] += " two unfed joints joined";
        if (!wiring[0].isEmpty()) { helper.fail(name + ": wiring:" + wiring[0]); return; }
        String result = WalkerAssembler.assemble(level, corePos).getString();

        SubLevel[] walker = new SubLevel[1];
        double[] start = new double[1];
        int[] tick = new int[1], joints = new int[2];
        boolean[] steeredBefore = new boolean[1];
        int[] legsBefore = new int[1];
        int wiredJoints = left.size() + right.size();
        helper.startSequence()
            .thenIdle(40)
            .thenExecuteFor(160, () -> {
                SubLevel sub = walker[0] != null ? walker[0] : find(helper, pad);
                WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
                if (core == null || core.legs.isEmpty()) return;
                walker[0] = sub;
                int t = tick[0]++;
                if (t == 0) {
                    start[0] = position(sub).z;
                    for (LegRuntime leg : core.legs) joints[0] += leg.built.joints.size();
                }
                hubOf(core).receiveInput(257, level.getGameTime());
            })
            // Unwire one leg from the hub
            .thenExecute(() -> {
                WalkerCoreBlockEntity core = walker[0] == null ? null : core(level, walker[0]);
                // The hub must be a Connector Block entity other than the core itself, or the test
                // fails here.
                if (core != null && hubOf(core) instanceof ConnectorBlockEntity moved && moved != core) {
                    // These values are read before the cut so the final step can compare the leg
                    // count and steering from before and after.
                    steeredBefore[0] = moved.steered() == core; // before the cut
                    legsBefore[0] = core.legs.size();
                    // Port 1 is the hub port the second, right-hand list was wired from, since the
                    // port counter gave 0 to the left leg and 1 to the right.
                    CordLinks.cut(moved, 1);
                    return;
                }
                forceChunks(level, pad, false);
                helper.fail(name + ": no allay's walker with a Connector Block (" + result + ")");
            })
            .thenIdle(40)
            .thenExecute(() -> {
                forceChunks(level, pad, false);
                WalkerCoreBlockEntity core = core(level, walker[0]);
                double moved = position(walker[0]).z - start[0];
                int after = 0;
                if (core != null) for (LegRuntime leg : core.legs) after += leg.built.joints.size();
                boolean steeredAfter = core != null && hubOf(core) instanceof ConnectorBlockEntity h && h.steered() == core;
                TorbeVia.LOGGER.info("[gametest] {}: {} wired joints, {} in its legs; walked {} blocks steered from it ({}); one leg unwired: {} legs, {} joints, steered {} ({})",
                    name, wiredJoints, joints[0], fmt(moved), steeredBefore[0],
                    core == null ? 0 : core.legs.size(), after, steeredAfter, result);
                // The legs must hold at least every joint the cord reached.
                if (joints[0] < wiredJoints)
                    helper.fail(name + ": the legs have " + joints[0] + " joints, " + wiredJoints + " are wired");
                else if (!steeredBefore[0])
                    helper.fail(name + ": every joint wired, the Connector Block did not steer it");
                else if (moved < 5)
                    helper.fail(name + ": walked only " + fmt(moved) + " blocks");
                else if (core == null || core.legs.size() != legsBefore[0] || after != joints[0])
                    helper.fail(name + ": a leg unwired, it has " + after + " joints in its legs");
                else if (!steeredAfter)
                    helper.fail(name + ": a leg unwired, the Connector Block no longer steers it (its vessel's Big Cord still in)");
                else helper.succeed();
                });
            }

    /** Anchor port offsets stay on their block, a cord keeps its way over an anchor, and pulling the cord out clears it. */
    @GameTest(template = "walker_arena", timeoutTicks = 100, batch = "cordAnchor")
    public static void cordRunsOverAnAnchor(GameTestHelper helper) {
        final String name = "cord/anchor";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !name.contains(filter)) { helper.succeed(); return; }
        ServerLevel level = helper.getLevel();
        BlockPos pad = flatPad(level, 199);
        // port offsets round-trip and stay inside their block
        StringBuilder wrong = new StringBuilder();
        for (Direction face : Direction.values()) {
            // An offset turned into block space comes back the same
            Vec3 rest = CordAnchorBlockEntity.REST;
            Vec3 want = CordAnchorBlockEntity.toBlock(face, 2, -1, 0, new Vec3(rest.x, rest.y, 0));
            int[] uv = CordAnchorBlockEntity.offsetFor(face, 0, want);
            // With spin 0, turning offset (2, -1) into block space and back must give (2, -1)
            // again on every face.
            if (uv[0] != 2 || uv[1] != -1) wrong.append(' ').append(face).append(Arrays.toString(uv));
            // No swung corner peeks out of the block
            for (int spin = 0; spin < 4; spin++) {
                // the offset for a point far off the block
                int[] far = CordAnchorBlockEntity.offsetFor(face, spin,
                        CordAnchorBlockEntity.toBlock(face, 12, -12, 0, new Vec3(8, 8, 0)));
                AABB b = CordAnchorBlockEntity.bounds(face, far[0], far[1], spin);
                if (b.minX < -1e-6 || b.minY < -1e-6 || b.minZ < -1e-6
                        || b.maxX > 1 + 1e-6 || b.maxY > 1 + 1e-6 || b.maxZ > 1 + 1e-6)
                    wrong.append(' ').append(face).append('/').append(spin).append(" off its block");
            }
        }
        // A hub and a joint wired over an anchor
        BlockPos hubAt = pad.above(), jointAt = pad.offset(4, 1, 0), anchorAt = pad.offset(2, 3, 0);
        level.setBlock(hubAt, ModContent.CONNECTOR_BLOCK.get().defaultBlockState(), 3);
        level.setBlock(jointAt, ModContent.LEG_JOINT.get().defaultBlockState(), 3);
        level.setBlock(anchorAt, ModContent.CORD_ANCHOR.get().defaultBlockState().setValue(CordAnchorBlock.FACING,
                Direction.UP), 3);
        if (!(level.getBlockEntity(hubAt) instanceof ConnectorBlockEntity hub)
                || !(level.getBlockEntity(jointAt) instanceof LegJointBlockEntity joint)
                || !(level.getBlockEntity(anchorAt) instanceof CordAnchorBlockEntity anchor)) {
            helper.fail(name + ": no block entities");
            return;
        }
        anchor.place(2, -1, 1);
        helper.startSequence().thenIdle(2).thenExecute(() -> {
            CordLinks.connect(hub, 2, joint, 1, List.of(anchor.id()));
            // Both ends of the cord must record the same single anchor id as their path.
            boolean paths = hub.path(2).equals(List.of(anchor.id())) && joint.path(1).equals(List.of(anchor.id()));
            boolean found = CordLinks.anchor(level, anchor.id()) == anchor;
            // cutting the cord takes its way with it
            CordLinks.cut(joint, 1);
            // The cut is made from the joint's end, yet the hub's side must lose its cord and path
            // as well.
            boolean cleared = hub.cord(2) == null && hub.path(2).isEmpty() && joint.path(1).isEmpty();
            TorbeVia.LOGGER.info("[gametest] {}: offsets{}; paths {}, anchor found {}, cleared {}",
                name, wrong.length() == 0 ? " right" : wrong, paths, found, cleared);
            if (wrong.length() > 0) helper.fail(name + ": offsets wrong:" + wrong);
            else if (!paths || !found) helper.fail(name + ": the cord's way over the anchor was not kept");
            else if (!cleared) helper.fail(name + ": pulling the cord out left its way behind");
            else helper.succeed();
        });
    }

}
