package dev.torbevia.gametest;

import com.mojang.authlib.GameProfile;

import dev.torbevia.TorbeVia;
import dev.torbevia.ModContent;
import dev.torbevia.content.LegJointBlockEntity;
import dev.torbevia.content.RemoteControllerItem;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.demo.DemoWalkers;
import dev.torbevia.network.WalkerControlPayload;
import dev.torbevia.walker.LegRuntime;
import dev.torbevia.walker.WalkerAssemblyShow;
import dev.torbevia.walker.WalkerLimbs;
import dev.torbevia.walker.WalkerPhysics;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import org.joml.Vector3d;

@GameTestHolder("let_it_walk")
@PrefixGameTestTemplate(false)
public final class WalkerGameTests {

    // ---- Gravity -----------------------------------------------------

    @GameTest(template = "walker_arena", timeoutTicks = 500, batch = "fallSpider")
    public static void spiderFallsFreely(GameTestHelper h) {
        // The timeout must exceed the sequence length: 80 idle, 1 dig, 140 recorded and 1 final
        // tick make 222 of the 500.
        fallsFreely(h, 169, DemoWalkers.Type.BUILT_SPIDER);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 500, batch = "fallBiped")
    public static void bipedFallsFreely(GameTestHelper h) {
        fallsFreely(h, 170, DemoWalkers.Type.BUILT_BIPED);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 500, batch = "fallAtat")
    public static void atatFallsFreely(GameTestHelper h) {
        fallsFreely(h, 171, DemoWalkers.Type.BUILT_ATAT);
    }

