/*
 * Game tests that lay a stone floor far from the test structure, place a walker or its control
 * blocks there, assemble it, and then watch the assembled sub-level tick by tick before judging
 * distance walked, leg count, gear, turning, cord state or lamp state. Each test first compares
 * its own short name with the let_it_walk.testFilter system property and passes at once when the
 * filter is set and does not match. The helpers share one layout: floor (or an inline copy of it)
 * forces the pad's chunks loaded, walkerNear finds the assembled walker in a box around the pad,
 * and force releases the same chunks before the verdict is given. State that the sequence lambdas
 * change lives in one-element arrays, because a lambda can only capture effectively final locals.
 * Most walking tests share one order: build the floor, place, assemble, idle 40 ticks, watch for a
 * fixed number of ticks, then judge.
 */
package dev.torbevia.gametest;

import dev.torbevia.TorbeVia;
import dev.torbevia.ModContent;
import dev.torbevia.content.AllayVesselBlock;
import dev.torbevia.content.AllayVesselBlockEntity;
import dev.torbevia.content.ConnectorBlockEntity;
import dev.torbevia.content.ControlBoardBlockEntity;
import dev.torbevia.content.ControlDeskBlockEntity;
import dev.torbevia.content.CordLinks;
import dev.torbevia.content.SignalLeverBlock;
import dev.torbevia.content.SimpleFacingBlock;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.demo.StandaloneWalkers;
import dev.torbevia.walker.BuiltLegAssembler;
import dev.torbevia.walker.WalkerAssembler;
import dev.torbevia.walker.WalkerTracker;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;
import java.util.Locale;

import moth.boxxed.panels.api.panel.AbstractPanelBlock;
import moth.boxxed.panels.index.PanelModules;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.jetbrains.annotations.Nullable;

/**
 * Game tests for the standalone walkers and the blocks that drive them. A test whose name
 * does not contain the {@code let_it_walk.testFilter} property, when it is set, passes at once.
 */
@GameTestHolder("let_it_walk")
@PrefixGameTestTemplate(false)
public final class StandaloneGameTests {
    /**
     * The private constructor keeps instances from being made; everything here is static and
     * reached through the game test annotations.
     */
    private StandaloneGameTests() {
    }

