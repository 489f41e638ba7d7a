package dev.torbevia.gametest;

import com.mojang.authlib.GameProfile;

import dev.torbevia.TorbeVia;
import dev.torbevia.ModContent;
import dev.torbevia.compat.drivebywire.DriveByWireCompat;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.core.JointChain;
import dev.torbevia.demo.DemoWalkers;
import dev.torbevia.network.WalkerControlPayload;
import dev.torbevia.walker.LegRuntime;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.lang.reflect.Method;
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
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Each test builds on its own pad slot (178 to 191, none shared) so walkers never meet. A test
 * left out by the let_it_walk.testFilter property succeeds at once rather than failing, and every
 * result is logged with a "[gametest]" prefix.
 */
@GameTestHolder("let_it_walk")
@PrefixGameTestTemplate(false)
public final class WalkerGameTests {

    /**
     * Logs how long the walker's own work takes while standing, walking, and walking at the edge
     * of a pit. Runs only when the test filter asks for perf.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 800, batch = "perfAtat")
    public static void perfAtat(GameTestHelper h) {
        perf(h, 186, DemoWalkers.Type.BUILT_ATAT, 10);
    }

    /** The same measurement for the long-legged demo walker. */
    @GameTest(template = "walker_arena", timeoutTicks = 800, batch = "perfLong")
    public static void perfLong(GameTestHelper h) {
        perf(h, 187, DemoWalkers.Type.BUILT_LONG_LEGS, 16);
    }

