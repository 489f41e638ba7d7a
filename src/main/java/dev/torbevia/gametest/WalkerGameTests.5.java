package dev.torbevia.gametest;

import dev.torbevia.TorbeVia;
import dev.torbevia.ModContent;
import dev.torbevia.compat.PhotomancyCompat;
import dev.torbevia.content.LegJointBlock;
import dev.torbevia.content.LegJointBlockEntity;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.demo.DemoWalkers;
import dev.torbevia.walker.BuiltLeg;
import dev.torbevia.walker.BuiltLegAssembler;
import dev.torbevia.walker.LegRuntime;
import dev.torbevia.walker.WalkerAssembler;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Templates are not prefixed with the class name, so "walker_arena" is used as written.
 */
@GameTestHolder("let_it_walk")
@PrefixGameTestTemplate(false)
public final class WalkerGameTests {

    /** Mean hull jerk of each type's flat run, keyed by type, so the climbing spider can be judged against the plain spider. */
    private static final Map<DemoWalkers.Type, Double> FLAT_JERK = new ConcurrentHashMap<>();

    /** Builds a walker on a flat grass floor and drives it: it must never take the floor for a wall, no planted foot may sink into the ground, and the climbing spider must switch its suction with G and walk no jerkier than the plain spider. */
    private static void flat(GameTestHelper helper, int slot, DemoWalkers.Type type) {
        // An empty filter runs every test. Otherwise a test whose name does not contain the filter
        // passes without running.
        String name = type.id() + "/flat";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !name.contains(filter)) {
            helper.succeed();
            return;
        }
        ServerLevel level = helper.getLevel();
        // Slots sit 96 blocks apart along x. The widest floor here spans 80 blocks (x -40 to 39),
        // so neighbouring tests leave a gap of at least 16 blocks between them. Slot 92, for
        // example, starts at x 8832.
        BlockPos pad = new BlockPos(slot * 96, 100, 0);
        // Chunks are forced before any block is set and must be released on every exit path.
        forceChunks(level, pad, true);
        // The floor is 80 by 120 blocks, running further toward +z, the direction the walker is
        // built facing. Each column gets air below, bedrock, two dirt, grass, then 26 blocks of
        // air.
        for (int x = -40; x < 40; x++) {
            for (int z = -40; z < 80; z++) {
                for (int y = -4; y < 0; y++) level.setBlock(pad.offset(x, y, z), Blocks.AIR.defaultBlockState(), 3);
                level.setBlock(pad.offset(x, 0, z), Blocks.BEDROCK.defaultBlockState(), 3);
                level.setBlock(pad.offset(x, 1, z), Blocks.DIRT.defaultBlockState(), 3);
                level.setBlock(pad.offset(x, 2, z), Blocks.DIRT.defaultBlockState(), 3);
                level.setBlock(pad.offset(x, 3, z), Blocks.GRASS_BLOCK.defaultBlockState(), 3);
                for (int y = 4; y < 30; y++) level.setBlock(pad.offset(x, y, z), Blocks.AIR.defaultBlockState(), 3);
            }
        }
        // The grass block fills pad.y+3 to pad.y+4, so its top face, where feet should rest, is at
        // pad.y+4.
        double floorY = pad.getY() + 4;
        String result = DemoWalkers.build(level, pad.above(4), Direction.SOUTH, type, pad.getY() + 4).getString();
        // The one-element arrays let the test lambdas update these values. worst[0] is the lowest
        // up.y seen, starting at level (1.0). worst[1] is the deepest planted foot relative to the
        // grass; it stays at MAX_VALUE, and so passes, if no foot is ever planted while upright.
        double[] worst = {1.0, Double.MAX_VALUE};
        double[] jerk = new double[2];
        String[] suction = {null};
        Vec3[] lastV = new Vec3[1];
        int[] tick = new int[1];
        helper.startSequence().thenIdle(80).thenExecuteFor(600, () -> {
            SubLevel sub = find(helper, pad);
            if (sub == null) return;
            WalkerCoreBlockEntity core = core(level, sub);
            if (core == null) return;
            // The tick count only advances once the sub-level and core exist, so the schedule
            // below is timed from the first tick with a core, not from the end of the idle.
            int t = tick[0]++;
            int keys = 256;
            if (t == 5 || t == 25) keys |= 0x8000; // G pressed twice: suction off, then back on
            // Each check runs ten ticks after its G press, giving the core time to switch. Only
            // the climbing spider is held to it.
            if (t == 15 && type == DemoWalkers.Type.BUILT_CLIMB_SPIDER
                    && (!core.suctionOff || core.climbing)) suction[0] = "G did not switch the suction off";
            if (t == 35 && type == DemoWalkers.Type.BUILT_CLIMB_SPIDER
                    && (core.suctionOff || !core.climbing)) suction[0] = "G did not switch the suction back on";
            // The held keys change every 150 ticks.
            if (t < 150) keys |= 5;
            else if (t < 300) keys |= 0x29;
            else if (t < 450) keys |= 0x24;
            else keys |= 0x201;
            startMotor(level, core);
            core.receiveInput(keys, level.getGameTime());
            // up.y stays at 1 on level ground and drops when the core takes some surface for a
            // wall.
            worst[0] = Math.min(worst[0], core.surfaceUp.y);
            // Once the gait has settled: sum how far the hull's velocity changes from one tick to the next.
            if (t >= 480 && sub instanceof ServerSubLevel ss) {
                RigidBodyHandle handle = RigidBodyHandle.of(ss);
                if (handle != null) {
                    Vector3d v = handle.getLinearVelocity(new Vector3d());
                    Vec3 now = new Vec3(v.x, v.y, v.z);
                    // The first sample only seeds the previous velocity; it adds no jerk.
                    if (lastV[0] != null) {
                        jerk[0] += now.distanceTo(lastV[0]);
                        jerk[1]++;
                    }
                    lastV[0] = now;
                }
            }
            if (core.upright()) {
                for (LegRuntime leg : core.walking()) {
                    // A negative value means the anchor is below the grass surface. Only upright
                    // poses count.
                    if (leg.grounded) worst[1] = Math.min(worst[1], leg.anchor.y - floorY);
                }
            }
        }).thenExecute(() -> {
            // helper.fail throws, so the forced chunks are released before any check that may
            // fail.
            forceChunks(level, pad, false);
            if (find(helper, pad) == null) helper.fail(name + ": no sub-level after assembly (" + result + ")");
            // With no samples the mean is 0, not NaN.
            double meanJerk = jerk[1] == 0 ? 0 : jerk[0] / jerk[1];
            // The result is stored before any check can fail. The climbing spider is compared only
            // when the plain spider's run has already stored its value; otherwise the comparison
            // is skipped.
            FLAT_JERK.put(type, meanJerk);
            TorbeVia.LOGGER.info("[gametest] {}: up stayed at y >= {}, planted feet down to {} blocks from the grass, hull velocity changed {} blocks/s a tick walking", name, fmt(worst[0]), fmt(worst[1]), fmt(meanJerk));
            if (suction[0] != null) helper.fail(name + ": " + suction[0]);
            // The climber may not walk much more jerkily than the spider on plain feet.
            Double plain = FLAT_JERK.get(DemoWalkers.Type.BUILT_SPIDER);
            // The allowed jerk is 30% over the plain spider's plus 0.05. For example, a plain
            // value of 0.2 allows up to 0.31.
            if (type == DemoWalkers.Type.BUILT_CLIMB_SPIDER && plain != null && meanJerk > plain * 1.3 + 0.05) {
                helper.fail(name + ": walks jerkily (" + fmt(meanJerk) + " against " + fmt(plain) + " on plain feet)");
            }
            if (worst[0] < 0.95) helper.fail(name + ": took something on flat ground for a wall (up y " + fmt(worst[0]) + ")");
            if (worst[1] < -0.3) helper.fail(name + ": a foot held on " + fmt(-worst[1]) + " blocks under the grass (through the ground)");
            helper.succeed();
        });
    }

    /** The jet spider makes a charged jump. */
    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtJetSpiderJumps")
    public static void builtJetSpiderJumpsHigh(GameTestHelper helper) { run(helper, 92, DemoWalkers.Type.BUILT_JET_SPIDER, Scenario.JUMP_CHARGED); }

    /** A 48 by 48 stone pad with clear air above it. */
    private static BlockPos flatPad(ServerLevel level, int slot) {
        // The 48 by 48 stone pad uses the same 96-block slot spacing as the grass floor.
        BlockPos pad = new BlockPos(slot * 96, 100, 0);
        forceChunks(level, pad, true);
        for (int x = -24; x < 24; x++) {
            for (int z = -24; z < 24; z++) {
                level.setBlock(pad.offset(x, 0, z), Blocks.STONE.defaultBlockState(), 3);
                for (int y = 1; y < 20; y++) level.setBlock(pad.offset(x, y, z), Blocks.AIR.defaultBlockState(), 3);
            }
        }
        return pad;
    }

    /** A horizontal leg hinge with a swivel on top of it near the core: the hip of a built leg. */
    @Nullable
    private static BlockPos hipHinge(ServerLevel level, BlockPos core) {
        // The search covers 12 blocks around the core horizontally, 12 below it and 4 above. The
        // first match in iteration order wins. The positions handed out are reused mutable ones,
        // so the one returned must be made immutable.
        for (BlockPos p : BlockPos.betweenClosed(core.offset(-12, -12, -12), core.offset(12, 4, 12))) {
            BlockState st = level.getBlockState(p);
            if (st.is(ModContent.LEG_HINGE.get())
                    && st.getValue(LegJointBlock.FACING).getAxis().isHorizontal()
                    && level.getBlockState(p.above()).is(ModContent.LEG_SWIVEL.get())) return p.immutable();
        }
        return null;
    }

    /** A block set beside a locked hip hinge before assembly stays in the world and is not taken into the walker. */
    @GameTest(template = "walker_arena", timeoutTicks = 200, batch = "jointLock")
    public static void lockedJointKeepsOutNewBlocks(GameTestHelper helper) {
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !"built_spider/lock".contains(filter)) {
            helper.succeed();
            return;
        }
        ServerLevel level = helper.getLevel();
        BlockPos pad = flatPad(level, 93);
        // The walker is only placed, not assembled, so the lock and the extra block are in place
        // before assembly runs at 182.
        BlockPos core = DemoWalkers.place(level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1);
        BlockPos hinge = hipHinge(level, core);
        if (hinge == null) {
            // Chunks are released before the failing call, which throws.
            forceChunks(level, pad, false);
            helper.fail("no hip hinge found");
            return;
        }
        // Lock the hip hinge and put a block beside it.
        Direction out = level.getBlockState(hinge).getValue(LegJointBlock.FACING);
        // This is the horizontal neighbour clockwise of the hinge's facing, so it lies beside the
        // hinge rather than in the direction it faces.
        BlockPos stone = hinge.relative(out.getClockWise());
        if (level.getBlockEntity(hinge) instanceof LegJointBlockEntity j) j.setLocked(Direction.UP);
        level.setBlock(stone, Blocks.DIAMOND_BLOCK.defaultBlockState(), 3);
        String result = WalkerAssembler.assemble(level, core).getString();
        helper.startSequence().thenIdle(20).thenExecute(() -> {
            forceChunks(level, pad, false);
            TorbeVia.LOGGER.info("[gametest] built_spider/lock: assembled ({}); the block by the locked hinge is {} the world",
                    result, level.getBlockState(stone).is(Blocks.DIAMOND_BLOCK) ? "still in" : "gone from");
            if (!level.getBlockState(stone).is(Blocks.DIAMOND_BLOCK))
                helper.fail("the block put by a locked joint was taken into the walker");
            helper.succeed();
        });
    }

    /** A block set on a built leg's thigh stays where it was put instead of being moved into the hull. */
    @GameTest(template = "walker_arena", timeoutTicks = 300, batch = "blockOnLeg")
    public static void blockPutOnALegStaysOnIt(GameTestHelper helper) {
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !"built_spider/legblock".contains(filter)) {
            helper.succeed();
            return;
        }
        ServerLevel level = helper.getLevel();
        BlockPos pad = flatPad(level, 94);
        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();
        BlockPos[] put = new BlockPos[1];
        helper.startSequence().thenIdle(60).thenExecute(() -> {
            SubLevel sub = find(helper, pad);
            WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
            if (core == null) {
                forceChunks(level, pad, false);
                helper.fail("not assembled (" + result + ")");
                return;
            }
            // Put a block on the thigh, next to the hip hinge.
            BuiltLeg leg = core.walking().get(0).built;
            // Joint 1 is the hip, whose child plot lies in the thigh.
            BuiltLeg.Joint hip = leg.joints.get(1);
            BlockPos hingeInThigh = BlockPos.containing(hip.childPlot);
            Direction out = Direction.NORTH;
            // NORTH is the fallback. When several sides are occupied, the last one in plane order
            // wins. The new block goes one above that neighbour.
            for (Direction d : Direction.Plane.HORIZONTAL) {
                if (!level.getBlockState(hingeInThigh.relative(d)).isAir()) out = d;
            }
            put[0] = hingeInThigh.relative(out).above();
            level.setBlock(put[0], Blocks.DIAMOND_BLOCK.defaultBlockState(), 3);
            BuiltLegAssembler.markEdited();
        }).thenIdle(80).thenExecute(() -> {
            forceChunks(level, pad, false);
            // This is read 80 ticks after the block was set and the edit marked.
            boolean stayed = level.getBlockState(put[0]).is(Blocks.DIAMOND_BLOCK);
            TorbeVia.LOGGER.info("[gametest] built_spider/legblock: the block put on the thigh {}", stayed ? "stayed on it" : "moved away");
            if (!stayed) helper.fail("the block put on the leg was moved off it (into the hull)");
            helper.succeed();
        });
    }

    /** A pasted walker gets its own leg bodies and walker id, stands up and walks, and the original keeps its legs. */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "blueprintCopy")
    public static void pastedWalkerIsItsOwn(GameTestHelper helper) {
        String filter = System.getProperty("let_it_walk.testFilter", "");
        // The && binds tighter than ||, so the test passes at once either when the filter does not
        // match or when the schematic mod is absent.
        if (!filter.isEmpty() && !"built_spider/blueprint".contains(filter)
                || !net.neoforged.fml.ModList.get().isLoaded("sable_schematic_api")) {
            helper.succeed();
            return;
        }
        ServerLevel level = helper.getLevel();
        BlockPos pad = flatPad(level, 95);
        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();
        Set<UUID> originalLegs = new java.util.HashSet<>();
        SubLevel[] original = new SubLevel[1];
        int[] placed = new int[1];
        Vec3[] copyStart = new Vec3[1];
        double[] copyMoved = new double[1];
        double[] copyHeight = new double[1];
        helper.startSequence().thenIdle(60).thenExecute(() -> {
            original[0] = find(helper, pad);
            WalkerCoreBlockEntity core = original[0] == null ? null : core(level, original[0]);
            if (core == null) {
                forceChunks(level, pad, false);
                helper.fail("not assembled (" + result + ")");
                return;
            }
            // The leg body ids taken before the paste, to show later that the original kept
            // exactly these.
            for (dev.torbevia.walker.LegRuntime leg : core.legs) originalLegs.addAll(leg.built.segments);
            Vec3 at = position(original[0]);
            // This copies everything within 12 blocks of the original and pastes it 20 blocks
            // along +x.
            placed[0] = PhotomancyCompat.copy(level, at, 12.0, at.add(20.0, 0.0, 0.0));
        }).thenIdle(60).thenExecuteFor(80, () -> {
            // Every sub-level other than the original that has a core is driven; copyStart is
            // taken from the first one seen.
            for (SubLevel s : SubLevelContainer.getContainer(level).getAllSubLevels()) {
                if (s == original[0]) continue;
                WalkerCoreBlockEntity c = core(level, s);
                if (c == null) continue;
                if (copyStart[0] == null) copyStart[0] = position(s);
                startMotor(level, c);
                c.receiveInput(257, level.getGameTime());
                copyMoved[0] = position(s).subtract(copyStart[0]).horizontalDistance();
                copyHeight[0] = position(s).y - pad.getY();
            }
        }).thenExecute(() -> {
            WalkerCoreBlockEntity first = core(level, original[0]);
            WalkerCoreBlockEntity copy = null;
            for (SubLevel s : SubLevelContainer.getContainer(level).getAllSubLevels()) {
                if (s == original[0]) continue;
                WalkerCoreBlockEntity c = core(level, s);
                // Only a core within 40 blocks of the original counts as the copy; when there are
                // several, the last one found wins.
                if (c != null && c != first && position(s).distanceTo(position(original[0])) < 40.0) copy = c;
            }
            forceChunks(level, pad, false);
            if (first == null) {
                helper.fail("the original walker is gone");
                return;
            }
            Set<UUID> firstNow = new java.util.HashSet<>();
            Set<UUID> copyLegs = new java.util.HashSet<>();
            for (dev.torbevia.walker.LegRuntime leg : first.legs) firstNow.addAll(leg.built.segments);
            if (copy != null) for (dev.torbevia.walker.LegRuntime leg : copy.legs) copyLegs.addAll(leg.built.segments);
            Set<UUID> shared = new java.util.HashSet<>(copyLegs);
            shared.retainAll(firstNow);
            TorbeVia.LOGGER.info("[gametest] built_spider/blueprint: pasted {} bodies; original {} legs ({} of its own as before), copy {} legs, {} bodies shared, copy id differs {}",
                    placed[0], first.legs.size(), firstNow.equals(originalLegs), copy == null ? 0 : copy.legs.size(), shared.size(),
                    copy != null && !copy.walkerId().equals(first.walkerId()));
            if (copy == null) helper.fail("no pasted walker found (" + placed[0] + " bodies pasted)");
            if (!firstNow.equals(originalLegs)) helper.fail("the original walker's legs changed after the paste");
            if (!shared.isEmpty()) helper.fail("the copy took " + shared.size() + " of the original's leg bodies");
            // When no copy was found, the fail above has already thrown, so copy is never null
            // here.
            if (copy.legs.size() != first.legs.size()) helper.fail("the copy has " + copy.legs.size() + " legs, not " + first.legs.size());
            if (copy.walkerId().equals(first.walkerId())) helper.fail("the copy has the original's walker id");
            TorbeVia.LOGGER.info("[gametest] built_spider/blueprint: the copy stands {} blocks over the floor and walked {} blocks", fmt(copyHeight[0]), fmt(copyMoved[0]));
            // The copy must stand at least 2.5 blocks over the pad and have moved at least 2
            // blocks horizontally during the 80 driven ticks.
            if (copyHeight[0] < 2.5) helper.fail("the copy is not up on its legs (" + fmt(copyHeight[0]) + " over the floor)");
            if (copyMoved[0] < 2.0) helper.fail("the copy walked only " + fmt(copyMoved[0]) + " blocks");
            helper.succeed();
        });
    }

    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "limbByHandSpider")
    public static void spiderLiftsALegByHand(GameTestHelper helper) { limbByHand(helper, 96, DemoWalkers.Type.BUILT_SPIDER, 1); }

    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "limbByHandGiant")
    public static void giantLiftsAnArmByHand(GameTestHelper helper) { limbByHand(helper, 97, DemoWalkers.Type.BUILT_GIANT, 1); }

    /** The demo builds and assembles a walker far from the arena, where the chunk may not be loaded. */
    @GameTest(template = "walker_arena", timeoutTicks = 100, batch = "demoUnloaded")
    public static void demoBuildsInAnUnloadedChunk(GameTestHelper helper) {
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !"demo/unloaded".contains(filter)) {
            helper.succeed();
            return;
        }
        ServerLevel level = helper.getLevel();
        // This spot is far outside any test pad, so the chunk may well be unloaded when the build
        // starts.
        BlockPos at = new BlockPos(12384, 0, 5000);
        boolean loaded = level.hasChunkAt(at);
        Component result = DemoWalkers.build(level, at, Direction.SOUTH, DemoWalkers.Type.BUILT_SPIDER);
        TorbeVia.LOGGER.info("[gametest] demo/unloaded: chunk loaded before {}, {}", loaded, result.getString());
        // Success is judged by the message's translation key, not its text, so it does not depend
        // on the language.
        if (result.getContents() instanceof TranslatableContents t && t.getKey().equals("let_it_walk.assembly.success")) {
            helper.succeed();
            return;
        }
        helper.fail("demo/unloaded: " + result.getString());
    }

    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "twoLimbsBiped")
    public static void bipedTwoLimbsByHand(GameTestHelper helper) { twoLimbs(helper, 120, DemoWalkers.Type.BUILT_BIPED); }

    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "twoLimbsSpider")
    public static void spiderTwoLimbsByHand(GameTestHelper helper) { twoLimbs(helper, 121, DemoWalkers.Type.BUILT_SPIDER); }

    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "twoLimbsAtat")
    public static void atatTwoLimbsByHand(GameTestHelper helper) { twoLimbs(helper, 122, DemoWalkers.Type.BUILT_ATAT); }

    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "twoLimbsGiant")
    public static void giantTwoLimbsByHand(GameTestHelper helper) { twoLimbs(helper, 123, DemoWalkers.Type.BUILT_GIANT); }

    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "twoLimbsTentacle")
    public static void tentacleTwoLimbsByHand(GameTestHelper helper) { twoLimbs(helper, 124, DemoWalkers.Type.BUILT_TENTACLE); }

    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "twoLimbsGiantWide")
    public static void giantWideTwoLimbsByHand(GameTestHelper helper) { twoLimbs(helper, 125, DemoWalkers.Type.BUILT_GIANT_WIDE); }

    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "twoLimbsGiantSwivel")
    public static void giantSwivelTwoLimbsByHand(GameTestHelper helper) { twoLimbs(helper, 126, DemoWalkers.Type.BUILT_GIANT_SWIVEL); }

    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "twoLimbsJetSpider")
    public static void jetSpiderTwoLimbsByHand(GameTestHelper helper) { twoLimbs(helper, 127, DemoWalkers.Type.BUILT_JET_SPIDER); }

    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "twoLimbsClimbSpider")
    public static void climbSpiderTwoLimbsByHand(GameTestHelper helper) { twoLimbs(helper, 128, DemoWalkers.Type.BUILT_CLIMB_SPIDER); }

}