    /** A standalone spider assembles with six legs and walks on redstone. */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "standalone")
    public static void standaloneSpiderWalksOnRedstone(GameTestHelper helper) {
        // The name the filter is matched against: with a filter of "lever" this test passes
        // without running because "standalone/spider" does not contain it, while a filter of
        // "standalone" runs every test here.
        var only = "standalone/spider";
        // With the default empty string the filter is off and the test runs.
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !only.contains(filter)) {
            helper.succeed();
            return;
        }
        ServerLevel level = helper.getLevel();
        // The pad sits at x 19680, which is 205 times 96, the same spot floor(level, 205) would
        // give, so this pad keeps the 96-block spacing the other tests use.
        BlockPos pad = new BlockPos(19680, 101, 0);
        // The chunks are forced before any block is set so every write below lands in loaded
        // chunks; force covers x within 24 and z from -24 to +130 of the pad, which contains the
        // 33 by 137 floor.
        force(level, pad, true);
        // Same floor as the floor helper: stone one block below the pad and 16 blocks of air above
        // it for dx -16..16 and dz -16..120. UPDATE_CLIENTS sends the change to clients without
        // neighbour updates, which keeps this large clear cheap.
        for (int dx = -16; dx <= 16; dx++) {
            for (int dz = -16; dz <= 120; dz++) {
                level.setBlock(pad.offset(dx, -1, dz), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
                for (int y = 0; y < 16; y++) {
                    level.setBlock(pad.offset(dx, y, dz), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        }
        // Places a spider facing south and returns its core position, which assembly starts from.
        BlockPos core = StandaloneWalkers.placeSpider(level, pad, Direction.SOUTH, true);

        // Assembly builds the walker from the placed blocks; its result text is only kept to be
        // logged and added to failure messages.
        String result = BuiltLegAssembler.assemble(level, core).getString();
        // Holders the tick lambda fills in: the walker sub-level once found, its z when first seen
        // (NaN means not yet), and the latest leg count.
        SubLevel[] walker = new SubLevel[1];
        double[] atStart = {Double.NaN};
        int[] legs = new int[1];
        // Idles 40 ticks so the assembled walker exists, then runs the watcher on each of the next
        // 200 ticks, then judges once.
        helper.startSequence()
                .thenIdle(40)
                .thenExecuteFor(200, () -> {
                    if (walker[0] == null) {
                        // Searches the box x ±20, y -4..+20, z -20..+150 around the pad, the same
                        // box walkerNear uses; unlike walkerNear this loop keeps the last matching
                        // sub-level rather than the first.
                        for (SubLevel sub : Sable.HELPER.getAllIntersecting(level,
                                new BoundingBox3d(pad.getX() - 20, pad.getY() - 4, pad.getZ() - 20,
                                        pad.getX() + 20, pad.getY() + 20, pad.getZ() + 150))) {
                            // A sub-level counts as the walker when the tracker knows a core for
                            // it.
                            if (WalkerTracker.coreOf(sub) != null) {
                                walker[0] = sub;
                            }
                        }
                    }
                    if (walker[0] == null) {
                        return;
                    }
                    // The core is read again each tick; when it or its block entity is missing,
                    // the leg count keeps its last value.
                    BlockPos c = WalkerTracker.coreOf(walker[0]);
                    WalkerCoreBlockEntity brain = c == null ? null
                            : WalkerCoreBlockEntity.at(level, c);
                    if (brain != null) {
                        // Overwritten every tick, so the verdict sees the count from the last tick
                        // that found the core entity.
                        legs[0] = brain.legs.size();
                    }
                    double z = walker[0].logicalPose().position().z();
                    // The start z is fixed on the first tick the walker is seen, so movement
                    // during the 40 idle ticks is not counted.
                    if (Double.isNaN(atStart[0])) {
                        atStart[0] = z;
                    }
                })
                .thenExecute(() -> {
                    // The chunks are released first so this step frees them on every outcome,
                    // including the no-walker failure below.
                    force(level, pad, false);
                    if (walker[0] == null) {
                        helper.fail(only + ": no walker (" + result + ")");
                        return;
                    }
                    // Signed z difference; south is +z, so walking south gives a positive value
                    // and walking north a negative one that fails the distance check.
                    double moved = walker[0].logicalPose().position().z() - atStart[0];
                    TorbeVia.LOGGER.info("[gametest] {}: {} legs, walked {} blocks "
                            + "on redstone; Create {} ({})",
                            only, legs[0], String.format(Locale.ROOT, "%.2f", moved),
                            ModContent.CREATE ? "loaded" : "absent", result);
                    // Passing needs exactly six legs and at least five blocks south, for example a
                    // start z of 100.2 and an end z of 105.8 gives 5.6 and passes.
                    if (legs[0] != 6) {
                        helper.fail(only + ": " + legs[0] + " legs, not 6");
                    } else if (moved < 5.0) {
                        helper.fail(only + ": walked only " + moved + " blocks");
                    } else {
                        helper.succeed();
                    }
                });
    }

    /**
     * A Signal Lever in front of the walker's Connector Block, set to 6, walks the walker
     * forward in the second gear.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "standaloneLever")
    public static void signalLeverDrivesTheTestWalker(GameTestHelper helper) {
        // Matched against the filter like the other tests; the lever test runs for a filter of
        // "lever" or "standalone".
        var only = "standalone/lever";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !only.contains(filter)) {
            helper.succeed();
            return;
        }
        ServerLevel level = helper.getLevel();
        // 19776 is 206 times 96, one pad slot past the spider test.
        BlockPos pad = new BlockPos(19776, 101, 0);
        // Forced before the floor is written, as in the spider test; the loops below lay the same
        // stone and air.
        force(level, pad, true);
        for (int dx = -16; dx <= 16; dx++) {
            for (int dz = -16; dz <= 120; dz++) {
                level.setBlock(pad.offset(dx, -1, dz), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
                for (int y = 0; y < 16; y++) {
                    level.setBlock(pad.offset(dx, y, dz), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        }
        // This overload takes one more flag than the spider test's call; the core it returns is
        // where assembly starts.
        BlockPos core = StandaloneWalkers.placeSpider(level, pad, Direction.SOUTH, false, true);
        String result = BuiltLegAssembler.assemble(level, core).getString();
        SubLevel[] walker = new SubLevel[1];
        double[] atStart = {Double.NaN};
        // Highest gear seen so far, -1 meaning none; it is zero-based and logged one higher, so
        // gear 1 reads as gear 2.
        int[] gearSeen = {-1};
        // Counts ticks only from the first tick on which the core entity was reachable, so the
        // lever is set exactly once.
        int[] ticks = new int[1];
        helper.startSequence()
                .thenIdle(40)
                .thenExecuteFor(160, () -> {
                    if (walker[0] == null) {
                        for (SubLevel sub : Sable.HELPER.getAllIntersecting(level,
                                new BoundingBox3d(pad.getX() - 20, pad.getY() - 4, pad.getZ() - 20,
                                        pad.getX() + 20, pad.getY() + 20, pad.getZ() + 150))) {
                            if (WalkerTracker.coreOf(sub) != null) {
                                walker[0] = sub;
                            }
                        }
                    }
                    if (walker[0] == null) {
                        return;
                    }
                    BlockPos c = WalkerTracker.coreOf(walker[0]);
                    WalkerCoreBlockEntity brain = c == null ? null
                            : WalkerCoreBlockEntity.at(level, c);
                    // Nothing is counted until the core block entity can be read, so a missing
                    // entity leaves atStart NaN and the test fails as having no walker.
                    if (brain == null) {
                        return;
                    }
                    // Post-increment makes this true only on the first counted tick.
                    if (ticks[0]++ == 0) {
                        // on the first tick: the lever in front of the hub set to 6
                        BlockPos hub = hub(level, c);
                        // The lever is the block one step along the hub's FACING; if no Signal
                        // Lever stands there nothing is set.
                        BlockPos lever = hub.relative(
                                level.getBlockState(hub).getValue(SimpleFacingBlock.FACING));
                        BlockState leverState = level.getBlockState(lever);
                        if (leverState.getBlock() instanceof SignalLeverBlock) {
                            // Flag 3 updates both neighbours and clients, so blocks next to the
                            // lever react to the new power.
                            level.setBlock(lever,
                                    leverState.setValue(SignalLeverBlock.POWER, 6), 3);
                        }
                        // The start z is taken on the same tick the lever is set, so only walking
                        // under the lever counts.
                        atStart[0] = walker[0].logicalPose().position().z();
                    }
                    // Keeps the maximum, so a single tick in a higher gear is enough to fail the
                    // gear check.
                    gearSeen[0] = Math.max(gearSeen[0], brain.gear);
                })
                .thenExecute(() -> {
                    force(level, pad, false);
                    // atStart stays NaN when the core entity was never reached, which is reported
                    // the same as having no walker.
                    if (walker[0] == null || Double.isNaN(atStart[0])) {
                        helper.fail(only + ": no walker (" + result + ")");
                        return;
                    }
                    double moved = walker[0].logicalPose().position().z() - atStart[0];
                    TorbeVia.LOGGER.info("[gametest] {}: walked {} blocks on a lever at 6, "
                            + "gear {} ({})",
                            only, String.format(Locale.ROOT, "%.2f", moved),
                            gearSeen[0] + 1, result);
                    // Passing needs at least 3 blocks south and a highest gear of exactly 1: a
                    // seen gear of 1 (logged 2) passes, 2 fails, and -1 fails too.
                    if (moved < 3.0) {
                        helper.fail(only + ": walked only " + moved + " blocks");
                    } else if (gearSeen[0] != 1) {
                        helper.fail(only + ": a signal of 6 drove it in gear " + (gearSeen[0] + 1));
                    } else {
                        helper.succeed();
                    }
                });
    }

    /**
     * Lays a stone floor with clear air above it at the given slot, its chunks forced loaded.
     */
    private static BlockPos floor(ServerLevel level, int slot) {
        // Slot times 96 gives the pad's x; pads 96 apart keep each test's 48-wide forced area and
        // 33-wide floor clear of its neighbours, for example slot 207 at x 19872 forces chunk
        // columns 1240..1243 and slot 208 starts at 1246.
        BlockPos pad = new BlockPos(slot * 96, 101, 0);
        // Chunks are forced before the loops so the floor writes reach loaded chunks; the caller
        // releases them with force(level, pad, false).
        force(level, pad, true);
        for (int dx = -16; dx <= 16; dx++) {
            for (int dz = -16; dz <= 120; dz++) {
                // Stone at y 100 and air from 101 to 116 over dx -16..16 and dz -16..120, leaving
                // 120 blocks of run-out to the south.
                level.setBlock(pad.offset(dx, -1, dz), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
                for (int y = 0; y < 16; y++) {
                    level.setBlock(pad.offset(dx, y, dz), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        }
        // The returned pad is the first air block above the stone, where walkers are placed.
        return pad;
    }

    /** The walker sub-level near the pad, if there is one yet. */
    @Nullable
    private static SubLevel walkerNear(ServerLevel level, BlockPos pad) {
        for (SubLevel sub : Sable.HELPER.getAllIntersecting(level,
                new BoundingBox3d(pad.getX() - 20, pad.getY() - 4, pad.getZ() - 20,
                        pad.getX() + 20, pad.getY() + 20, pad.getZ() + 150))) {
            if (WalkerTracker.coreOf(sub) != null) {
                return sub;
            }
        }
        return null;
    }

    /** A walker with a Connector Block and no allay does not walk on redstone. */
    @GameTest(template = "walker_arena", timeoutTicks = 300, batch = "standaloneNoAllay")
    public static void noAllayNoWalking(GameTestHelper helper) {
        // Name for the filter; "no_allay" or "standalone" runs it.
        var only = "standalone/no_allay";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !only.contains(filter)) {
            helper.succeed();
            return;
        }
        ServerLevel level = helper.getLevel();
        // Slot 207 keeps this test's floor apart from the others.
        BlockPos pad = floor(level, 207);
        // A Connector Block core and no allay aboard; the test expects the walker to stand still.
        BlockPos core = StandaloneWalkers.placeSpider(level, pad, Direction.SOUTH, true,
                false, StandaloneWalkers.Core.CONNECTOR);
        // Assembled exactly as in the walking tests, so any difference in movement comes from the
        // missing allay.
        String result = BuiltLegAssembler.assemble(level, core).getString();
        SubLevel[] walker = new SubLevel[1];
        double[] atStart = {Double.NaN};
        helper.startSequence()
                .thenIdle(40)
                .thenExecuteFor(120, () -> {
                    if (walker[0] == null) {
                        walker[0] = walkerNear(level, pad);
                    }
                    // The start z is taken the first time the walker is found.
                    if (walker[0] != null && Double.isNaN(atStart[0])) {
                        atStart[0] = walker[0].logicalPose().position().z();
                    }
                })
                .thenExecute(() -> {
                    force(level, pad, false);
                    if (walker[0] == null) {
                        helper.fail(only + ": no walker (" + result + ")");
                        return;
                    }
                    double moved = walker[0].logicalPose().position().z() - atStart[0];
                    TorbeVia.LOGGER.info("[gametest] {}: moved {} blocks on redstone with "
                            + "no allay ({})", only, String.format(Locale.ROOT, "%.2f", moved),
                            result);
                    // Up to one block of drift either way passes: 0.4 or -0.9 passes, 1.3 or -1.3
                    // fails.
                    if (Math.abs(moved) > 1.0) {
                        helper.fail(only + ": walked " + moved + " blocks with no allay "
                                + "on board");
                    } else {
                        helper.succeed();
                    }
                });
    }

    /**
     * An allay vessel as the core finds its joints by itself, keeps them after assembly and
     * walks the walker off on its own.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "standaloneWillful")
    public static void willfulAllayWalksOnItsOwn(GameTestHelper helper) {
        // Name for the filter; "willful" runs it.
        var only = "standalone/willful";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !only.contains(filter)) {
            helper.succeed();
            return;
        }
        ServerLevel level = helper.getLevel();
        // Slot 208.
        BlockPos pad = floor(level, 208);
        // An allay vessel core, the case where the vessel finds its own joints.
        BlockPos core = StandaloneWalkers.placeSpider(level, pad, Direction.SOUTH, false,
                false, StandaloneWalkers.Core.ALLAY);
        // the joints the vessel finds before assembly
        int joints = level.getBlockEntity(core) instanceof AllayVesselBlockEntity v
                ? findJoints(v) : -1;
        // Assembly runs after the search, so the later count shows whether the joints survive
        // assembly.
        String result = BuiltLegAssembler.assemble(level, core).getString();

        SubLevel[] walker = new SubLevel[1];
        // where it started and the farthest it has come from there
        double[] start = {Double.NaN, Double.NaN, 0.0};
        helper.startSequence()
                .thenIdle(40)
                .thenExecuteFor(200, () -> {
                    if (walker[0] == null) {
                        walker[0] = walkerNear(level, pad);
                    }
                    if (walker[0] == null) {
                        return;
                    }
                    // The vessel may head in any direction, so both x and z are tracked rather
                    // than only z.
                    org.joml.Vector3d pose = walker[0].logicalPose().position();
                    if (Double.isNaN(start[0])) {
                        start[0] = pose.x();
                        start[1] = pose.z();
                    }
                    // Straight-line distance, kept as a maximum: from (0, 0) to (3, 4) gives 5,
                    // and a later return toward the start does not lower it.
                    start[2] = Math.max(start[2],
                            Math.hypot(pose.x() - start[0], pose.z() - start[1]));
                })
                .thenExecute(() -> {
                    force(level, pad, false);
                    if (walker[0] == null) {
                        helper.fail(only + ": no walker (" + result + ")");
                        return;
                    }
                    // how many joints it reaches for now that it is assembled
                    BlockPos c = WalkerTracker.coreOf(walker[0]);
                    // After assembly the core is found through the tracker and its spectral count
                    // is read; -1 when the core or its vessel is gone.
                    int kept = c != null && level.getBlockEntity(c)
                            instanceof AllayVesselBlockEntity v
                                    ? v.spectral().size() : -1;
                    TorbeVia.LOGGER.info("[gametest] {}: found {} joints itself ({} after "
                            + "assembly); wandered {} blocks off on its own ({})",
                            only, joints, kept,
                            String.format(Locale.ROOT, "%.2f", start[2]), result);
                    // Passing needs at least six joints found before assembly, the same number
                    // after, and at least 3 blocks of wandering.
                    if (joints < 6) {
                        helper.fail(only + ": the vessel found only " + joints + " joints itself");
                    } else if (kept != joints) {
                        helper.fail(only + ": after assembly it reaches for " + kept
                                + " joints, not " + joints);
                    } else if (start[2] < 3.0) {
                        helper.fail(only + ": went only " + start[2] + " blocks on its own");
                    } else {
                        helper.succeed();
                    }
                });
    }

    /**
     * A lever at the hub's side alone walks the walker sideways without turning it; the
     * front lever added on top turns it.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 500, batch = "standaloneSides")
    public static void sideSignalsWalkSidewaysOrTurn(GameTestHelper helper) {
        // Name for the filter; "sides" runs it.
        var only = "standalone/sides";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !only.contains(filter)) {
            helper.succeed();
            return;
        }
        ServerLevel level = helper.getLevel();
        // Slot 209.
        BlockPos pad = floor(level, 209);
        BlockPos core = StandaloneWalkers.placeSpider(level, pad, Direction.SOUTH, false, true);
        String result = BuiltLegAssembler.assemble(level, core).getString();
        SubLevel[] walker = new SubLevel[1];
        // Three poses of x, z and yaw: at[0] when the side lever is set, at[1] at watched tick 150
        // when the front lever is added, at[2] at tick 319, the last of the 320 watched ticks.
        double[][] at = new double[3][];
        // Counts ticks from the first tick the core is known, so the lever steps happen at fixed
        // offsets from then.
        int[] ticks = new int[1];
        // the total turned after the front lever and the last yaw seen
        double[] facing = new double[2];
        helper.startSequence()
                .thenIdle(40)
                .thenExecuteFor(320, () -> {
                    if (walker[0] == null) {
                        walker[0] = walkerNear(level, pad);
                    }
                    if (walker[0] == null) {
                        return;
                    }
                    BlockPos brain = WalkerTracker.coreOf(walker[0]);
                    if (brain == null) {
                        return;
                    }
                    // The hub and its facing are read every tick, so the lever positions follow
                    // the hub's current facing.
                    BlockPos c = hub(level, brain);
                    Direction facingDir = level.getBlockState(c)
                            .getValue(SimpleFacingBlock.FACING);
                    // t is the pre-increment value, starting at 0.
                    int t = ticks[0]++;
                    if (t == 0) {
                        // the lever on the hub's clockwise side at full power
                        at[0] = pose(walker[0]);
                        // Clockwise of the hub's facing: for a hub facing south that is west, for
                        // one facing north it is east.
                        lever(level,
                                c.relative(facingDir.getClockWise()), 15);
                    } else if (t == 150) {
                        // then the lever in front of the hub as well
                        at[1] = pose(walker[0]);
                        // The front lever goes to 12 while the side lever stays at 15, so both act
                        // together from here on.
                        lever(level, c.relative(facingDir), 12);
                    } else if (t == 319) {
                        at[2] = pose(walker[0]);
                    }
                    // After tick 150 each tick adds the absolute wrapped yaw change in degrees.
                    // Wrapping makes a step across the ±180 seam count as small: 3.10 to -3.10 rad
                    // is -355.2 degrees raw but 4.8 once wrapped.
                    if (t > 150) {
                        double yaw = pose(walker[0])[2];
                        facing[0] += Math.abs(Mth.wrapDegrees(
                                Math.toDegrees(yaw - facing[1])));
                        facing[1] = yaw;
                    } else {
                        // Before tick 151 only the last yaw is kept, so the first summed step
                        // starts from the yaw at tick 150 and earlier turning is not counted.
                        facing[1] = pose(walker[0])[2];
                    }
                })
                .thenExecute(() -> {
                    force(level, pad, false);
                    // at[2] is set only at tick 319, which also means ticks 0 and 150 ran, so
                    // checking it alone guarantees at[0] and at[1] exist.
                    if (at[2] == null) {
                        helper.fail(only + ": no walker (" + result + ")");
                        return;
                    }
                    // Sideways and ahead are world x and z distances over ticks 0..150; with the
                    // spider placed facing south, x is across its path and z along it.
                    double sideways = Math.abs(at[1][0] - at[0][0]);
                    double ahead = Math.abs(at[1][1] - at[0][1]);
                    // The yaw change is wrapped in degrees, turned back to radians and then to
                    // degrees again, so the result is the absolute wrapped change in degrees: a
                    // change of 0.1 rad gives 5.73.
                    double walkSkew = Math.toDegrees(Math.abs(Mth.wrapDegrees(Math.toDegrees(
                            at[1][2] - at[0][2])) * Math.PI / 180.0));
                    double turnT = facing[0];
                    TorbeVia.LOGGER.info("[gametest] {}: sideways {} (ahead {}, turned {} deg); "
                            + "then turned {} deg ({})", only, fmt(sideways), fmt(ahead),
                            fmt(walkSkew), fmt(turnT), result);
                    // Passing needs at least 3 blocks sideways and no more ahead than sideways, no
                    // more than 20 degrees of turning while walking sideways, and at least 20
                    // degrees summed once the front lever joins.
                    if (sideways < 3.0 || ahead > sideways) {
                        helper.fail(only + ": a side alone walked it " + fmt(sideways)
                                + " sideways, " + fmt(ahead) + " ahead");
                    } else if (walkSkew > 20.0) {
                        helper.fail(only + ": walking sideways it turned " + fmt(walkSkew)
                                + " degrees");
                    } else if (turnT < 20.0) {
                        helper.fail(only + ": the front and a side turned it only "
                                + fmt(turnT) + " degrees");
                    } else {
                        helper.succeed();
                    }
                });
    }

    /** Has the vessel look for its joints and returns how many spectral lines it holds. */
    private static int findJoints(AllayVesselBlockEntity vessel) {
        // The search changes the vessel's own spectral set, and the size is read right after it.
        vessel.findJoints();
        return vessel.spectral().size();
    }

    /**
     * A vessel corded to the Connector Block that has every joint wired holds no joints of
     * its own, and still none with a leg unwired.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 100, batch = "standaloneSpectral")
    public static void bigCordTakesTheSpectralCords(GameTestHelper helper) {
        // Name for the filter; "spectral" runs it. This test runs without a tick sequence and
        // judges at once.
        var only = "standalone/spectral";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !only.contains(filter)) {
            helper.succeed();
            return;
        }
        ServerLevel level = helper.getLevel();
        // Slot 210.
        BlockPos pad = floor(level, 210);
        BlockPos core = StandaloneWalkers.placeSpider(level, pad, Direction.SOUTH, false,
                false, StandaloneWalkers.Core.CONNECTOR);
        // The vessel is placed four blocks south of the Connector Block core.
        BlockPos vesselAt = core.south(4);
        StandaloneWalkers.allayVessel(level, vesselAt, Direction.SOUTH);
        // Without a vessel block entity there is nothing to test and the test fails.
        if (!(level.getBlockEntity(vesselAt) instanceof AllayVesselBlockEntity vessel)) {
            helper.fail(only + ": no vessel");
            return;
        }
        // The first search, with no cord to the Connector Block yet, gives the baseline count.
        int tookShort = findJoints(vessel);
        // a Big Cord from the vessel to the Connector Block
        CordLinks.connect(vessel, 12,
                level.getBlockEntity(core), 12);
        // Searching again after the cord is joined; the count afterwards is taken with ownJoints,
        // not spectral.
        findJoints(vessel);
        int tookLong = vessel.ownJoints().size();
        // one leg unwired from the Connector Block
        CordLinks.cut(level.getBlockEntity(core), 0);
        int tookUnwired = vessel.ownJoints().size();
        force(level, pad, false);
        TorbeVia.LOGGER.info("[gametest] {}: {} spectral lines, {} with a Big Cord and every "
                + "joint wired, {} with a leg unwired", only,
                tookShort, tookLong, tookUnwired);
        // Passing needs at least six joints before the cord, and none of its own both with every
        // joint wired and with one leg cut.
        if (tookShort < 6) {
            helper.fail(only + ": it reached for only " + tookShort + " joints");
        } else if (tookLong != 0) {
            helper.fail(only + ": every joint wired from the Connector Block, "
                    + "it still holds " + tookLong + " itself");
        } else if (tookUnwired != 0) {
            helper.fail(only + ": a leg unwired, wired to the Connector Block it still "
                    + "holds " + tookUnwired + " itself");
        } else {
            helper.succeed();
        }
    }

    /**
     * A walker steered from its Connector Block keeps its six legs when that block breaks,
     * and the allay in the vessel walks it on.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "standaloneTakeover")
    public static void allayTakesOverWhenTheConnectorBreaks(GameTestHelper helper) {
        // Name for the filter; "takeover" runs it.
        var only = "standalone/takeover";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !only.contains(filter)) {
            helper.succeed();
            return;
        }
        ServerLevel level = helper.getLevel();
        BlockPos pad = floor(level, 211);
        // This overload's flags produce a core the test expects to be a vessel with a Connector
        // Block on a Big Cord.
        BlockPos core = StandaloneWalkers.placeSpider(level, pad, Direction.SOUTH, false, false);
        String result = BuiltLegAssembler.assemble(level, core).getString();
        SubLevel[] walker = new SubLevel[1];
        // where it stood and the farthest it has come, the latest count of its legs, and
        // whether the Connector Block steered it
        double[] start = {Double.NaN, Double.NaN, 0.0};
        int[] ticks = new int[1];
        int[] legCount = {-1};
        boolean[] connectorSteered = new boolean[1];
        helper.startSequence()
                .thenIdle(40)
                .thenExecuteFor(240, () -> {
                    if (walker[0] == null) {
                        walker[0] = walkerNear(level, pad);
                    }
                    if (walker[0] == null) {
                        return;
                    }
                    BlockPos brain = WalkerTracker.coreOf(walker[0]);
                    if (brain == null) {
                        return;
                    }
                    // Nothing happens until the core is a vessel; if it never is, connectorSteered
                    // stays false and the test fails on that check.
                    if (!(level.getBlockEntity(brain) instanceof AllayVesselBlockEntity vessel)) {
                        return;
                    }
                    // Only the first counted tick records who steers and breaks the Connector
                    // Block.
                    if (ticks[0]++ == 0) {
                        // on the first tick: who steers it, then the Connector Block broken
                        ConnectorBlockEntity hub = vessel.bigCordHub();
                        // An identity check: the Connector Block must report this very vessel as
                        // the one it steers.
                        connectorSteered[0] = hub != null && hub.steered() == vessel;
                        if (hub != null) {
                            // Passing false means the broken block drops nothing.
                            level.destroyBlock(hub.getBlockPos(), false);
                        }
                        // The start is taken on the break tick, so the distance measures only
                        // walking after the Connector Block is gone.
                        org.joml.Vector3d pose = walker[0].logicalPose().position();
                        start[0] = pose.x();
                        start[1] = pose.z();
                    }
                    // Read every tick, so the verdict sees the leg count from the last counted
                    // tick.
                    legCount[0] = vessel.legs.size();
                    org.joml.Vector3d pose = walker[0].logicalPose().position();
                    start[2] = Math.max(start[2],
                            Math.hypot(pose.x() - start[0], pose.z() - start[1]));
                })
                .thenExecute(() -> {
                    force(level, pad, false);
                    TorbeVia.LOGGER.info("[gametest] {}: steered from the Connector Block {}; "
                            + "broken, {} legs, the allay walked it {} blocks ({})",
                            only, connectorSteered[0], legCount[0],
                            fmt(start[2]), result);
                    // Passing needs a walker, steering by the Connector Block before the break,
                    // six legs afterwards, and at least 3 blocks walked.
                    if (walker[0] == null) {
                        helper.fail(only + ": no walker (" + result + ")");
                    } else if (!connectorSteered[0]) {
                        helper.fail(only + ": its Connector Block, every joint wired from it, "
                                + "did not steer it");
                    } else if (legCount[0] != 6) {
                        helper.fail(only + ": the Connector Block broken, it has "
                                + legCount[0] + " legs");
                    } else if (start[2] < 3.0) {
                        helper.fail(only + ": the Connector Block broken, the allay walked it "
                                + "only " + fmt(start[2]) + " blocks");
                    } else {
                        helper.succeed();
                    }
                });
    }

    /**
     * With the vessel turned to face east and the Connector Block facing south, the walker
     * walks south.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 300, batch = "standaloneTurnedVessel")
    public static void walksTheWayTheConnectorFaces(GameTestHelper helper) {
        // Name for the filter; "turned_vessel" runs it.
        var only = "standalone/turned_vessel";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !only.contains(filter)) {
            helper.succeed();
            return;
        }
        ServerLevel level = helper.getLevel();
        // Slot 212.
        BlockPos pad = floor(level, 212);
        BlockPos core = StandaloneWalkers.placeSpider(level, pad, Direction.SOUTH, true, false);
        // The vessel sits four blocks south of the core; it is turned east only when an Allay
        // Vessel block is really there.
        BlockPos vesselAt = core.south(4);
        BlockState vessel = level.getBlockState(vesselAt);
        if (vessel.getBlock() instanceof AllayVesselBlock) {
            level.setBlock(vesselAt,
                    vessel.setValue(SimpleFacingBlock.FACING, Direction.EAST), 3);
        }
        // Assembly runs after the turn, so the walker is built with the vessel facing east.
        String result = BuiltLegAssembler.assemble(level, core).getString();
        SubLevel[] walker = new SubLevel[1];
        double[] start = {Double.NaN, Double.NaN};
        helper.startSequence()
                .thenIdle(40)
                .thenExecuteFor(140, () -> {
                    if (walker[0] == null) {
                        walker[0] = walkerNear(level, pad);
                    }
                    // x and z are both recorded when the walker is first found, to split movement
                    // into along and across.
                    if (walker[0] != null && Double.isNaN(start[0])) {
                        start[0] = walker[0].logicalPose().position().x();
                        start[1] = walker[0].logicalPose().position().z();
                    }
                })
                .thenExecute(() -> {
                    force(level, pad, false);
                    if (walker[0] == null) {
                        helper.fail(only + ": no walker (" + result + ")");
                        return;
                    }
                    double along = walker[0].logicalPose().position().z() - start[1];
                    double across = walker[0].logicalPose().position().x() - start[0];
                    TorbeVia.LOGGER.info("[gametest] {}: the vessel facing east, the Connector "
                            + "Block south: walked {} south, {} east ({})", only,
                            fmt(along), fmt(across), result);
                    // Passing needs at least 8 blocks south and sideways drift of at most 30
                    // percent of that: along 10 with across 2.5 passes, across -3.5 fails.
                    if (along < 8.0 || Math.abs(across) > along * 0.3) {
                        helper.fail(only + ": walked " + fmt(along) + " south, "
                                + fmt(across) + " east");
                    } else {
                        helper.succeed();
                    }
                });
    }

    /**
     * With the vessel broken the Connector Block does not take the legs over; a new vessel
     * put in its place does, and walks the walker on redstone.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 500, batch = "standaloneRebrain")
    public static void anotherVesselTakesTheLegsOver(GameTestHelper helper) {
        // Name for the filter; "rebrain" runs it.
        var only = "standalone/rebrain";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !only.contains(filter)) {
            helper.succeed();
            return;
        }
        ServerLevel level = helper.getLevel();
        BlockPos pad = floor(level, 213);
        // Same flags as the lever test, which expects a Signal Lever in front of the hub.
        BlockPos core = StandaloneWalkers.placeSpider(level, pad, Direction.SOUTH, false, true);
        String result = BuiltLegAssembler.assemble(level, core).getString();

        SubLevel[] walker = new SubLevel[1];
        // the vessel's and its Connector Block's positions, the vessel's facing, the walker's
        // z before and after the lever, and the legs the Connector Block and the new vessel hold
        BlockPos[] vesselAt = new BlockPos[2];
        Direction[] vesselFacing = new Direction[1];
        double[] walkerZ = {Double.NaN, Double.NaN};
        int[] ticks = new int[1];
        int[] legsTaken = {-1, -1};
        helper.startSequence()
                .thenIdle(40)
                .thenExecuteFor(300, () -> {
                    if (walker[0] == null) {
                        walker[0] = walkerNear(level, pad);
                    }
                    if (walker[0] == null) {
                        return;
                    }
                    int t = ticks[0]++;
                    // On the first tick the vessel is recorded and broken, but only if the core is
                    // a vessel with a Connector Block; otherwise vesselAt stays null and the test
                    // fails at the end.
                    if (t == 0) {
                        BlockPos brain = WalkerTracker.coreOf(walker[0]);
                        if (brain != null && level.getBlockEntity(brain)
                                instanceof AllayVesselBlockEntity vessel
                                && vessel.bigCordHub() != null) {
                            vesselAt[0] = brain;
                            vesselAt[1] = vessel.bigCordHub().getBlockPos();
                            vesselFacing[0] = level.getBlockState(brain)
                                    .getValue(SimpleFacingBlock.FACING);
                            level.destroyBlock(brain, false);
                        }
                        // Tick 0 does nothing more, so the steps below start at t 1.
                        return;
                    }
                    // Forty ticks after the break the Connector Block's legs are counted, -1 if
                    // its entity is gone, and a new vessel is placed at the old spot with the old
                    // facing and the Connector Block's position.
                    if (t == 40 && vesselAt[0] != null) {
                        // the legs the Connector Block holds, then a new vessel in the old one's place
                        legsTaken[0] = level.getBlockEntity(vesselAt[1])
                                instanceof ConnectorBlockEntity connector
                                        ? connector.legs.size() : -1;
                        StandaloneWalkers.allayVessel(level, vesselAt[0], vesselFacing[0],
                                vesselAt[1]);
                    } else if (t % 20 == 0 && t > 40) {
                        String st = vesselAt[0] != null
                                && level.getBlockEntity(vesselAt[0])
                                        instanceof AllayVesselBlockEntity av
                                ? "hub " + (av.bigCordHub() != null)
                                        + " ctl " + (av.bigCordHub() != null
                                                && av.controlledBy(av.bigCordHub()))
                                        + " spectral " + av.spectral().size()
                                        + " facing " + av.facing()
                                        + " input " + av.input
                                        + " legs " + av.legs.size()
                                : "no vessel";
                        TorbeVia.LOGGER.info("[gametest] {} t={} z={} y={} {}", only, t,
                                fmt(walker[0].logicalPose().position().z()),
                                fmt(walker[0].logicalPose().position().y()), st);
                        // Tick 120 is a multiple of 20 past 40, so the lever is set inside the
                        // logging branch.
                        if (t == 120) {
                            // the lever in front of the Connector Block at full power
                            walkerZ[0] = walker[0].logicalPose().position().z();
                            // The lever one step along the Connector Block's facing goes to full
                            // power 15.
                            lever(level, vesselAt[1].relative(level
                                    .getBlockState(vesselAt[1])
                                    .getValue(SimpleFacingBlock.FACING)), 15);
                        }
                    } else if (t == 299) {
                        walkerZ[1] = walker[0].logicalPose().position().z();
                        legsTaken[1] = vesselAt[0] != null
                                && level.getBlockEntity(vesselAt[0])
                                        instanceof AllayVesselBlockEntity vessel
                                ? vessel.legs.size() : -1;
                    }
                })
                .thenExecute(() -> {
                    force(level, pad, false);
                    // Distance south between tick 120, when the lever was set, and tick 299.
                    double ahead = walkerZ[1] - walkerZ[0];
                    TorbeVia.LOGGER.info("[gametest] {}: the vessel broken (the Connector "
                            + "Block took {} legs); another put back: {} legs, walked {} on "
                            + "redstone ({})", only, legsTaken[0], legsTaken[1], fmt(ahead), result);
                    // Passing needs a recorded vessel, no legs taken by the Connector Block (0 or
                    // -1), six legs in the new vessel and at least 5 blocks south.
                    if (vesselAt[0] == null) {
                        helper.fail(only + ": no allay's walker with a Connector Block ("
                                + result + ")");
                    } else if (legsTaken[0] > 0) {
                        helper.fail(only + ": the vessel broken, the Connector Block took "
                                + legsTaken[0] + " legs over");
                    } else if (legsTaken[1] != 6) {
                        helper.fail(only + ": the vessel put back took " + legsTaken[1]
                                + " legs over");
                    } else if (ahead < 5.0) {
                        helper.fail(only + ": put back, it walked only " + fmt(ahead)
                                + " on redstone");
                    } else {
                        helper.succeed();
                    }
                });
    }

    /**
     * A Connector Block placed facing south with its forward set east walks the walker east
     * on redstone.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 300, batch = "standaloneFront")
    public static void walksTheWayItsFrontIsSet(GameTestHelper helper) {
        // Name for the filter; "front" runs it.
        var only = "standalone/front";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !only.contains(filter)) {
            helper.succeed();
            return;
        }
        ServerLevel level = helper.getLevel();
        // Slot 214.
        BlockPos pad = floor(level, 214);
        BlockPos core = StandaloneWalkers.placeSpider(level, pad, Direction.SOUTH, false, false);
        // The forward is set east only when the core is a Connector Block entity, so a different
        // core leaves it facing south and the east check fails.
        if (level.getBlockEntity(core) instanceof ConnectorBlockEntity hub) {
            hub.setForward(Direction.EAST);
        }
        // A redstone block east of the core with UPDATE_ALL, placed before assembly so neighbours
        // are updated with the signal.
        level.setBlock(core.east(), Blocks.REDSTONE_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        String result = BuiltLegAssembler.assemble(level, core).getString();
        SubLevel[] walker = new SubLevel[1];
        double[] start = {Double.NaN, Double.NaN};
        helper.startSequence()
                .thenIdle(40)
                .thenExecuteFor(140, () -> {
                    if (walker[0] == null) {
                        walker[0] = walkerNear(level, pad);
                    }
                    if (walker[0] != null && Double.isNaN(start[0])) {
                        start[0] = walker[0].logicalPose().position().x();
                        start[1] = walker[0].logicalPose().position().z();
                    }
                })
                .thenExecute(() -> {
                    force(level, pad, false);
                    if (walker[0] == null) {
                        helper.fail(only + ": no walker (" + result + ")");
                        return;
                    }
                    // Along is now x and across z, since east is +x.
                    double along = walker[0].logicalPose().position().x() - start[0];
                    double across = walker[0].logicalPose().position().z() - start[1];
                    TorbeVia.LOGGER.info("[gametest] {}: placed facing south, its front set "
                            + "east: walked {} east, {} south ({})", only, fmt(along),
                            fmt(across), result);
                    // Same 30 percent rule as the turned-vessel test but on x: 8 east and 2 south
                    // passes, 8 east and 3 south fails.
                    if (along < 8.0 || Math.abs(across) > along * 0.3) {
                        helper.fail(only + ": walked " + fmt(along) + " east, "
                                + fmt(across) + " south");
                    } else {
                        helper.succeed();
                    }
                });
    }

    /** An allay let out of a vessel keeps the power it had inside it. */
    @GameTest(template = "walker_arena", timeoutTicks = 60, batch = "standaloneAllayPower")
    public static void anAllayKeepsItsPower(GameTestHelper helper) {
        // Name for the filter; "allay_power" runs it. It judges at once without a tick sequence.
        var only = "standalone/allay_power";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !only.contains(filter)) {
            helper.succeed();
            return;
        }
        ServerLevel level = helper.getLevel();
        // Slot 216; the vessel stands directly on the pad.
        BlockPos pad = floor(level, 216);
        StandaloneWalkers.allayVessel(level, pad, Direction.SOUTH);
        if (!(level.getBlockEntity(pad) instanceof AllayVesselBlockEntity vessel)) {
            helper.fail(only + ": no vessel");
            return;
        }
        int charge = 3600;
        // The vessel keeps whatever allay it holds and gets a charge of 3600.
        vessel.setAllay(vessel.allay(), charge);
        // Releasing should spawn the allay next to the pad, where the search below looks for it.
        AllayVesselBlock.release(level, pad, vessel);
        // Allays within three blocks of the pad block's box are collected.
        List<Allay> out = level.getEntitiesOfClass(Allay.class,
                new AABB(pad).inflate(3.0));
        // -1 when no allay came out; otherwise the first one's power is read.
        int kept = out.isEmpty() ? -1 : AllayVesselBlockEntity.powerOf(out.get(0));
        // Every allay found is removed so none stays behind in the world.
        out.forEach(Entity::discard);
        force(level, pad, false);
        TorbeVia.LOGGER.info("[gametest] {}: let out with {} power, it keeps {}", only,
                charge, kept);
        // The power must match exactly; 3599 fails.
        if (kept != charge) {
            helper.fail(only + ": let out with " + charge + " power, it keeps " + kept);
        } else {
            helper.succeed();
        }
    }

    /** Water placed on the walker's hull stays there after the walker is read again. */
    @GameTest(template = "walker_arena", timeoutTicks = 200, batch = "standaloneWater")
    public static void waterOnTheHullStays(GameTestHelper helper) {
        // Name for the filter; "water" runs it.
        var only = "standalone/water";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !only.contains(filter)) {
            helper.succeed();
            return;
        }
        ServerLevel level = helper.getLevel();
        // Slot 217.
        BlockPos pad = floor(level, 217);
        BlockPos core = StandaloneWalkers.placeSpider(level, pad, Direction.SOUTH, false, false);
        String result = BuiltLegAssembler.assemble(level, core).getString();
        SubLevel[] walker = new SubLevel[1];
        BlockPos[] hull = new BlockPos[1];
        int[] ticks = new int[1];
        helper.startSequence()
                .thenIdle(40)
                .thenExecuteFor(100, () -> {
                    if (walker[0] == null) {
                        walker[0] = walkerNear(level, pad);
                    }
                    if (walker[0] == null) {
                        return;
                    }
                    // Post-increment makes the first branch run on the first watched tick; if the
                    // core is not known then, the water is never placed and the test fails as
                    // having no walker.
                    if (ticks[0]++ == 0) {
                        BlockPos c = WalkerTracker.coreOf(walker[0]);
                        if (c == null) {
                            return;
                        }
                        // water in front of the hub, and the walker marked for reading again
                        BlockPos hub = hub(level, c);
                        hull[0] = hub.relative(
                                level.getBlockState(hub).getValue(SimpleFacingBlock.FACING));
                        level.setBlock(hull[0], Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
                        BuiltLegAssembler.markEdited();
                    } else if (ticks[0] == 50) {
                        BuiltLegAssembler.markEdited();
                    }
                })
                .thenExecute(() -> {
                    force(level, pad, false);
                    // Only a water source counts; flowing water in that spot fails.
                    boolean kept = hull[0] != null
                            && level.getFluidState(hull[0]).is(FluidTags.WATER)
                            && level.getFluidState(hull[0]).isSource();
                    TorbeVia.LOGGER.info("[gametest] {}: water on the hull after the "
                            + "walker was read again: {} ({})", only, kept, result);
                    if (hull[0] == null) {
                        helper.fail(only + ": no walker (" + result + ")");
                    } else if (!kept) {
                        helper.fail(only + ": the water on the hull is gone");
                    } else {
                        helper.succeed();
                    }
                });
    }

    /**
     * A switch on a Control Desk, wired through a Control Board to the Connector Block,
     * walks the walker forward; the Connector Block cannot be wired to the desk directly.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 300, batch = "standaloneDesk")
    public static void aDeskSwitchWalksTheWalker(GameTestHelper helper) {
        // Name for the filter; "desk" runs it.
        var only = "standalone/desk";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !only.contains(filter)) {
            helper.succeed();
            return;
        }
        ServerLevel level = helper.getLevel();
        // Slot 218.
        BlockPos pad = floor(level, 218);
        BlockPos core = StandaloneWalkers.placeSpider(level, pad, Direction.SOUTH, false, false);
        // The Control Board goes two blocks east and two south of the core, the desk two west and
        // two south, facing north through the panel library's FACING property.
        BlockPos board = core.offset(2, 0, 2);
        BlockPos desk = core.offset(-2, 0, 2);
        level.setBlock(board, ModContent.CONTROL_BOARD.get().defaultBlockState()
                .setValue(SimpleFacingBlock.FACING, Direction.SOUTH), 3);
        level.setBlock(desk, ModContent.CONTROL_DESK.get().defaultBlockState()
                .setValue(AbstractPanelBlock.FACING, Direction.NORTH), 3);
        BlockEntity hub = level.getBlockEntity(core);
        BlockEntity boardBE = level.getBlockEntity(board);
        BlockEntity deskBE = level.getBlockEntity(desk);
        // Any missing block entity ends the test before wiring.
        if (!(deskBE instanceof ControlDeskBlockEntity panels)
                || boardBE == null || hub == null) {
            helper.fail(only + ": no board or desk");
            return;
        }

        // a switch, turned on, added to the desk and assigned to port 2
        moth.boxxed.panels.api.module.Module module = PanelModules.SWITCH.get()
                .create(4, 4);
        net.minecraft.nbt.CompoundTag mtag = new net.minecraft.nbt.CompoundTag();
        module.saveData(mtag, level.registryAccess());
        mtag.putBoolean("state", true);
        module.loadData(mtag, level.registryAccess());
        // The module is added under the id "lever" and assigned to port index 2, then read back
        // from that port; the log calls this port 3.
        boolean added = panels.tryAddModule("lever", module);
        panels.assign(ControlDeskBlockEntity.source("lever", null), 2);
        int deskPort = panels.portValue(2);

        // Connector Block to board to desk is allowed; Connector Block to desk is not
        boolean wired = CordLinks.canConnect(hub, 11, boardBE, 0)
                && CordLinks.canConnect(boardBE, 1, panels, 2)
                && !CordLinks.canConnect(hub, 10, panels, 0);
        // Both cords are joined whatever the checks gave; a refusal shows up only in the verdict.
        CordLinks.connect(hub, 11, boardBE, 0);
        CordLinks.connect(boardBE, 1, panels, 2);

        // Assembly runs after the cords exist, so the walker starts out with the desk's signal.
        String result = BuiltLegAssembler.assemble(level, core).getString();
        SubLevel[] walker = new SubLevel[1];
        double[] atStart = {Double.NaN};
        helper.startSequence()
                .thenIdle(40)
                .thenExecuteFor(140, () -> {
                    if (walker[0] == null) {
                        walker[0] = walkerNear(level, pad);
                    }
                    if (walker[0] != null && Double.isNaN(atStart[0])) {
                        atStart[0] = walker[0].logicalPose().position().z();
                    }
                })
                .thenExecute(() -> {
                    force(level, pad, false);
                    if (walker[0] == null) {
                        helper.fail(only + ": no walker (" + result + ")");
                        return;
                    }
                    double walked = walker[0].logicalPose().position().z() - atStart[0];
                    TorbeVia.LOGGER.info("[gametest] {}: switch added {}, port 3 gives {}, "
                            + "wiring allowed {}; walked {} forward ({})",
                            only, added, deskPort, wired, fmt(walked), result);
                    // Passing needs the switch added and giving more than 0, all three wiring
                    // checks as expected, and at least 5 blocks south.
                    if (!added || deskPort <= 0) {
                        helper.fail(only + ": the switch on the desk gives " + deskPort);
                    } else if (!wired) {
                        helper.fail(only + ": the wiring was refused (or a desk took a "
                                + "Connector Block's cord)");
                    } else if (walked < 5.0) {
                        helper.fail(only + ": walked only " + fmt(walked) + " on the desk's switch");
                    } else {
                        helper.succeed();
                    }
                });
    }

    /** Dyeing one end of a cord dyes both its ends. */
    @GameTest(template = "walker_arena", timeoutTicks = 60, batch = "standaloneDye")
    public static void aDyedCordIsDyedAtBothEnds(GameTestHelper helper) {
        // Name for the filter; "dye" runs it. It judges at once without a tick sequence.
        var only = "standalone/dye";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !only.contains(filter)) {
            helper.succeed();
            return;
        }
        ServerLevel level = helper.getLevel();
        BlockPos pad = floor(level, 219);
        // A spider is placed but not assembled; only the cord on the core's port 0 is used.
        BlockPos core = StandaloneWalkers.placeSpider(level, pad, Direction.SOUTH, false, false);
        BlockEntity hub = level.getBlockEntity(core);
        // The cord id on port 0 and the end at its other side; both stay null when there is no hub
        // or no cord.
        java.util.UUID cord = hub == null ? null : CordLinks.cord(hub, 0);
        CordLinks.End other = cord == null ? null : CordLinks.other(hub, cord);
        // The dye colour masked to its low 24 bits, dropping the alpha byte, so it can be compared
        // with the stored cord colour.
        int red = DyeColor.RED.getTextureDiffuseColor() & 0xFFFFFF;
        boolean dyed = hub != null && CordLinks.dye(hub, 0, red);
        // -2 marks an end that could not be read and can never equal red.
        int ours = hub == null ? -2 : CordLinks.colour(hub, 0);
        int theirs = other == null ? -2 : CordLinks.colour(other.be(), other.port());
        force(level, pad, false);
        TorbeVia.LOGGER.info("[gametest] {}: dyed {}, this end {}, the other {}",
                only, dyed, Integer.toHexString(ours), Integer.toHexString(theirs));
        // Passing needs the dye call to succeed and both ends to read exactly that red.
        if (!dyed || ours != red || theirs != red) {
            helper.fail(only + ": dyed " + dyed + ", ends " + Integer.toHexString(ours)
                    + " and " + Integer.toHexString(theirs));
        } else {
            helper.succeed();
        }
    }

    /**
     * Redstone at one socket lights a lamp under the socket corded to it, and a desk's switch
     * lights a lamp under the socket corded to the desk.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 200, batch = "standaloneSocket")
    public static void socketsCarryRedstone(GameTestHelper helper) {
        // Name for the filter; "socket" runs it.
        var only = "standalone/socket";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !only.contains(filter)) {
            helper.succeed();
            return;
        }
        ServerLevel level = helper.getLevel();
        // Slot 220.
        BlockPos pad = floor(level, 220);
        // The Redstone Plunger block is used as the socket.
        BlockState socket =
                ModContent.REDSTONE_PLUNGER.get().defaultBlockState();
        // socket A corded to socket B on top of a lamp; the desk corded to socket C on top
        // of another lamp
        BlockPos a = pad.offset(-3, 0, 2);
        // Lamp B is nine blocks from A and lamp C three blocks away, with nothing between them, so
        // only the cords can light them; the desk is four blocks south of socket C.
        BlockPos lampB = pad.offset(-12, 0, 2);
        BlockPos b = lampB.above();
        BlockPos lampC = pad.offset(-6, 0, 2);
        BlockPos c = lampC.above();
        BlockPos desk = pad.offset(-6, 0, 6);
        // lampsLit holds lamp B before the signal, lamp B after it, and lamp C after it; wired
        // holds the result of the two cord checks.
        boolean[] lampsLit = new boolean[3];
        boolean[] wired = new boolean[1];
        helper.startSequence()
                .thenIdle(40)
                .thenExecute(() -> {
                    // Everything is placed after 40 ticks of idling, sockets on top of their
                    // lamps.
                    level.setBlock(a, socket, Block.UPDATE_ALL);
                    level.setBlock(lampB, Blocks.REDSTONE_LAMP
                            .defaultBlockState(), 3);
                    level.setBlock(b, socket, Block.UPDATE_ALL);
                    level.setBlock(lampC, Blocks.REDSTONE_LAMP
                            .defaultBlockState(), 3);
                    level.setBlock(c, socket, Block.UPDATE_ALL);
                    level.setBlock(desk, ModContent.CONTROL_DESK.get().defaultBlockState(), Block.UPDATE_ALL);
                    BlockEntity sa = level.getBlockEntity(a);
                    BlockEntity sb = level.getBlockEntity(b);
                    BlockEntity sc = level.getBlockEntity(c);
                    if (!(level.getBlockEntity(desk) instanceof ControlDeskBlockEntity panels)
                            || sa == null || sb == null || sc == null) {
                        // A missing block entity returns early, leaving wired false so the verdict
                        // fails.
                        return;
                    }
                    // A switch turned on through the same save, set and load round trip as the
                    // desk test, assigned to desk port 0, which is the port corded to socket C.
                    moth.boxxed.panels.api.module.Module module =
                            PanelModules.SWITCH.get().create(4, 4);
                    net.minecraft.nbt.CompoundTag mtag = new net.minecraft.nbt.CompoundTag();
                    module.saveData(mtag, level.registryAccess());
                    mtag.putBoolean("state", true);
                    module.loadData(mtag, level.registryAccess());
                    panels.tryAddModule("lever", module);
                    panels.assign(ControlDeskBlockEntity.source("lever", null), 0);
                    // Both checks are taken before joining, and the cords are joined whatever they
                    // gave.
                    wired[0] = CordLinks.canConnect(sa, 0, sb, 0)
                            && CordLinks.canConnect(panels, 0, sc, 0);
                    CordLinks.connect(sa, 0, sb, 0);
                    CordLinks.connect(panels, 0, sc, 0);
                })
                .thenIdle(5)
                .thenExecute(() -> {
                    // Five ticks after wiring and before any redstone at A, lamp B must still be
                    // off.
                    lampsLit[0] = level.getBlockState(lampB).getValue(
                            net.minecraft.world.level.block.RedstoneLampBlock.LIT);
                    // A redstone block east of socket A powers it; the lamps are read ten ticks
                    // later.
                    level.setBlock(a.east(), Blocks.REDSTONE_BLOCK
                            .defaultBlockState(), 3);
                })
                .thenIdle(10)
                .thenExecute(() -> {
                    lampsLit[1] = level.getBlockState(lampB).getValue(
                            net.minecraft.world.level.block.RedstoneLampBlock.LIT);
                    lampsLit[2] = level.getBlockState(lampC).getValue(
                            net.minecraft.world.level.block.RedstoneLampBlock.LIT);
                    force(level, pad, false);
                    TorbeVia.LOGGER.info("[gametest] {}: wiring allowed {}; lamp at B lit {} "
                                    + "before, {} with redstone at A; lamp on the desk's socket "
                                    + "lit {}",
                            only, wired[0], lampsLit[0], lampsLit[1], lampsLit[2]);
                    // Passing needs the wiring allowed, lamp B dark before and lit after, and lamp
                    // C lit by the desk.
                    if (!wired[0]) {
                        helper.fail(only + ": the wiring was refused");
                    } else if (lampsLit[0]) {
                        helper.fail(only + ": the lamp at B was lit with no signal at A");
                    } else if (!lampsLit[1]) {
                        helper.fail(only + ": the signal at A did not light the lamp at B");
                    } else if (!lampsLit[2]) {
                        helper.fail(only + ": the desk's switch did not light the lamp");
                    } else {
                        helper.succeed();
                    }
                });
    }

    /**
     * Two desks side by side join into a left and a right shape and number their slots on
     * across both; a socket corded to a Control Board forwards its signal to the board.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 120, batch = "standaloneDeskRow")
    public static void desksSideBySideNumberTheirSlotsOn(GameTestHelper helper) {
        // Name for the filter; "desk_row" runs it.
        var only = "standalone/desk_row";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !only.contains(filter)) {
            helper.succeed();
            return;
        }
        ServerLevel level = helper.getLevel();
        // Slot 221.
        BlockPos pad = floor(level, 221);
        BlockPos left = pad.offset(-3, 0, 2);
        // The second desk stands one block west of the first.
        BlockPos right = left.west();
        // The board is placed apart from the desks, with the socket two blocks south of it.
        BlockPos board = pad.offset(-6, 0, 6);
        BlockPos plunger = board.offset(0, 0, 2);
        // got holds, in order, the left desk's slot total, the right desk's first slot number, the
        // switch's value read through the left desk, the switch's slot, whether the
        // board-to-socket cord was allowed (1 or 0), and the board's forward control.
        int[] got = new int[6];
        String[] shapeOf = new String[2];
        helper.startSequence()
                .thenIdle(40)
                .thenExecute(() -> {
                    // both desks placed as a player places them, so their shapes are joined
                    BlockState leftDesk =
                            ModContent.CONTROL_DESK.get().getStateForPlacement(
                                    new net.minecraft.world.item.context.DirectionalPlaceContext(
                                            level, left, Direction.SOUTH,
                                            net.minecraft.world.item.ItemStack.EMPTY, Direction.UP));
                    // The left desk is placed first and the right after it, so the right desk's
                    // placement state is computed with the left desk already present.
                    level.setBlock(left, leftDesk, Block.UPDATE_ALL);
                    level.setBlock(right, ModContent.CONTROL_DESK.get().getStateForPlacement(
                            new net.minecraft.world.item.context.DirectionalPlaceContext(
                                    level, right, Direction.SOUTH,
                                    net.minecraft.world.item.ItemStack.EMPTY, Direction.UP)), 3);
                    level.setBlock(board, ModContent.CONTROL_BOARD.get().defaultBlockState(), Block.UPDATE_ALL);
                    level.setBlock(plunger, ModContent.REDSTONE_PLUNGER.get().defaultBlockState(), Block.UPDATE_ALL);
                    // the socket powered from a redstone block beside it
                    level.setBlock(plunger.west(),
                            Blocks.REDSTONE_BLOCK
                                    .defaultBlockState(), 3);
                })
                .thenIdle(5)
                .thenExecute(() -> {
                    if (!(level.getBlockEntity(left) instanceof ControlDeskBlockEntity l)
                            || !(level.getBlockEntity(right) instanceof ControlDeskBlockEntity r)) {
                        helper.fail(only + ": no desks");
                        return;
                    }
                    shapeOf[0] = level.getBlockState(left)
                            .getValue(AbstractPanelBlock.SHAPE).getSerializedName();
                    shapeOf[1] = level.getBlockState(right)
                            .getValue(AbstractPanelBlock.SHAPE).getSerializedName();
                    // Expected: 16 slots across both desks, and the right desk's first numbered
                    // slot is 9, so numbering carries on from the left desk.
                    got[0] = l.slots();
                    got[1] = r.slot(r.numbered().get(0));
                    // a switch, turned on, on the right desk at slot 3
                    moth.boxxed.panels.api.module.Module lever =
                            PanelModules.SWITCH.get().create(4, 4);
                    net.minecraft.nbt.CompoundTag mtag = new net.minecraft.nbt.CompoundTag();
                    lever.saveData(mtag, level.registryAccess());
                    mtag.putBoolean("state", true);
                    lever.loadData(mtag, level.registryAccess());
                    r.tryAddModule("lever", lever);
                    // A switch turned on and assigned to slot 3 on the right desk is then read
                    // through the left desk's third numbered entry and must give 15.
                    r.assignSlot(ControlDeskBlockEntity.source("lever", null), 3);
                    got[2] = l.portValue(l.numbered().get(2));
                    got[3] = r.slotOf(ControlDeskBlockEntity.source("lever", null));
                    BlockEntity boardBE = level.getBlockEntity(board);
                    BlockEntity plungerBE = level.getBlockEntity(plunger);
                    // The socket's cord to the board is joined only when the check allows it.
                    got[4] = boardBE != null && plungerBE != null
                            && CordLinks.canConnect(boardBE, 1, plungerBE, 0) ? 1 : 0;
                    if (got[4] == 1) {
                        CordLinks.connect(boardBE, 1, plungerBE, 0);
                    }
                })
                .thenIdle(5)
                .thenExecute(() -> {
                    // the forward control the board reads from the socket's cord
                    BlockEntity boardBE = level.getBlockEntity(board);
                    // Five ticks later the board's first control must read 15, the socket's full
                    // redstone signal forwarded through the cord; -1 when the board entity is
                    // missing.
                    got[5] = boardBE instanceof ControlBoardBlockEntity match
                            ? match.controls()[0] : -1;
                    force(level, pad, false);
                    TorbeVia.LOGGER.info("[gametest] {}: shapes {} {}, {} slots, the right "
                            + "desk's first slot {}; its switch at slot 3 gives {} there "
                            + "(slot {}); socket to the board allowed {}, forward {}",
                            only, shapeOf[0], shapeOf[1], got[0], got[1], got[2], got[3],
                            got[4], got[5]);
                    // Checks in order: shapes "left" and "right", slot numbering 16 and 9, switch
                    // value 15 at slot 3, and the socket cord allowed with forward 15.
                    if (!"left".equals(shapeOf[0]) || !"right".equals(shapeOf[1])) {
                        helper.fail(only + ": shapes " + shapeOf[0] + ", " + shapeOf[1]);
                    } else if (got[0] != 16 || got[1] != 9) {
                        helper.fail(only + ": " + got[0] + " slots, the right desk's first "
                                + "is " + got[1]);
                    } else if (got[2] != 15 || got[3] != 3) {
                        helper.fail(only + ": the switch at slot " + got[3]
                                + " gives " + got[2]);
                    } else if (got[4] != 1 || got[5] != 15) {
                        helper.fail(only + ": the socket to the board: allowed " + got[4]
                                + ", forward " + got[5]);
                    } else {
                        helper.succeed();
                    }
                });
    }

    /** The position of the vessel's Connector Block, or the core itself when there is none. */
    private static BlockPos hub(ServerLevel level, BlockPos core) {
        // Falls back to the core itself when the core is not a vessel or the vessel has no
        // Connector Block, so callers get a position in every case.
        return level.getBlockEntity(core) instanceof AllayVesselBlockEntity vessel
                && vessel.bigCordHub() != null
                ? vessel.bigCordHub().getBlockPos() : core;
    }

    /** x, z and yaw of the sub-level. */
    private static double[] pose(SubLevel sub) {
        // The orientation turns the unit x axis into the walker's front; yaw is atan2(-z, x) in
        // radians. A front of (1, 0, 0) gives 0, (0, 0, -1) gives π/2 and (0, 0, 1) gives -π/2.
        org.joml.Vector3d pos = sub.logicalPose().position();
        org.joml.Vector3d front = sub.logicalPose().orientation()
                .transform(new org.joml.Vector3d(1, 0, 0));
        return new double[] {pos.x(), pos.z(), Math.atan2(-front.z, front.x)};
    }

    /** Sets the Signal Lever at the position, if there is one, to a power. */
    private static void lever(ServerLevel level, BlockPos lever, int power) {
        BlockState state = level.getBlockState(lever);
        // Nothing is set when the block there is not a Signal Lever, so a missing lever makes the
        // test fail later rather than throw.
        if (state.getBlock() instanceof SignalLeverBlock) {
            level.setBlock(lever, state.setValue(SignalLeverBlock.POWER, power), Block.UPDATE_ALL);
        }
    }

    /**
     * Two decimals with the root locale, so 5.678 prints as 5.68 with a point whatever the default
     * locale is.
     */
    private static String fmt(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    /**
     * Forces or releases the chunks around a pad. Shifting by 4 divides by 16 rounding down,
     * negatives included: for a pad at x 19872, z 0, the columns are 1240..1243 and the rows
     * -2..8, 44 chunks in all. The bounds depend only on the pad, so calling it with false frees
     * exactly the chunks an earlier call with true forced.
     */
    private static void force(ServerLevel level, BlockPos pad, boolean on) {
        int minX = (pad.getX() - 24) >> 4;
        int maxX = (pad.getX() + 24) >> 4;
        for (int cx = minX; cx <= maxX; cx++) {
            for (int cz = (pad.getZ() - 24) >> 4; cz <= (pad.getZ() + 130) >> 4; cz++) {
                level.setChunkForced(cx, cz, on);
            }
        }
    }
}
