package dev.torbevia.gametest;

import dev.torbevia.TorbeVia;
import dev.torbevia.WalkerAdvancements;
import dev.torbevia.content.SimpleFacingBlock;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.demo.DemoWalkers;
import dev.torbevia.walker.LegRuntime;
import dev.torbevia.walker.WalkerFuel;
import dev.torbevia.walker.WalkerTracker;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import org.joml.Vector3d;

/**
 * Game tests for the demo walkers. Each test rebuilds its own arena around a pad at a distinct x,
 * so runs never share ground. Template prefixing is off, so every test loads the plain
 * "walker_arena" template rather than one prefixed with the class name.
 */
@GameTestHolder("let_it_walk")
@PrefixGameTestTemplate(false)
public final class WalkerGameTests {
    /**
     * The spider walks down into a lake, along its deep bed and out up the far bank instead of
     * floating across.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 1400, batch = "builtSpiderSinks")
    public static void builtSpiderSinks(final GameTestHelper h) {
        final String name = "built_spider/sink";
        // An empty filter runs every test. Otherwise a test whose name does not contain the filter
        // passes at once. Only an exact match turns on the per-tick debug log below.
        final String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !name.contains(filter)) {
            h.succeed();
            return;
        }

        final ServerLevel level = h.getLevel();
        // This arena spans x -16..16 and z -20..109 around the pad, clear of the other tests'
        // pads.
        final BlockPos pad = new BlockPos(9696, 100, 0);
        final int shore = 12;
        final int deep = 12;
        final int lake = 50;
        final int far = 62;
        forceChunks(level, pad, true);

        for (int x = -16; x <= 16; x++) {
            for (int z = -20; z < 110; z++) {
                // Bed profile along z: bank level 0 before z 12, a flat bed at -12 up to z 49,
                // then a ramp rising one block per block from z 50 (-11) to z 61 (0), which meets
                // the far bank at z 62.
                final int floor = z < shore || z >= far ? 0
                        : z < lake ? -12 : -12 + (z - lake + 1);
                final boolean wall = Math.abs(x) == 16;
                for (int y = -13; y < 30; y++) {
                    // The y -13 layer is always stone because the floor is never below -12. The
                    // stone rows at |x| = 16 hold the water in at the sides.
                    final BlockState b = y <= floor || (wall && y <= 0) ? Blocks.STONE.defaultBlockState()
                            : y <= 0 ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState();
                    // UPDATE_CLIENTS sends the change to clients without neighbour updates, unlike
                    // the UPDATE_ALL used in the other arenas.
                    level.setBlock(pad.offset(x, y, z), b, Block.UPDATE_CLIENTS);
                }
            }
        }
        final String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH,
                DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();
        // Search box for the assembled body. It reaches z 140, past the built arena, so the body
        // is still found after it walks out on the far bank.
        final BoundingBox3d box = new BoundingBox3d(pad.getX() - 30, pad.getY() - 16, pad.getZ() - 30,
                pad.getX() + 30, pad.getY() + 40, pad.getZ() + 140);
        // Returns the first intersecting sub-level that has a walker core, or null until one
        // exists.
        final Supplier<SubLevel> body = () -> {
            for (final SubLevel s : Sable.HELPER.getAllIntersecting(level, box)) {
                if (WalkerTracker.coreOf(s) != null) return s;
            }
            return null;
        };
        // The water surface sits on top of the water block at pad height. Depths below are
        // measured from it, negative meaning under the surface.
        final double level0 = pad.getY() + Blocks.WATER.defaultBlockState().getFluidState().getOwnHeight();
        // Holds the lowest depth seen, so a more negative value means deeper. It stays at
        // MAX_VALUE if the body was never found.
        final double[] maxDepth = {Double.MAX_VALUE};
        final int[] deepTicks = new int[2]; // [0] ticks over the bed, [1] of which on >= 3 feet
        final boolean[] reachedFar = new boolean[1];

        h.startSequence()
                .thenIdle(80)
                .thenExecuteFor(1200, () -> {
                    final SubLevel sub = body.get();
                    final WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
                    if (core == null) return;
                    startMotor(level, core);
                    // 257 is 0x101: bit 0 held for forward, with 1 in the field from bit 8 that
                    // the tilt test uses for its gear.
                    core.receiveInput(257, level.getGameTime());
                    final Vec3 com = position(sub);
                    final double depth = com.y - level0;
                    maxDepth[0] = Math.min(maxDepth[0], depth);
                    final double traveled = com.z - pad.getZ();
                    // Logs every 10 ticks, once the body is 8 blocks in, and only when the filter
                    // names exactly this test.
                    if (name.equals(filter) && level.getGameTime() % 10 == 0 && traveled > 8) {
                        final StringBuilder legs = new StringBuilder();
                        for (final LegRuntime lr : core.walking()) {
                            legs.append(String.format(Locale.ROOT, " [%d/%d %s%s b%d a(%.1f,%.1f)]",
                                    lr.side, lr.order, lr.state == LegRuntime.State.SWING ? "swing" : "stand",
                                    lr.grounded ? "" : " hang", lr.blockedTicks,
                                    lr.anchor.y - pad.getY(), lr.anchor.z - pad.getZ()));
                        }
                        TorbeVia.LOGGER.info("[sink] z={} y={} stance={} support={} comSupported={} lag={} hErr={} vel={}{}",
                                fmt(traveled), fmt(com.y - level0), core.stanceCount,
                                fmt(core.supportScale), core.comSupported, fmt(core.gaitLag),
                                fmt(core.heightError), core.targetVelocity, legs.toString());
                    }
                    // The 20..46 window stays inside the flat bed (z 12..49), with margin on both
                    // sides so the shore slope and ramp are not counted.
                    if (traveled > 20 && traveled < 46) {
                        deepTicks[0]++;
                        if (core.stanceCount >= 3) deepTicks[1]++;
                    }
                    // Two blocks past where the ramp reaches bank level, with at least three feet
                    // down, counts as walked out.
                    if (traveled > far + 2 && core.stanceCount >= 3) reachedFar[0] = true;
                })
                .thenExecute(() -> {
                    forceChunks(level, pad, false);
                    final SubLevel sub = body.get();
                    if (sub == null) {
                        h.fail("built_spider/sink: no sub-level after assembly (" + result + ")");
                        return;
                    }
                    TorbeVia.LOGGER.info("[gametest] {}: went {} blocks under the surface, over the deep bed {} ticks ({} of them on three feet or more), walked out on the far bank {}, ended at z {}",
                            name, fmt(-maxDepth[0]), deepTicks[0], deepTicks[1], reachedFar[0],
                            fmt(position(sub).z - pad.getZ()));
                    final WalkerCoreBlockEntity core = core(level, sub);
                    if (core != null) {
                        TorbeVia.LOGGER.info("[gametest] {}: stepped into the air {} times, nowhere to step {} leg-ticks, let go {} times, {} feet planted",
                                name, core.airSteps, core.blockedTotal, core.letGo, core.stanceCount);
                    }
                    // Pass needs all of these: at least 3 blocks under the surface, at least 40
                    // ticks over the bed, and three or more feet down on at least 80% of them. For
                    // example, 50 bed ticks need 40 on three feet.
                    if (maxDepth[0] > -3.0) {
                        h.fail(name + ": stayed up at the surface (" + fmt(-maxDepth[0])
                                + " blocks under at most): it floated");
                    } else if (deepTicks[0] < 40) {
                        h.fail(name + ": crossed the deep part in only " + deepTicks[0] + " ticks");
                    } else if (deepTicks[1] < deepTicks[0] * 0.8) {
                        h.fail(name + ": had three feet down on the bed only " + deepTicks[1]
                                + " of " + deepTicks[0] + " ticks");
                    } else if (!reachedFar[0]) {
                        h.fail(name + ": never walked out up the far bank");
                    } else {
                        h.succeed();
                    }
                });
    }

    /** Flooding the pad puts the jets out, they stay out in the water and start again on land. */
    @GameTest(template = "walker_arena", timeoutTicks = 500, batch = "builtJetSpiderWater")
    public static void builtJetSpiderFloods(final GameTestHelper h) {
        final String name = "built_jet_spider/water";
        final String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !name.contains(filter)) {
            h.succeed();
            return;
        }