    /** Digs a pit under the walker with the motor running and measures the fall: in the first second it
        must drop at least 70% of what a freely falling body would. */
    private static void fallsFreely(GameTestHelper h, int slot, DemoWalkers.Type type) {
        String name = type.id() + "/fall";
        // With the property unset, every test runs. Otherwise a test whose name does not contain
        // the filter passes at once without building anything.
        String only = System.getProperty("let_it_walk.testFilter", "");
        if (!only.isEmpty() && !name.contains(only)) { h.succeed(); return; }

        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, slot);
        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH, type, pad.getY() + 1).getString();

        final int fellTicks = 40;
        // These one-element arrays let the sequence lambdas update state that must be effectively
        // final when captured.
        SubLevel[] walker = new SubLevel[1];
        double[] y0 = {Double.NaN};
        double[] fell = new double[3]; // [0 blocks fallen in the first second, 1 fastest single tick, 2 tick it reached the floor]
        double[] last = {Double.NaN};
        int[] tick = new int[1];

        h.startSequence()
            .thenIdle(80)   // let the walker settle before the test acts
            .thenExecute(() -> {
                walker[0] = find(h, pad);
                // Clear a 40-block pit under the pad with a stone floor at its bottom.
                for (int i = -24; i < 24; i++) for (int k = -24; k < 24; k++) {
                    // Flag 2 sends the change to clients without neighbour updates. dy runs from 0
                    // to -39, so the pad itself is cleared as well. The stone floor then covers
                    // the 48 by 48 area at -40.
                    for (int dy = 0; dy > -40; dy--) level.setBlock(pad.offset(i, dy, k), Blocks.AIR.defaultBlockState(), 2);
                    level.setBlock(pad.offset(i, -40, k), Blocks.STONE.defaultBlockState(), 2);
                }
                // y0 is read only after the pit is dug, so the fall is measured from the moment
                // support is removed. It stays NaN when no walker was found, and line 106 checks
                // for that.
                if (walker[0] != null) y0[0] = position(walker[0]).y;
            })
            // Keep the motor running and record the fall.
            .thenExecuteFor(fellTicks + 100, () -> {
                if (walker[0] == null || walker[0].isRemoved()) return;
                WalkerCoreBlockEntity core = core(level, walker[0]);
                // The motor is started again on every tick, so the fall is measured with it
                // running throughout.
                if (core != null) startMotor(level, core);
                int t = tick[0]++;
                double y = position(walker[0]).y;
                // The first recorded tick has no previous height and is skipped. After that
                // fell[1] keeps the largest drop between two consecutive ticks.
                if (!Double.isNaN(last[0])) fell[1] = Math.max(fell[1], last[0] - y);
                last[0] = y;
                // At 20 ticks a second, tick 20 marks one second. t only counts ticks on which the
                // walker existed, so this is one second after the pit was dug.
                if (t == 20) fell[0] = y0[0] - y;
                // The floor lies 40 below the pad, so coming within 2 blocks of it counts as
                // landing. Zero in fell[2] means not yet reached.
                if (fell[2] == 0 && y0[0] - y > 38) fell[2] = t;
                // When the harness is filtered onto exactly this test, log the body every five ticks.
                if (t % 5 == 0 && only.equals(name) && core != null)
                    TorbeVia.LOGGER.info("[fall] {} t={} fallen {} stance={} airTicks={} supportScale={} hErr={}",
                        name, t, fmt(y0[0] - y), core.stanceCount, core.airTicks,
                        fmt(core.supportScale), fmt(core.heightError));
            })
            .thenExecute(() -> {
                // Every outcome passes through here before the checks, so this call runs whether
                // the test fails or succeeds.
                forceChunks(level, pad, false);
                if (walker[0] == null || Double.isNaN(y0[0])) { h.fail(name + ": no walker (" + result + ")"); return; }
                // For example, if fallGravity returns 9.8, a is 4.9, so the walker must have
                // dropped at least 3.43 blocks by tick 20.
                double a = 0.5 * WalkerPhysics.fallGravity(level);
                TorbeVia.LOGGER.info("[gametest] {}: fell {} blocks in the first second ({} falling freely), fastest {} blocks a tick, reached the floor in {} ticks",
                    name, fmt(fell[0]), fmt(a), fmt(fell[1]), (int) fell[2]);
                if (fell[0] < 0.7 * a) {
                    h.fail(name + ": fell only " + fmt(fell[0]) + " blocks in the first second, "
                        + fmt(a) + " falling freely");
                    return;
                }
                h.succeed();
            });
    }

    // ---- Sideways movement ---------------------------------------------

    /** Walks the spider sideways (strafe right) and asserts it travels laterally and holds its heading. */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "crabWalk")
    public static void spiderCrabWalks(GameTestHelper h) {
        String name = "built_spider/crab";
        String only = System.getProperty("let_it_walk.testFilter", "");
        if (!only.isEmpty() && !name.contains(only)) { h.succeed(); return; }

        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, 118);
        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();

        SubLevel[] walker = new SubLevel[1];
        Vec3[] start = {null};
        double[] yaw = new double[2]; // [0 start heading, 1 worst turn]
        int[] tick = new int[1];

        h.startSequence()
            .thenIdle(80) // let the walker settle before walking starts
            .thenExecuteFor(200, () -> {
                // The walker is searched for again until one with a core and legs appears, then
                // cached. t counts only usable ticks, so a late find leaves fewer measured ticks
                // than the window.
                SubLevel w = walker[0] != null ? walker[0] : find(h, pad);
                WalkerCoreBlockEntity core = w == null ? null : core(level, w);
                if (core == null || core.legs.isEmpty()) return;
                walker[0] = w;
                int t = tick[0]++;
                startMotor(level, core);
                // The input word is sent again on every tick, together with the current game time.
                core.receiveInput(262408, level.getGameTime());
                // Rotating the local +x axis gives the body's forward direction in the world.
                // atan2(-z, x) turns it into a heading in degrees: forward (1,0,0) reads 0, and
                // forward (0,0,-1) reads 90.
                Vector3d fwd = w.logicalPose().orientation().transform(new Vector3d(1, 0, 0));
                double heading = Math.toDegrees(Math.atan2(-fwd.z, fwd.x));
                if (t == 0) { start[0] = position(w); yaw[0] = heading; }
                // wrapDegrees keeps the difference within ±180, so a heading that crosses ±180
                // counts as a small turn rather than a jump of 360.
                yaw[1] = Math.max(yaw[1], Math.abs(Mth.wrapDegrees(heading - yaw[0])));
            })
            .thenExecute(() -> {
                forceChunks(level, pad, false);
                if (walker[0] == null || start[0] == null) { h.fail(name + ": no walker (" + result + ")"); return; }
                Vec3 d = position(walker[0]).subtract(start[0]);
                double dx = -d.x, dz = d.z; // its right is -x
                final double expect = 3.0;
                TorbeVia.LOGGER.info("[gametest] {}: went {} blocks to its right, {} ahead, turned up to {} deg",
                    name, fmt(dx), fmt(dz), fmt(yaw[1]));
                if (dx < expect) { h.fail(name + ": went only " + fmt(dx) + " blocks to its right"); }
                if (Math.abs(dz) > 1.5) { h.fail(name + ": drifted " + fmt(dz) + " blocks ahead walking sideways"); }
                if (yaw[1] > 10.0) { h.fail(name + ": turned " + fmt(yaw[1]) + " degrees walking sideways"); }
                h.succeed();
            });
    }

    // ---- Mouse steering -------------------------------------------------
    /** Turns the spider by mouse input and checks that it follows a sweep, stops turning when the mouse
        stops, turns on a flick without making up the turn afterwards, and stays on the spot. */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "mouseTurn")
    public static void spiderTurnsByMouse(GameTestHelper h) {
        String name = "built_spider/mouse_turn";
        String only = System.getProperty("let_it_walk.testFilter", "");
        if (!only.isEmpty() && !name.contains(only)) { h.succeed(); return; }

        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, 130);
        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();

        SubLevel[] walker = new SubLevel[1];
        Vec3[] start = {null};
        double[] yaw = new double[5]; // [0 start, 1 after the 60 degree sweep, 2 twenty ticks later,
                                      //  3 at the 90 degree flick, 4 the end]
        int[] tick = new int[1];

        h.startSequence()
            .thenIdle(80) // let the walker settle before walking starts
            // Sweep 60 degrees to the right over 30 ticks, stop, then flick 90 degrees in one step.
            .thenExecuteFor(160, () -> {
                SubLevel w = walker[0] != null ? walker[0] : find(h, pad);
                WalkerCoreBlockEntity core = w == null ? null : core(level, w);
                if (core == null || core.legs.isEmpty()) return;
                walker[0] = w;
                int t = tick[0]++;
                startMotor(level, core);
                core.receiveInput(256, level.getGameTime());
                // Thirty ticks at 2 degrees makes the 60-degree sweep. yaw[1] is accepted between
                // 40 and 70 degrees to the right.
                if (t < 30) core.receiveTurn(Math.toRadians(-2.0)); // 2 degrees a tick to the right
                if (t == 80) core.receiveTurn(Math.toRadians(-90.0)); // a flick, as a fast mouse movement gives one
                Vector3d fwd = w.logicalPose().orientation().transform(new Vector3d(1, 0, 0));
                double heading = Math.toDegrees(Math.atan2(-fwd.z, fwd.x));
                if (t == 0) { start[0] = position(w); yaw[0] = heading; }
                double turned = Mth.wrapDegrees(heading - yaw[0]);
                // By tick 30 the turns sent on ticks 0 to 29 have been applied, which is 60
                // degrees in all.
                if (t == 30) yaw[1] = turned;        // end of the sweep
                if (t == 50) yaw[2] = turned;        // twenty ticks later
                if (t == 80) yaw[3] = turned;        // at the flick
                yaw[4] = turned;                     // latest
            })
            .thenExecute(() -> {
                forceChunks(level, pad, false);
                if (walker[0] == null || start[0] == null) { h.fail(name + ": no walker (" + result + ")"); return; }
                double forward = position(walker[0]).subtract(start[0]).horizontalDistance();
                // Both differences are read against earlier headings. coast covers ticks 30 to 50,
                // and flick covers tick 80 to the last tick, 159. A flick passes only when it ends
                // between 2 and 30 of the requested 90 degrees to the right.
                double coast = yaw[2] - yaw[1], flick = yaw[4] - yaw[3]; // a right turn is a negative yaw
                TorbeVia.LOGGER.info("[gametest] {}: swept 60 deg right: turned {} deg with the mouse, {} more after it stopped; flicked 90: turned {}; moved {} blocks",
                    name, fmt(-yaw[1]), fmt(-coast), fmt(-flick), fmt(forward));
                // It turned with the mouse.
                if (yaw[1] > -40 || yaw[1] < -70)
                    { h.fail(name + ": turned " + fmt(-yaw[1]) + " degrees with a 60 degree sweep"); return; }
                // It must stop turning once the mouse stops.
                if (Math.abs(coast) > 5.0)
                    { h.fail(name + ": went on turning " + fmt(-coast) + " degrees after the mouse stopped"); return; }
                // A flick must turn it, but not be made up in full afterwards.
                if (flick < -30) { h.fail(name + ": a flick turned it " + fmt(-flick) + " degrees - it made up the turn afterwards"); return; }
                if (flick > -2)  { h.fail(name + ": a flick did not turn it (" + fmt(-flick) + " degrees)"); return; }
                if (forward > 1.5) { h.fail(name + ": moved " + fmt(forward) + " blocks turning on the spot"); return; }
                h.succeed();
            });
    }

    // ---- Held-still arm ------------------------------------------------

    /** The giant demo carries an arm on each side; switching one still must hold its shoulder while the
        other arm keeps swinging. */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "armStill")
    public static void giantArmHeldStill(GameTestHelper h) {
        String name = "built_giant/arm_still";
        String only = System.getProperty("let_it_walk.testFilter", "");
        if (!only.isEmpty() && !name.contains(only)) { h.succeed(); return; }

        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, 119);
        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_GIANT, pad.getY() + 1).getString();

        SubLevel[] walker = new SubLevel[1];
        double[] swing = new double[2];        // [0 the arm switched still, 1 the other arm]
        boolean[] set = new boolean[1];
        int[] tick = new int[1];

        h.startSequence()
            .thenIdle(80)   // let the walker settle before walking starts
            .thenExecuteFor(200, () -> {
                SubLevel w = walker[0] != null ? walker[0] : find(h, pad);
                WalkerCoreBlockEntity core = w == null ? null : core(level, w);
                if (core == null || core.legs.isEmpty()) return;
                walker[0] = w;
                int t = tick[0]++;
                startMotor(level, core);
                // The input word switches to a different value from tick 20 onward.
                core.receiveInput(t >= 20 ? 257 : 256, level.getGameTime());
                LegRuntime still = WalkerLimbs.limb(core, 1), other = WalkerLimbs.limb(core, 2);
                if (still == null || other == null || !still.arm || !other.arm
                        || still.armBase == null || other.armBase == null) return;
                // The joint is switched only once. Every tick before that, and the tick it
                // succeeds, returns early, so no swing is recorded unless the switch happened.
                if (!set[0]) {
                    // Switch the shoulder joint of the first arm still.
                    BlockPos joint = BlockPos.containing(still.built.joints.get(still.shoulder).parentPlot);
                    if (level.getBlockEntity(joint) instanceof LegJointBlockEntity j && j.inArm()) {
                        j.setStill(true);
                        set[0] = true;
                    }
                    return;
                }
                // Swing is sampled only from tick 60 to 199. A shoulder that moves only while the
                // stance forms is not counted.
                if (t < 60) return; // give the stance and the arm a few seconds of walking first
                // Angles here are radians, as the conversion to degrees below shows. The limit of
                // 3 degrees is about 0.052 radians.
                swing[0] = Math.max(swing[0], Math.abs(still.built.angles[still.shoulder] - still.armBase[still.shoulder]));
                swing[1] = Math.max(swing[1], Math.abs(other.built.angles[other.shoulder] - other.armBase[other.shoulder]));
            })
            .thenExecute(() -> {
                forceChunks(level, pad, false);
                TorbeVia.LOGGER.info("[gametest] {}: switched still {}, its shoulder swung {} deg, the other arm's {} deg",
                    name, set[0], fmt(Math.toDegrees(swing[0])), fmt(Math.toDegrees(swing[1])));
                if (!set[0]) { h.fail(name + ": no arm joint to switch still (" + result + ")"); return; }
                // The still shoulder must barely move.
                if (Math.toDegrees(swing[0]) > 3.0) { h.fail(name + ": the still shoulder swung " + fmt(Math.toDegrees(swing[0])) + " degrees"); return; }
                // The other arm must still be swinging.
                if (Math.toDegrees(swing[1]) < 8.0) { h.fail(name + ": the other arm swung only " + fmt(Math.toDegrees(swing[1])) + " degrees"); return; }
                h.succeed();
            });
    }

    // ---- Assembly show ---------------------------------------------------

    /** The assembly show must build the walker: the first click starts it, and a second click does
        not start it again. */
    @GameTest(template = "walker_arena", timeoutTicks = 200, batch = "assemblyShow")
    public static void assemblyLightsUpThenAssembles(GameTestHelper h) {
        String name = "built_giant/assembly_show";
        String only = System.getProperty("let_it_walk.testFilter", "");
        if (!only.isEmpty() && !name.contains(only)) { h.succeed(); return; }

        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, 173);
        BlockPos core = DemoWalkers.place(level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_GIANT,
            pad.getY() + 1);
        // begin is called twice in a row within the same tick. The test treats null as started and
        // any returned message as a refusal.
        Component problem = WalkerAssemblyShow.begin(level, core, null);
        // A second click while the first is still running must start nothing.
        Component second = WalkerAssemblyShow.begin(level, core, null);

        h.startSequence()
            .thenIdle(11)
            .thenExecute(() -> {
                forceChunks(level, pad, false);
                boolean built = find(h, pad) != null;
                TorbeVia.LOGGER.info("[gametest] {}: problem {}, second click {}, assembled {}",
                    name, problem, second == null ? null : second.getString(), built);
                if (problem != null) { h.fail(name + ": " + problem.getString()); return; }
                if (second == null) { h.fail(name + ": a second click started it again"); return; }
                if (!built) { h.fail(name + ": not assembled at once"); return; }
                h.succeed();
            });
    }

    // ---- Remote controller ---------------------------------------------

    /** A remote in hand walks the walker it is linked to, and a remote that is not linked drives nothing. */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "remote")
    public static void remoteInHandSteersItsWalker(GameTestHelper h) {
        String name = "built_spider/remote";
        String only = System.getProperty("let_it_walk.testFilter", "");
        if (!only.isEmpty() && !name.contains(only)) { h.succeed(); return; }

        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, 174);
        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH,
            DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();

        // A fake player holds the remote.
        ServerPlayer pilot = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "remote_pilot"));
        pilot.teleportTo(pad.getX() + 0.5, pad.getY() + 1, pad.getZ() + 20.5);
        ItemStack held = new ItemStack(ModContent.REMOTE_CONTROLLER.get());
        pilot.setItemInHand(InteractionHand.MAIN_HAND, held);

        SubLevel[] walker = new SubLevel[1];
        Vec3[] start = {null};
        double[] moved = new double[2]; // [0 with the unlinked remote, 1 with the linked one]
        int[] tick = new int[1];

        h.startSequence()
            .thenIdle(60)
            .thenExecuteFor(200, () -> {
                SubLevel w = walker[0] != null ? walker[0] : find(h, pad);
                WalkerCoreBlockEntity core = w == null ? null : core(level, w);
                if (core == null || core.legs.isEmpty()) return;
                walker[0] = w;
                startMotor(level, core);
                int t = tick[0]++;
                if (t == 0) start[0] = position(w);
                // Link the remote at tick 60 and measure again from there.
                if (t == 60) {
                    // What it wandered during ticks 0 to 60 with the remote unlinked. start is
                    // then reset so the linked run is measured on its own.
                    moved[0] = horizontal(position(w).subtract(start[0])); // unlinked: what it wandered
                    ((RemoteControllerItem) held.getItem()).link(held, core.walkerId());
                    start[0] = position(w);
                }
                // Send the pilot's control packet through its handler every tick.
                WalkerControlPayload.apply(new WalkerControlPayload(
                    BlockPos.ZERO, 257, (byte) 0, (byte) 0, 0, (byte) 0, (byte) 1, ""), pilot);
                // This is measured from tick 61 to 199 relative to the position at linking.
                if (t > 60) moved[1] = horizontal(position(w).subtract(start[0]));
            })
            .thenExecute(() -> {
                forceChunks(level, pad, false);
                TorbeVia.LOGGER.info("[gametest] {}: unlinked moved {} blocks, linked {} ({})",
                    name, fmt(moved[0]), fmt(moved[1]), result);
                if (moved[0] > 0.5) { h.fail(name + ": an unlinked remote moved the walker " + fmt(moved[0]) + " blocks"); return; }
                if (moved[1] < 1.5) { h.fail(name + ": the linked remote moved the walker only " + fmt(moved[1]) + " blocks"); return; }
                h.succeed();
            });
    }

    /**
     * The vertical part is ignored, so settling or bobbing does not count as travel.
     */
    private static double horizontal(Vec3 v) { return Math.hypot(v.x, v.z); }

    // ---- Latched walk keys ----------------------------------------------

    /** Walk keys left latched keep the walker walking with nobody at the controls until a pilot's keys
        stop it again, driven through the core's input handling. */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "latch")
    public static void walkKeysLeftHeldKeepTheWalkerWalking(GameTestHelper h) {
        String name = "built_spider/latch";
        String only = System.getProperty("let_it_walk.testFilter", "");
        if (!only.isEmpty() && !name.contains(only)) { h.succeed(); return; }

        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, 176);
        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH,
            DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();

        SubLevel[] walker = new SubLevel[1];
        Vec3[] mark = new Vec3[3]; // [start, after walking unattended, then how far it moved once stopped]
        int[] tick = new int[1];

        h.startSequence()
            .thenIdle(60)
            // Latch the walk keys at the start, send plain input from tick 120, then measure whether it stopped.
            .thenExecuteFor(240, () -> {
                SubLevel w = walker[0] != null ? walker[0] : find(h, pad);
                WalkerCoreBlockEntity core = w == null ? null : core(level, w);
                if (core == null || core.legs.isEmpty()) return;
                walker[0] = w;
                startMotor(level, core);
                int t = tick[0]++;
                if (t == 0) {
                    // The input is sent only once, at tick 0. Nothing else is sent until tick 120,
                    // so any walking in between comes from the latched keys.
                    core.receiveInput(524545, level.getGameTime());
                    mark[0] = position(w);
                }
                if (t == 100) mark[1] = position(w); // walked 5s hands-free
                // From tick 120 plain input is sent every tick. This leaves 60 ticks to stop
                // before the measurement starts at tick 180.
                if (t >= 120) core.receiveInput(256, level.getGameTime());
                if (t == 180) mark[2] = position(w); // measure from here once it has stopped
                // mark[2] changes meaning here: from tick 180 it holds a position, and from tick
                // 230 its x holds the horizontal distance moved over those 50 ticks, which the
                // final check reads as relatched.
                if (t == 230) mark[2] = new Vec3(horizontal(position(w).subtract(mark[2])), 0, 0);
            })
            .thenExecute(() -> {
                forceChunks(level, pad, false);
                // A mark stays null if the walker never reached that tick of the window.
                if (mark[0] == null || mark[1] == null || mark[2] == null) {
                    h.fail(name + ": no walker (" + result + ")");
                    return;
                }
                double hands = horizontal(mark[1].subtract(mark[0]));
                double relatched = mark[2].x;
                TorbeVia.LOGGER.info("[gametest] {}: walked {} blocks with nobody at the controls, {} once stopped",
                    name, fmt(hands), fmt(relatched));
                if (hands < 2.0) { h.fail(name + ": left walking, it walked only " + fmt(hands) + " blocks"); return; }
                if (relatched > 0.5) { h.fail(name + ": a pilot's keys did not stop it (" + fmt(relatched) + " blocks)"); return; }
                h.succeed();
            });
    }

    // ---- Performance ----------------------------------------------------

    @GameTest(template = "walker_arena", timeoutTicks = 800, batch = "perfSpider")
    public static void perfSpider(GameTestHelper h) {
        perf(h, 177, DemoWalkers.Type.BUILT_SPIDER, 5);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 800, batch = "perfGiant")
    public static void perfGiant(GameTestHelper h) {
        perf(h, 185, DemoWalkers.Type.BUILT_GIANT, 12);
    }
}