    private static void perf(GameTestHelper h, int slot, DemoWalkers.Type type, int depth) {
        String name = type.id() + "/perf";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        // Unlike the other tests, an empty filter skips this one. A filter of exactly "perf" runs
        // both walkers. Any other filter containing "perf" must appear within the name.
        if (!filter.contains("perf") || (!filter.equals("perf") && !name.contains(filter))) {
            h.succeed();
            return;
        }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, slot);
        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH, type, pad.getY() + 1).getString();
        // Clear a pit ahead of the pad and floor it at the given depth.
        for (int x = -24; x < 24; x++) for (int z = 9; z < 24; z++) {
            // Flag 2 sends the change to clients without neighbour updates. Rows 0 to -19 are
            // cleared, then the floor is laid at -depth, so depth must stay below 20 (10 and 16
            // here).
            for (int y = 0; y > -20; y--) level.setBlock(pad.offset(x, y, z), Blocks.AIR.defaultBlockState(), 2);
            level.setBlock(pad.offset(x, -depth, z), Blocks.STONE.defaultBlockState(), 2);
        }

        // One-element arrays hold state the sequence lambdas change, since captured locals must be
        // effectively final.
        SubLevel[] walker = new SubLevel[1];
        String[] phases = {"standing", "walking", "at the edge"};
        double[] ms = new double[3], msMax = new double[3], work = new double[3], workMax = new double[3];
        int[] n = new int[3];
        double[] tickTotal = new double[3], tickMax = new double[3];
        int[] ticks2 = new int[3];
        long[] lastNanos = {0}, lastWork = {0};
        int[] tick = new int[1];
        double[] start = new double[1];
        h.startSequence()
                // Let the builder's blocks settle before the clock starts.
                .thenIdle(60)
                .thenExecuteFor(600, () -> {
                    int t = tick[0]++;
                    // NANOS and WORK are running totals. The per-tick cost is the difference from
                    // the previous tick's reading.
                    long nanos = WalkerCoreBlockEntity.NANOS.sum();
                    long poses = JointChain.WORK.sum();
                    SubLevel sub = walker[0] != null ? walker[0] : find(h, pad);
                    WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
                    // Ticks 0-99 stand, 100-299 walk and 300-599 reach the pit, matching the
                    // switch of input from 256 to 1025 at tick 100.
                    int phase = t < 100 ? 0 : t < 300 ? 1 : 2;
                    // Sampling the server's recent tick times once per hundred ticks counts each
                    // window about once. Each window is credited to the phase of its last tick.
                    if (t % 100 == 99) {
                        // Server tick times, gathered once every hundred ticks.
                        for (long v : level.getServer().getTickTimesNanos()) {
                            tickTotal[phase] += v / 1e6;
                            tickMax[phase] = Math.max(tickMax[phase], v / 1e6);
                            ticks2[phase]++;
                        }
                    }
                    // The first few ticks of each phase are left out of the averages.
                    if (t > 0 && t % 100 > 5 && core != null) {
                        double m = (nanos - lastNanos[0]) / 1e6, w = poses - lastWork[0];
                        ms[phase] += m;
                        work[phase] += w;
                        msMax[phase] = Math.max(msMax[phase], m);
                        workMax[phase] = Math.max(workMax[phase], w);
                        n[phase]++;
                    }
                    // Updated even before the walker is found, so the first counted delta covers a
                    // single tick.
                    lastNanos[0] = nanos;
                    lastWork[0] = poses;
                    if (core == null) return;
                    walker[0] = sub;
                    // The start of the run is taken on the first tick; distance moved is measured
                    // along +z because the walker is built facing south.
                    if (t == 0) start[0] = position(sub).z;
                    startMotor(level, core);
                    core.receiveInput(t >= 100 ? 1025 : 256, level.getGameTime());
                })
                .thenExecute(() -> {
                    double moved = walker[0] == null ? 0 : position(walker[0]).z - start[0];
                    forceChunks(level, pad, false);
                    StringBuilder out = new StringBuilder();
                    for (int i = 0; i < 3; i++) {
                        // A phase with no samples divides by 1 and reports zeros instead of NaN.
                        int d = Math.max(1, n[i]);
                        out.append(phases[i]).append(": ").append(fmt(ms[i] / d)).append(" ms (most ")
                                .append(fmt(msMax[i])).append("), ").append(Math.round(work[i] / d))
                                .append(" poses (most ").append(Math.round(workMax[i])).append("), server tick ")
                                .append(fmt(tickTotal[i] / Math.max(1, ticks2[i]))).append(" ms (most ")
                                .append(fmt(tickMax[i])).append("); ");
                    }
                    TorbeVia.LOGGER.info("[gametest] {}: {}moved {} ({})",
                            name, out, fmt(moved), result);
                    h.succeed();
                });
    }

    /** A spider with Alt held turns and leans its hull while it is in the air. */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "airSteer")
    public static void spiderTurnsItsHullInTheAir(GameTestHelper h) {
        airSteer(h, 178, true);
    }

    /** The same jump without Alt: the hull should not turn. */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "airSteerNone")
    public static void spiderJumpsWithoutAltKeepsItsHeading(GameTestHelper h) {
        airSteer(h, 179, false);
    }

    private static void airSteer(GameTestHelper h, int slot, boolean alt) {
        String name = "built_spider/air_steer" + (alt ? "" : "_none");
        String filter = System.getProperty("let_it_walk.testFilter", "");
        // An empty filter runs this test; otherwise the filter must appear within the name.
        if (!filter.isEmpty() && !name.contains(filter)) {
            h.succeed();
            return;
        }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, slot);
        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();
        SubLevel[] walker = new SubLevel[1];
        // NaN marks that the take-off heading has not been recorded yet.
        double[] air = {Double.NaN, 0, 0}; // heading at take-off, most turned, most tilted
        int[] tick = new int[1];
        int[] airTicks = new int[1];
        h.startSequence()
                // Let the spawned body settle.
                .thenIdle(60)
                .thenExecuteFor(200, () -> {
                    SubLevel sub = walker[0] != null ? walker[0] : find(h, pad);
                    WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
                    if (core == null || core.legs.isEmpty()) return;
                    walker[0] = sub;
                    startMotor(level, core);
                    // The tick count starts only once a core with legs is found, so the 35-tick
                    // jump window is relative to that.
                    int t = tick[0]++;
                    // 64 is added to 256 for the first 35 ticks only.
                    core.receiveInput((t < 35 ? 64 : 0) | 256, level.getGameTime());
                    Quaterniond q = sub.logicalPose().orientation();
                    Vector3d x = q.transform(new Vector3d(1, 0, 0));
                    Vector3d up = q.transform(new Vector3d(0, 1, 0));
                    // Yaw of the hull's local x axis in degrees, counter-clockwise seen from
                    // above: an axis pointing along -z gives 90.
                    double heading = Math.toDegrees(Math.atan2(-x.z, x.x));
                    // Count only ticks with no foot in stance, once the jump input has been given.
                    if (t > 35 && core.stanceCount == 0) {
                        airTicks[0]++;
                        if (Double.isNaN(air[0])) air[0] = heading;
                        // wrapDegrees keeps the change within ±180, so crossing the ±180 seam does
                        // not count as a turn of nearly 360.
                        air[1] = Math.max(air[1], Math.abs(Mth.wrapDegrees(heading - air[0])));
                        // Tilt is the angle between the hull's up and world up. The clamp stops
                        // rounding above 1 from giving NaN out of acos.
                        air[2] = Math.max(air[2], Math.toDegrees(Math.acos(Math.min(1, up.y))));
                        if (alt) {
                            // What holding Alt while moving the mouse sends.
                            core.receiveLean(Math.toRadians(20), 0);
                            // Sent every airborne tick, so the turn request adds up: 10 air ticks
                            // ask for 30 degrees.
                            core.receiveTurn(Math.toRadians(3));
                        }
                    }
                })
                .thenExecute(() -> {
                    forceChunks(level, pad, false);
                    TorbeVia.LOGGER.info("[gametest] {}: {} ticks in the air, turned {} deg, leaned {} deg ({})",
                            name, airTicks[0], fmt(air[1]), fmt(air[2]), result);
                    // Passing needs at least 5 airborne ticks. With Alt it must turn at least 10
                    // and lean at least 8 degrees; without Alt it may turn at most 5.
                    if (airTicks[0] < 5) h.fail(name + ": it never left the ground (" + airTicks[0] + " ticks)");
                    else if (alt && (air[1] < 10 || air[2] < 8))
                        h.fail(name + ": with Alt it turned " + fmt(air[1]) + " and leaned " + fmt(air[2]) + " degrees in the air");
                    else if (!alt && air[1] > 5)
                        h.fail(name + ": without Alt it turned " + fmt(air[1]) + " degrees in the air");
                    else h.succeed();
                });
    }

    /**
     * The Pilot Controls are a Drive-by-Wire source: held keys show on their channels, and the
     * channels go off once the pilot stops sending.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 200, batch = "driveByWire")
    public static void pilotControlsAreAWireSource(GameTestHelper h) {
        String name = "drive_by_wire";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        // Skipped when Drive-by-Wire is not loaded, since the compat calls need it.
        if ((!filter.isEmpty() && !name.contains(filter)) || !ModList.get().isLoaded("drivebywire")) {
            h.succeed();
            return;
        }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, 180);
        BlockPos controls = pad.above();
        level.setBlock(controls, ModContent.PILOT_CONTROLS.get().defaultBlockState(), Block.UPDATE_ALL);
        // A fresh random profile gives each run its own fake pilot.
        ServerPlayer pilot = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "wire_pilot"));
        // The pilot stands two blocks south of the controls.
        pilot.setPos(controls.getX() + 0.5, controls.getY(), controls.getZ() + 2.5);

        boolean source = DriveByWireCompat.isSource(level.getBlockState(controls).getBlock());
        var held = new HashMap<String, Integer>();
        // Lamps wired to two of the channels show whether the signals reach the world.
        BlockPos lampW = controls.east(3), lampUse = controls.west(3);
        boolean[] lit = new boolean[2];
        level.setBlock(lampW, Blocks.REDSTONE_LAMP.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(lampUse, Blocks.REDSTONE_LAMP.defaultBlockState(), Block.UPDATE_ALL);
        DriveByWireCompat.connect(level, controls, lampW, Direction.UP, "let_it_walk.wire.drop");
        DriveByWireCompat.connect(level, controls, lampUse, Direction.UP, "let_it_walk.wire.right_click");
        h.startSequence()
                // W, Q and right click held while the controls are occupied.
                .thenExecuteFor(10, () ->
                        WalkerControlPayload.apply(new WalkerControlPayload(controls, 10497, (byte) 0, (byte) 0), pilot))
                .thenExecute(() -> {
                    held.putAll(DriveByWireCompat.signals(level, controls));
                    lit[0] = level.getBlockState(lampW).getValue(RedstoneLampBlock.LIT);
                })
                .thenIdle(50)
                .thenExecute(() -> {
                    Map<String, Integer> after = DriveByWireCompat.signals(level, controls);
                    lit[1] = level.getBlockState(lampW).getValue(RedstoneLampBlock.LIT);
                    forceChunks(level, pad, false);
                    TorbeVia.LOGGER.info("[gametest] {}: wire source {}, held {} (lamp lit {}), after the pilot left {} (lamp lit {})",
                            "drive_by_wire", source, held, lit[0], after, lit[1]);
                    if (!source) h.fail(name + ": the Pilot Controls are not a wire source");
                    else if (held.getOrDefault("let_it_walk.wire.drop", 0) != 15
                            || held.getOrDefault("let_it_walk.wire.right_click", 0) != 15
                            || held.size() != 2
                            || !lit[0])
                        h.fail(name + ": channels while W, Q and right click were held: " + held);
                    else if (!after.isEmpty() || lit[1])
                        h.fail(name + ": still on after the pilot left: " + after);
                    else h.succeed();
                });
    }

    /** Checks that the hooks keeping Simulated's merging glue from merging walkers have applied. */
    @GameTest(template = "walker_arena", batch = "mergingGlue")
    public static void mergingGlueLeavesWalkersWhole(GameTestHelper h) {
        String name = "merging_glue";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        // Skipped when Simulated is not loaded. If it is loaded but the class is absent, the test
        // fails.
        if ((!filter.isEmpty() && !name.contains(filter)) || !ModList.get().isLoaded("simulated")) {
            h.succeed();
            return;
        }
        try {
            Class<?> glue = Class.forName(
                    "dev.simulated_team.simulated.content.blocks.merging_glue.MergingGlueBlockEntity");
            boolean merge = false, between = false, weigh = false;
            // Hooks that have applied appear as declared methods of the target class with these
            // names. All three must be present.
            for (Method m : glue.getDeclaredMethods()) {
                merge |= m.getName().contains("walkers$neverMergeAWalker");
                between |= m.getName().contains("walkers$notBetweenWalkerParts");
                weigh |= m.getName().contains("walkers$walkersAreHeaviest");
            }
            boolean hooked = merge && between && weigh;
            TorbeVia.LOGGER.info("[gametest] {}: hook {}", name, hooked ? "in place" : "missing");
            if (hooked) h.succeed();
            else h.fail(name + ": the hook on merging glue did not apply");
        } catch (ClassNotFoundException e) {
            h.fail(name + ": " + e);
        }
    }

    /** Checks that the hook on the physics pipeline's dispose, which forgets walker constraints, has applied. */
    @GameTest(template = "walker_arena", batch = "sceneForget")
    public static void constraintsForgottenWithTheirScene(GameTestHelper h) {
        String name = "scene_forget";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        // No mod check here: the pipeline class belongs to a library this code imports directly,
        // so its absence fails the test.
        if (!filter.isEmpty() && !name.contains(filter)) {
            h.succeed();
            return;
        }
        try {
            Class<?> pipeline = Class.forName(
                    "dev.ryanhcode.sable.physics.impl.rapier.RapierPhysicsPipeline");
            boolean hooked = false;
            for (Method m : pipeline.getDeclaredMethods()) {
                hooked |= m.getName().contains("walkers$forget");
            }
            TorbeVia.LOGGER.info("[gametest] {}: dispose hook {}", name, hooked ? "in place" : "missing");
            if (hooked) h.succeed();
            else h.fail(name + ": the hook on the pipeline's dispose did not apply");
        } catch (ClassNotFoundException e) {
            h.fail(name + ": " + e);
        }
    }

    /**
     * A walking spider's body rolls, pitches and twists with its legs without swinging too far,
     * and it keeps walking straight ahead.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "bodySpider")
    public static void spiderBodyMovesWithItsLegs(GameTestHelper h) {
        bodyMotion(h, 188, DemoWalkers.Type.BUILT_SPIDER, true);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "bodyAtat")
    public static void atatBodyMovesWithItsLegs(GameTestHelper h) {
        bodyMotion(h, 189, DemoWalkers.Type.BUILT_ATAT, true);
    }

    /** The giant is not required to lean, only to stay within the limits and walk straight. */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "bodyGiant")
    public static void giantBodyMovesWithItsLegs(GameTestHelper h) {
        bodyMotion(h, 190, DemoWalkers.Type.BUILT_GIANT, false);
    }

    private static void bodyMotion(GameTestHelper h, int slot, DemoWalkers.Type type, boolean leans) {
        String name = type.id() + "/body";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !name.contains(filter)) { h.succeed(); return; }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, slot);
        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH, type, pad.getY() + 1).getString();
        SubLevel[] walker = new SubLevel[1];
        // Largest absolute values seen, in degrees.
        double[] most = new double[4]; // roll, pitch, yaw, tilt
        List<Double> heights = new ArrayList<>();
        double[] start = new double[2];
        int[] tick = new int[1];
        h.startSequence()
                .thenIdle(60)
                .thenExecuteFor(180, () -> {
                    SubLevel sub = walker[0] != null ? walker[0] : find(h, pad);
                    WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
                    if (core == null || core.legs.isEmpty()) return;
                    walker[0] = sub;
                    startMotor(level, core);
                    int t = tick[0]++;
                    core.receiveInput(256 | 1, level.getGameTime());
                    // Start position and samples are taken only from tick 40 on, so the speed-up
                    // is not judged.
                    if (t == 40) { start[0] = position(sub).x; start[1] = position(sub).z; }
                    if (t < 40) return; // let it walk up to speed first
                    most[0] = Math.max(most[0], Math.toDegrees(Math.abs(core.motionRoll)));
                    most[1] = Math.max(most[1], Math.toDegrees(Math.abs(core.motionPitch)));
                    most[2] = Math.max(most[2], Math.toDegrees(Math.abs(core.motionYaw)));
                    Vector3d up = sub.logicalPose().orientation().transform(new Vector3d(0, 1, 0));
                    most[3] = Math.max(most[3], Math.toDegrees(Math.acos(Math.min(1, up.y))));
                    heights.add(position(sub).y);
                })
                .thenExecute(() -> {
                    forceChunks(level, pad, false);
                    if (walker[0] == null) { h.fail(name + ": no walker (" + result + ")"); return; }
                    // Progress is measured along +z (the south facing); drift along x.
                    double along = position(walker[0]).z - start[1];
                    double aside = Math.abs(position(walker[0]).x - start[0]);
                    // Bob is the span around a 21-tick running mean, not the span outright.
                    double bob = 0;
                    // Centred 21-sample window, with 10 samples each side kept in range. A steady
                    // climb or descent is not counted as bob. With fewer than 21 heights, bob
                    // stays 0.
                    for (int i = 10; i + 10 < heights.size(); i++) {
                        double avg = 0;
                        for (int k = i - 10; k <= i + 10; k++) avg += heights.get(k) / 21;
                        bob = Math.max(bob, Math.abs(heights.get(i) - avg));
                    }
                    TorbeVia.LOGGER.info("[gametest] {}: rolled up to {} deg, pitched {}, twisted {}; the hull tilted up to {} deg, rose and fell {}; walked {} blocks, {} aside",
                            name, fmt(most[0]), fmt(most[1]), fmt(most[2]), fmt(most[3]), fmt(bob), fmt(along), fmt(aside));
                    // Limits are roll 9, pitch 7, twist 7 and hull tilt 12 degrees. Drift may be a
                    // quarter of the distance plus one block: 8 blocks ahead allows 3 aside.
                    if (most[0] > 9.0 || most[1] > 7.0 || most[2] > 7.0 || most[3] > 12.0)
                        h.fail(name + ": the body swung too far");
                    else if (leans && most[0] + most[1] + most[2] + most[3] < 1.5)
                        h.fail(name + ": the body hardly moved with its legs");
                    else if (along < 4.0) h.fail(name + ": walked only " + fmt(along) + " blocks");
                    else if (aside > 0.25 * along + 1.0) h.fail(name + ": went " + fmt(aside) + " blocks aside walking ahead");
                    else h.succeed();
                });
    }

    /**
     * A jumping spider's joints give while its legs swing, and at least five of its feet are
     * planted after it lands.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "limbSwing")
    public static void spiderLegsSwingInTheAir(GameTestHelper h) {
        String name = "built_spider/limb_swing";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !name.contains(filter)) { h.succeed(); return; }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, 191);
        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();
        SubLevel[] walker = new SubLevel[1];
        double[] most = new double[1];
        int[] tick = new int[1];
        int[] planted = new int[1];
        h.startSequence()
                .thenIdle(60)
                .thenExecuteFor(200, () -> {
                    SubLevel sub = walker[0] != null ? walker[0] : find(h, pad);
                    WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
                    if (core == null || core.legs.isEmpty()) return;
                    walker[0] = sub;
                    startMotor(level, core);
                    int t = tick[0]++;
                    core.receiveInput((t < 35 ? 64 : 0) | 256, level.getGameTime());
                    for (LegRuntime leg : core.legs) {
                        // Legs without wobble data are left out of the swing measure.
                        if (leg.built.wobble == null) continue;
                        for (double g : leg.built.wobble) most[0] = Math.max(most[0], Math.abs(g));
                    }
                    // Overwritten every tick, so the final count is from the last tick, after
                    // landing.
                    planted[0] = (int) core.legs.stream().filter(l -> l.grounded).count();
                })
                .thenExecute(() -> {
                    forceChunks(level, pad, false);
                    TorbeVia.LOGGER.info("[gametest] {}: joints gave up to {} deg; {} feet planted after landing ({})",
                            name, fmt(Math.toDegrees(most[0])), planted[0], result);
                    // Wobble is held in radians and converted before the 3-degree check.
                    if (Math.toDegrees(most[0]) < 3.0)
                        h.fail(name + ": the legs hardly swung (" + fmt(Math.toDegrees(most[0])) + " deg)");
                    else if (planted[0] < 5) h.fail(name + ": only " + planted[0] + " feet planted after landing");
                    else h.succeed();
                });
    }

}