        final ServerLevel level = h.getLevel();
        final BlockPos pad = new BlockPos(9600, 100, 0);
        forceChunks(level, pad, true);
        for (int x = -24; x < 24; x++) {
            for (int z = -20; z < 30; z++) {
                level.setBlock(pad.offset(x, 0, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
                for (int y = 1; y < 30; y++) {
                    level.setBlock(pad.offset(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
        final String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH,
                DemoWalkers.Type.BUILT_JET_SPIDER, pad.getY() + 1).getString();
        // Counts only ticks on which the core was found, so the flood and key timings below are
        // relative to assembly.
        final int[] tick = new int[1];
        // [0] flying before the flood, [1] ticks after the flood until the jets went out (-1 never),
        // [2] flew in the water, [3] flew again on land.
        final int[] seen = {0, -1, 0, 0};
        // Fills x -12..12, z -10..12, y 1..6. With water, the outer ring becomes glass to hold the
        // pool. Filling with air clears the ring too.
        final Consumer<BlockState> flood = fill -> {
            for (int px = -12; px <= 12; px++) {
                for (int pz = -10; pz <= 12; pz++) {
                    for (int y = 1; y <= 6; y++) {
                        final boolean wall = Math.abs(px) == 12 || pz == -10 || pz == 12;
                        level.setBlock(pad.offset(px, y, pz),
                                wall && fill.is(Blocks.WATER) ? Blocks.GLASS.defaultBlockState() : fill,
                                Block.UPDATE_CLIENTS);
                    }
                }
            }
        };

        h.startSequence()
                .thenIdle(80)
                .thenExecuteFor(260, () -> {
                    final SubLevel sub = find(h, pad);
                    final WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
                    if (core == null) return;
                    final int t = tick[0]++;
                    if (t == 60) flood.accept(Blocks.WATER.defaultBlockState());
                    if (t == 120) flood.accept(Blocks.AIR.defaultBlockState());
                    // G is pressed at the start, once in the water and once back on land.
                    final boolean ascend = t < 3 || (t >= 90 && t < 93) || (t >= 170 && t < 173);
                    startMotor(level, core);
                    // 0x100 sets 1 in the gear field and 32768 (0x8000) is the G bit, as the tilt
                    // test's keys show.
                    core.receiveInput(0x100 | (ascend ? 32768 : 0), level.getGameTime());
                    // Take-off is checked in the last ten ticks before the flood at t 60.
                    if (t >= 50 && t < 60 && core.flying) seen[0] = 1;
                    // Records the first dry-out tick after the flood as an offset from t 60, so
                    // the value is 1..59, or -1 if the jets never went out.
                    if (t > 60 && t < 120 && !core.flying && seen[1] < 0) seen[1] = t - 60;
                    // Flight from t 66 on while flooded is a failure. This leaves the same
                    // five-tick grace the check below allows.
                    if (t >= 66 && t < 120 && core.flying) seen[2] = 1;
                    // Checked from ten ticks after the third G press until the end.
                    if (t >= 180 && core.flying) seen[3] = 1;
                })
                .thenExecute(() -> {
                    forceChunks(level, pad, false);
                    final SubLevel sub = find(h, pad);
                    if (sub == null) {
                        h.fail(name + ": no sub-level after assembly (" + result + ")");
                        return;
                    }
                    TorbeVia.LOGGER.info("[gametest] {}: flying before {}, jets out {} ticks after the flood, flew in the water {}, flew again on land {}",
                            name, seen[0] == 1, seen[1], seen[2] == 1, seen[3] == 1);
                    if (seen[0] != 1) h.fail(name + ": never took off");
                    // The jets must go out within five ticks of the flood.
                    if (seen[1] < 0 || seen[1] > 5) {
                        h.fail(name + ": the jets did not go out in the water (" + seen[1] + ")");
                    }
                    if (seen[2] == 1) h.fail(name + ": the jets started in the water");
                    if (seen[3] != 1) h.fail(name + ": G did not start the jets again on land");
                    h.succeed();
                });
    }

    /** No lava, no lift; lava poured into the core makes the walker fly. */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "builtJetSpiderNoFuel")
    public static void builtJetSpiderNoFuel(final GameTestHelper h) {
        final String name = "built_jet_spider/no_fuel";
        final String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !name.contains(filter)) {
            h.succeed();
            return;
        }

        final ServerLevel level = h.getLevel();
        final BlockPos pad = new BlockPos(9312, 100, 0);
        forceChunks(level, pad, true);
        for (int x = -24; x < 24; x++) {
            for (int z = -20; z < 30; z++) {
                level.setBlock(pad.offset(x, 0, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
                for (int y = 1; y < 30; y++) {
                    level.setBlock(pad.offset(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
        final String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH,
                DemoWalkers.Type.BUILT_JET_SPIDER, pad.getY() + 1).getString();
        final int[] tick = new int[1];
        // [0] flew before lava was poured in, [1] flew after
        final boolean[] flew = new boolean[2];

        h.startSequence()
                .thenIdle(80)
                .thenExecuteFor(100, () -> {
                    final SubLevel sub = find(h, pad);
                    final WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
                    if (core == null) return;
                    final int t = tick[0]++;
                    // The tank is removed first; at t=40 lava is poured into the core from behind.
                    if (t == 0) {
                        // Removing the tank at t 0 leaves the core with no fuel for the first 40
                        // ticks.
                        level.setBlock(WalkerFuel.tankPos(core), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                    }
                    if (t == 40) {
                        // The lava goes in through the block capability on the face opposite
                        // FACING, the core's back. If no handler is exposed, nothing is filled and
                        // the after-lava check fails.
                        final IFluidHandler handler = level.getCapability(Capabilities.FluidHandler.BLOCK,
                                core.getBlockPos(), core.getBlockState().getValue(SimpleFacingBlock.FACING).getOpposite());
                        if (handler != null) {
                            // 1000 mB is one bucket of lava.
                            handler.fill(new FluidStack(Fluids.LAVA, 1000), IFluidHandler.FluidAction.EXECUTE);
                        }
                    }
                    // G is pressed five ticks after the tank is removed and five ticks after the
                    // lava, three ticks each time.
                    final boolean ascend = (t >= 5 && t < 8) || (t >= 45 && t < 48);
                    startMotor(level, core);
                    core.receiveInput(0x100 | (ascend ? 32768 : 0), level.getGameTime());
                    // Flight before t 40 counts as flight without lava.
                    if (t < 40) {
                        flew[0] |= core.flying;
                    } else {
                        flew[1] |= core.flying;
                    }
                })
                .thenExecute(() -> {
                    forceChunks(level, pad, false);
                    if (find(h, pad) == null) {
                        h.fail(name + ": no sub-level after assembly (" + result + ")");
                        return;
                    }
                    TorbeVia.LOGGER.info("[gametest] {}: took off without lava: {}, on lava in the core: {}",
                            name, flew[0], flew[1]);
                    if (flew[0]) h.fail(name + ": took off without lava");
                    if (!flew[1]) h.fail(name + ": did not take off on lava in the core");
                    h.succeed();
                });
    }

    /**
     * Fifth gear should tip the jet spider's hull further while flying forward than first gear
     * does.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 700, batch = "builtJetSpiderTilt")
    public static void builtJetSpiderTiltsWithSpeed(final GameTestHelper h) {
        final String name = "built_jet_spider/tilt";
        final String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !name.contains(filter)) {
            h.succeed();
            return;
        }

        final ServerLevel level = h.getLevel();
        final BlockPos pad = new BlockPos(9408, 100, 0);
        forceChunks(level, pad, true);
        for (int x = -24; x < 24; x++) {
            for (int z = -20; z < 120; z++) {
                level.setBlock(pad.offset(x, 0, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
                for (int y = 1; y < 30; y++) {
                    level.setBlock(pad.offset(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
        final String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH,
                DemoWalkers.Type.BUILT_JET_SPIDER, pad.getY() + 1).getString();
        final int[] tick = new int[1];
        // Largest hull tilt in degrees while moving forward: [0] in first gear, [1] in fifth.
        final double[] pitch = new double[2];

        h.startSequence()
                .thenIdle(80)
                .thenExecuteFor(400, () -> {
                    final SubLevel sub = find(h, pad);
                    final WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
                    if (core == null) return;
                    final int t = tick[0]++;
                    // First gear until t=220, then fifth; G at the start and forward for a stretch in each gear.
                    final int climb = t < 220 ? 0 : 4;
                    // The gear goes in bits 8 and up: 0 is first gear and 4 is fifth.
                    int keys = climb << 8;
                    if (t < 3) keys |= 0x8000;
                    // Forward is held t 60..159 in first gear and t 260..289 in fifth.
                    if ((t >= 60 && t < 160) || (t >= 260 && t < 290)) keys |= 1;
                    startMotor(level, core);
                    core.receiveInput(keys, level.getGameTime());
                    // Tilt is the angle between the hull's up axis and world up.
                    final Vector3d hullUp = sub.logicalPose().orientation()
                            .transform(new Vector3d(0.0, 1.0, 0.0));
                    // Clamped because rounding can push y slightly past ±1, and acos would then
                    // return NaN and spoil the maximum.
                    final double tipped = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, hullUp.y))));
                    // Sampling starts 40 ticks into the first-gear run and 10 ticks into the
                    // fifth-gear run, after the hull has had time to lean.
                    if ((t >= 100 && t < 160)) pitch[0] = Math.max(pitch[0], tipped);
                    if ((t >= 270 && t < 290)) pitch[1] = Math.max(pitch[1], tipped);
                })
                .thenExecute(() -> {
                    forceChunks(level, pad, false);
                    if (find(h, pad) == null) {
                        h.fail(name + ": no sub-level after assembly (" + result + ")");
                        return;
                    }
                    TorbeVia.LOGGER.info("[gametest] {}: pitched {} deg in first gear, {} deg in fifth",
                            name, fmt(pitch[0]), fmt(pitch[1]));
                    // Fifth gear must tilt at least five degrees more than first.
                    if (pitch[1] < pitch[0] + 5) {
                        h.fail(name + ": fifth gear pitched " + fmt(pitch[1]) + " deg, hardly more than first ("
                                + fmt(pitch[0]) + ")");
                    } else {
                        h.succeed();
                    }
                });
    }

    /** The climbing spider walks up a wall in front of it and over onto its top. */
    @GameTest(template = "walker_arena", timeoutTicks = 900, batch = "builtClimbSpiderClimbs")
    public static void builtClimbSpiderClimbsAWall(final GameTestHelper h) {
        final String name = "built_climb_spider/wall";
        final String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !name.contains(filter)) {
            h.succeed();
            return;
        }

        final ServerLevel level = h.getLevel();
        final BlockPos pad = new BlockPos(8544, 100, 0);
        forceChunks(level, pad, true);
        for (int x = -24; x < 24; x++) {
            for (int z = -20; z < 40; z++) {
                level.setBlock(pad.offset(x, 0, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
                for (int y = 1; y < 40; y++) {
                    // The wall is stone at z 13..15, three blocks thick and 24 high (y 1..24).
                    level.setBlock(pad.offset(x, y, z),
                            z >= 13 && z <= 15 && y <= 24 ? Blocks.STONE.defaultBlockState()
                                    : Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
        final double floorY = pad.getY() + 1;
        final String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH,
                DemoWalkers.Type.BUILT_CLIMB_SPIDER, pad.getY() + 1).getString();
        // [0] highest climb above the start, [1] largest hull tilt in degrees, [2] >= 100 once it stood on top
        final double[] best = new double[3];
        final double[] start = new double[1];
        final int[] tick = new int[1];
        final boolean[] onWall = new boolean[1];
        final Set<String> earned = new HashSet<>();

        h.startSequence()
                .thenIdle(80)
                .thenExecuteFor(600, () -> {
                    final SubLevel sub = find(h, pad);
                    if (sub == null) return;
                    final WalkerCoreBlockEntity core = core(level, sub);
                    if (core == null) return;
                    // The start height is taken on the first tick the core is found.
                    if (tick[0]++ == 0) start[0] = position(sub).y;
                    startMotor(level, core);
                    core.receiveInput(257, level.getGameTime());
                    final double up = position(sub).y - start[0];
                    // The set keeps each advancement id once, however many ticks report it.
                    earned.addAll(WalkerAdvancements.earned(core, 1));
                    // A surface normal with y under 0.3 is close to horizontal, which means it is
                    // standing on the wall. Once seen, this stays true.
                    onWall[0] |= core.surfaceUp.y < 0.3;
                    // Level again, well above the start, on three feet or more: it is on top of the wall.
                    if (onWall[0] && core.surfaceUp.y > 0.9 && up > 20.0 && core.stanceCount >= 3) {
                        // Any value of 100 or more marks standing on top. The extra amount is the
                        // stance count.
                        best[2] = Math.max(best[2], 100 + core.stanceCount);
                    }
                    final double tilt = Math.toDegrees(Math.acos(Math.max(-1.0,
                            Math.min(1.0, sub.logicalPose().orientation().transform(new Vector3d(0.0, 1.0, 0.0)).y))));
                    best[1] = Math.max(best[1], tilt);
                    best[0] = Math.max(best[0], up);
                    // The tick counter is already incremented here, so this logs every 40 ticks
                    // starting at tick 40.
                    if (tick[0] % 40 == 0) {
                        TorbeVia.LOGGER.info("[climb] t={} lag={} seek=({}, {}) blocked={} up={} surfaceUp=({}, {}, {}) target={} tilt={} stance={} hErr={} z={}",
                                tick[0], fmt(core.gaitLag), fmt(core.targetVelocity.x),
                                fmt(core.targetVelocity.z), core.blockedTotal, fmt(up), fmt(core.surfaceUp.x),
                                fmt(core.surfaceUp.y), fmt(core.surfaceUp.z), core.targetUp, fmt(tilt),
                                core.stanceCount, fmt(core.heightError), fmt(position(sub).z - pad.getZ()));
                    }
                })
                .thenExecute(() -> {
                    final SubLevel sub = find(h, pad);
                    forceChunks(level, pad, false);
                    if (sub == null) {
                        h.fail(name + ": no sub-level after assembly (" + result + ")");
                    }
                    TorbeVia.LOGGER.info("[gametest] {}: climbed {} blocks up the wall, hull turned up to {} deg, took the wall for ground {}, stood on its top {}",
                            name, fmt(best[0]), fmt(best[1]), onWall[0], best[2] >= 100.0);
                    if (!onWall[0]) h.fail(name + ": never took the wall for its ground");
                    // Passing needs the hull to turn at least 60 degrees, climb at least 8 blocks,
                    // stand on top, and earn "up_the_wall".
                    if (best[1] < 60.0) {
                        h.fail(name + ": the hull turned only " + fmt(best[1]) + " deg up onto the wall");
                    }
                    if (best[0] < 8.0) h.fail(name + ": climbed only " + fmt(best[0]) + " blocks");
                    if (best[2] < 100.0) h.fail(name + ": never got over the top of the wall onto it");
                    if (!earned.contains("up_the_wall")) h.fail(name + ": the pilot would not get Up the Wall");
                    h.succeed();
                });
    }

    @GameTest(template = "walker_arena", timeoutTicks = 900, batch = "builtClimbSpiderStaysOnFlat")
    public static void builtClimbSpiderStaysOnFlatGround(final GameTestHelper h) {
        flat(h, 90, DemoWalkers.Type.BUILT_CLIMB_SPIDER);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 900, batch = "builtSpiderOnFlat")
    public static void builtSpiderOnFlatGround(final GameTestHelper h) {
        flat(h, 91, DemoWalkers.Type.BUILT_SPIDER);
    }

    /**
     * Keyed by walker type.
     */
    private static final Map<DemoWalkers.Type, Double> FLAT_JERK = new ConcurrentHashMap<>();

}
