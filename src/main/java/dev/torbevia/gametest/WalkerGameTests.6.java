package dev.torbevia.gametest;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.contraptions.chassis.StickerBlock;

import dev.torbevia.TorbeVia;
import dev.torbevia.ModContent;
import dev.torbevia.content.JetMountBlock;
import dev.torbevia.content.JetMountBlockEntity;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.demo.DemoWalkers;
import dev.torbevia.walker.LegRuntime;
import dev.torbevia.walker.WalkerGrab;
import dev.torbevia.walker.WalkerLimbs;
import dev.ryanhcode.sable.api.physics.constraint.FixedConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintConfiguration;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Game tests that build demo walkers on a pad and drive them.
 */
@GameTestHolder("let_it_walk")
@PrefixGameTestTemplate(false)
public final class WalkerGameTests {

    /** Drives a walker through limb chords and mouse sweeps and checks that the hull stays near the pad. */
    private static void twoLimbs(GameTestHelper h, int onSlot, DemoWalkers.Type type) {
        final String id = type.id() + "/two_limbs";
        final String only = System.getProperty("let_it_walk.testFilter", "");
        // With an empty filter every test runs. A test the filter does not name passes at once
        // instead of running.
        if (!only.isEmpty() && !id.contains(only)) { h.succeed(); return; }
        final ServerLevel level = h.getLevel();
        final BlockPos pad = flatPad(level, onSlot);

        // The build result is kept only to show in the failure message.
        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH, type, pad.getY() + 1).getString();
        // These are one-element arrays so the tick lambdas can change state that lasts across
        // ticks.
        final SubLevel[] sub = new SubLevel[1];
        // The extremes start out inverted, so the first sample sets both of them.
        final double[] minH = {Double.MAX_VALUE}, maxH = {-Double.MAX_VALUE};
        final int[] steps = {0};
        final double[] mouse = new double[2];

        h.startSequence()
                .thenIdle(80)
                .thenExecuteFor(200, () -> {
                    // Once found, the sub-level is kept, so later ticks follow the same hull even
                    // if a fresh lookup would give another one or none.
                    SubLevel s = sub[0] != null ? sub[0] : find(h, pad);
                    WalkerCoreBlockEntity core = s == null ? null : core(level, s);
                    // This returns before the step counter moves, so the schedule counts from the
                    // first tick the core has legs. If the core shows up late, fewer than 200
                    // steps run.
                    if (core == null || core.legs.isEmpty()) return;
                    sub[0] = s;
                    int step = steps[0]++;
                    startMotor(level, core);
                    // Between ticks 40 and 140 the forward bit is held, with bit 4 added in the first
                    // ten ticks of every forty; bit 0x100 is sent throughout.
                    int forward = step >= 40 && step < 140 ? 1 | (step % 40 < 10 ? 0b100 : 0) : 0;
                    core.receiveInput(forward | 0x100, level.getGameTime());

                    // The chord is 1, then 2, then alternates between 1 and 2, then none; the mouse
                    // returns to centre whenever the chord changes.
                    int key = step < 30 ? 1 : step < 100 ? 2 : step < 160 ? 1 + (step / 2) % 2 : 0;
                    // This repeats the chord formula from the line above for step - 1 and must be
                    // kept in step with it. At step 30 the key becomes 2 while prev is 1, and at
                    // step 100 the key becomes 1 while prev is 2. From 100 to 159 the key flips
                    // every two ticks, so the mouse recentres every two ticks there.
                    int prev = step == 0 ? 0 : (step - 1 < 30 ? 1 : step - 1 < 100 ? 2
                            : step - 1 < 160 ? 1 + ((step - 1) / 2) % 2 : 0);
                    if (key != prev) { mouse[0] = mouse[1] = 0; }
                    // Both axes move at once.
                    mouse[0] += 6.0 * Math.sin(step * 0.3);
                    mouse[1] += 6.0 * Math.cos(step * 0.21);
                    // Mouse deltas are sent as 14-bit values.
                    int mask = 0x3fff;
                    // Masking keeps the two's complement low 14 bits, so a delta of -3 goes out as
                    // 0x3ffd (16381). Totals beyond -8192..8191 wrap around.
                    core.receiveLimb(key, (int) Math.round(mouse[0]) & mask, (int) Math.round(mouse[1]) & mask);

                    // A removed hull is not sampled; the final check fails on isRemoved.
                    if (s.isRemoved()) return;
                    double y = position(s).y - pad.getY();
                    // The per-tick limb log is written only when the filter names this test
                    // exactly.
                    if (only.equals(id)) {
                        StringBuilder limbs = new StringBuilder();
                        for (LegRuntime l : core.legs)
                            limbs.append(String.format(Locale.ROOT, " [%s%s g=%s foot=%s]",
                                    l.arm ? "arm" : "leg", l.manualFoot != null ? " byHand" : "",
                                    l.grounded, l.actualFoot == null ? "-" : fmt(l.actualFoot.y - pad.getY())));
                        TorbeVia.LOGGER.info("[limbs] t={} key={} y={} stance={} hErr={}{}", step, key,
                                fmt(y), core.stanceCount, fmt(core.heightError), limbs);
                    }
                    minH[0] = Math.min(minH[0], y);
                    maxH[0] = Math.max(maxH[0], y);
                })
                .thenExecute(() -> {
                    // This runs before any check, so it happens however the test ends.
                    forceChunks(level, pad, false);
                    TorbeVia.LOGGER.info("[gametest] {}: the hull went between {} and {} blocks up, "
                                    + "removed {}", id, fmt(minH[0]), fmt(maxH[0]),
                            sub[0] != null && sub[0].isRemoved());
                    if (sub[0] == null) { h.fail(id + ": no walker (" + result + ")"); return; }
                    // A hull that leaves this height band has flown apart
                    if (sub[0].isRemoved() || !Double.isFinite(maxH[0])
                            || maxH[0] - minH[0] > 12.0 || minH[0] < -2.0)
                        h.fail(id + ": the walker flew apart (hull between " + fmt(minH[0])
                                + " and " + fmt(maxH[0]) + " blocks up)");
                    h.succeed();
                });
    }

    /** A Spiked Foot mount takes hold of a block: held, the walker stays put; let go, it walks away. */
    @GameTest(template = "walker_arena", timeoutTicks = 500, batch = "mountGrab")
    public static void spikedFootOnAMountHoldsOn(GameTestHelper h) {
        final String id = "built_spider/mount_grab";
        final String only = System.getProperty("let_it_walk.testFilter", "");
        if (!only.isEmpty() && !id.contains(only)) { h.succeed(); return; }
        final ServerLevel level = h.getLevel();
        // Each test builds on its own pad slot (110 to 114), so two tests never share a pad.
        final BlockPos pad = flatPad(level, 114);

        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_SPIDER,
                pad.getY() + 1).getString();
        final Vec3[] at = new Vec3[2];
        final double[] moved = new double[2];
        final boolean[] took = new boolean[1];
        final JetMountBlockEntity[] mount = new JetMountBlockEntity[1];
        final int[] tick = new int[1];

        h.startSequence()
                .thenIdle(80)
                .thenExecuteFor(200, () -> {
                    SubLevel s = find(h, pad);
                    WalkerCoreBlockEntity core = s == null ? null : core(level, s);
                    if (core == null || core.legs.isEmpty()) return;
                    int t = tick[0]++;
                    // The mount and stone go in on the first tick with a core. That tick returns,
                    // so the grab waits until t == 10.
                    if (t == 0) {
                        BlockPos plot = core.getBlockPos().below().relative(Direction.SOUTH, 7);
                        level.setBlock(plot, ModContent.JET_MOUNT.get().defaultBlockState()
                                .setValue(JetMountBlock.FACING, Direction.SOUTH), 3);
                        if (level.getBlockEntity(plot) instanceof JetMountBlockEntity m) {
                            m.setAttachment(JetMountBlockEntity.Attachment.SPIKE);
                            mount[0] = m;
                            // A stone block just past the spike for it to grab
                            Vec3 claws = s.logicalPose().transformPosition(m.nozzlePlot());
                            Vec3 out = s.logicalPose().transformNormal(m.nozzleAxis());
                            level.setBlock(BlockPos.containing(claws.add(out.scale(0.6))),
                                    Blocks.STONE.defaultBlockState(), 3);
                        }
                        return;
                    }
                    if (mount[0] == null) return;
                    if (t == 10) {
                        took[0] = WalkerGrab.take(level, mount[0]);
                        at[0] = position(s);
                    }
                    // The mount is held from tick 10 to tick 110, which is 100 ticks.
                    if (t == 110) {
                        mount[0].letGo();
                        at[1] = position(s);
                    }
                    startMotor(level, core);
                    // The input is 0x100 alone up to tick 10, then 0x100 | 2.
                    core.receiveInput(t > 10 ? 258 : 256, level.getGameTime());
                    // The held drift counts only from the grab up to the release. The drift after
                    // letting go counts from the release point onward.
                    if (at[0] != null && t <= 110)
                        moved[0] = Math.max(moved[0], position(s).subtract(at[0]).horizontalDistance());
                    if (at[1] != null)
                        moved[1] = Math.max(moved[1], position(s).subtract(at[1]).horizontalDistance());
                })
                .thenExecute(() -> {
                    forceChunks(level, pad, false);
                    TorbeVia.LOGGER.info("[gametest] {}: took hold {}, driven back holding it moved {} blocks, "
                            + "let go {} blocks", id, took[0], fmt(moved[0]), fmt(moved[1]));
                    // To pass, the walker must have taken hold, moved at most 1 block while
                    // holding, and moved at least 2 blocks after letting go.
                    if (mount[0] == null)
                        h.fail(id + ": no walker or no mount (" + result + ")");
                    else if (!took[0])
                        h.fail(id + ": the Spiked Foot did not take hold of the block");
                    else if (moved[0] > 1.0)
                        h.fail(id + ": holding on, the walker still went " + fmt(moved[0]) + " blocks");
                    else if (moved[1] < 2.0)
                        h.fail(id + ": let go, the walker went only " + fmt(moved[1]) + " blocks");
                    h.succeed();
                });
    }

    /** A leg's last segment is pinned to the world; the pin must hold and the hull stay within the leg's reach. */
    @GameTest(template = "walker_arena", timeoutTicks = 500, batch = "gripWorld")
    public static void spiderLegHoldsOnToTheWorld(GameTestHelper h) {
        final String id = "built_spider/grip";
        final String only = System.getProperty("let_it_walk.testFilter", "");
        if (!only.isEmpty() && !id.contains(only)) { h.succeed(); return; }
        final ServerLevel level = h.getLevel();
        final BlockPos pad = flatPad(level, 113);

        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_SPIDER,
                pad.getY() + 1).getString();
        final Vec3[] held = new Vec3[2];
        final double[] seen = new double[3]; // drift of the held point, hull travel, leg reach
        final int[] tick = new int[1];

        h.startSequence()
                .thenIdle(80)
                .thenExecuteFor(160, () -> {
                    SubLevel s = find(h, pad);
                    WalkerCoreBlockEntity core = s == null ? null : core(level, s);
                    if (core == null || core.legs.isEmpty()) return;
                    LegRuntime leg = WalkerLimbs.limb(core, 1);
                    ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
                    int last = leg.built.segments.size() - 1;
                    SubLevel seg = container.getSubLevel(leg.built.segments.get(last));
                    if (seg == null) return;
                    int t = tick[0]++;
                    // The pinned point is one block above the foot plot, in the segment's own
                    // coordinates.
                    Vector3d plot = new Vector3d(leg.built.footPlot.x, leg.built.footPlot.y + 1.0, leg.built.footPlot.z);
                    if (t == 0) {
                        // A copy is passed so that plot stays the local point.
                        Vector3d world = seg.logicalPose().transformPosition(new Vector3d(plot), new Vector3d());
                        // The local point is pinned at its current world position and the current
                        // orientation, so the pin starts out already met. The second body is null.
                        container.physicsSystem().getPipeline().addConstraint((ServerSubLevel) seg, null,
                                (PhysicsConstraintConfiguration) new FixedConstraintConfiguration(plot, world,
                                        new Quaterniond(seg.logicalPose().orientation())));
                        held[0] = new Vec3(world.x, world.y, world.z);
                        held[1] = position(s);
                        return;
                    }
                    if (held[0] == null) return;
                    startMotor(level, core);
                    // The input is 0x100 for the first ten ticks, then 0x200 | 1.
                    core.receiveInput(t >= 10 ? 513 : 256, level.getGameTime());
                    Vector3d now = seg.logicalPose().transformPosition(new Vector3d(plot), new Vector3d());
                    // The first 20 ticks are left out of the drift so the pin can settle.
                    if (t > 20)
                        seen[0] = Math.max(seen[0], new Vec3(now.x, now.y, now.z).distanceTo(held[0]));
                    seen[1] = Math.max(seen[1], position(s).subtract(held[1]).horizontalDistance());
                    // Only the value from the last tick is used.
                    seen[2] = leg.built.chain.reach();
                })
                .thenExecute(() -> {
                    forceChunks(level, pad, false);
                    SubLevel s = find(h, pad);
                    WalkerCoreBlockEntity core = s == null ? null : core(level, s);
                    if (core == null || held[0] == null) { h.fail(id + ": no walker (" + result + ")"); return; }
                    LegRuntime leg = WalkerLimbs.limb(core, 1);
                    TorbeVia.LOGGER.info("[gametest] {}: holding {}, the held point drifted up to {} blocks, "
                                    + "the hull went {} blocks (the leg reaches {})", id, leg.grip != null,
                            fmt(seen[0]), fmt(seen[1]), fmt(seen[2]));
                    if (leg.grip == null) h.fail(id + ": the leg is not holding on");
                    if (seen[0] > 0.6)
                        h.fail(id + ": the held link was torn " + fmt(seen[0]) + " blocks off the leg");
                    // The hull may travel the leg's reach plus one block.
                    if (seen[1] > seen[2] + 1.0)
                        h.fail(id + ": the walker went " + fmt(seen[1]) + " blocks, further than the held leg reaches");
                    h.succeed();
                });
    }

    /** Extended stickers placed on the hull and a leg must not stop the walker from walking. */
    @GameTest(template = "walker_arena", timeoutTicks = 500, batch = "stickerOnHull")
    public static void spiderTakesAStickerOnItsHull(GameTestHelper h) {
        final String id = "built_spider/sticker";
        final String only = System.getProperty("let_it_walk.testFilter", "");
        if (!only.isEmpty() && !id.contains(only)) { h.succeed(); return; }
        final ServerLevel level = h.getLevel();
        final BlockPos pad = flatPad(level, 112);

        String result = DemoWalkers.build(level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_SPIDER,
                pad.getY() + 1).getString();
        final int[] tick = new int[1];
        final Vec3[] start = new Vec3[1];

        h.startSequence()
                .thenIdle(80)
                .thenExecuteFor(200, () -> {
                    SubLevel s = find(h, pad);
                    WalkerCoreBlockEntity core = s == null ? null : core(level, s);
                    if (core == null || core.legs.isEmpty()) return;
                    int t = tick[0]++;
                    if (t == 0) {
                        BlockPos c = core.getBlockPos();
                        // Turning SOUTH clockwise gives WEST.
                        Direction right = Direction.SOUTH.getClockWise();
                        BlockState sticker = AllBlocks.STICKER.get().defaultBlockState()
                                .setValue(StickerBlock.EXTENDED, true);
                        // The stickers are placed extended, one on top and three below the core.
                        // Their positions are offsets from the core block.
                        level.setBlock(c.relative(Direction.SOUTH, 5),
                                sticker.setValue(StickerBlock.FACING, Direction.UP), 3);
                        level.setBlock(c.below(2).relative(Direction.SOUTH, 2).relative(right, 1),
                                sticker.setValue(StickerBlock.FACING, right), 3);
                        level.setBlock(c.below(2).relative(Direction.SOUTH, 3),
                                sticker.setValue(StickerBlock.FACING, Direction.DOWN), 3);
                        level.setBlock(c.below(2).relative(Direction.SOUTH, 2).relative(right, 3),
                                sticker.setValue(StickerBlock.FACING, Direction.DOWN), 3);
                        // One more on the first leg, two blocks above its foot
                        LegRuntime leg = core.legs.get(0);
                        // The foot plot is rounded down to a block, and the sticker sits two above
                        // it.
                        BlockPos shin = BlockPos.containing(leg.built.footPlot.x, leg.built.footPlot.y,
                                leg.built.footPlot.z).above(2);
                        level.setBlock(shin.relative(right), sticker.setValue(StickerBlock.FACING, right), 3);
                        start[0] = position(s);
                    }
                    startMotor(level, core);
                    // The walker is driven with 0x100 | 1 only after tick 20, so the stickers are
                    // in place before it moves.
                    if (t > 20) core.receiveInput(257, level.getGameTime());
                })
                .thenExecute(() -> {
                    forceChunks(level, pad, false);
                    SubLevel s = find(h, pad);
                    if (s == null || start[0] == null) { h.fail(id + ": no walker (" + result + ")"); return; }
                    double moved = position(s).subtract(start[0]).horizontalDistance();
                    TorbeVia.LOGGER.info("[gametest] {}: walked {} blocks with stickers on", id, fmt(moved));
                    // The walker must cover at least 3 blocks horizontally from where the stickers
                    // went on.
                    if (moved < 3.0) h.fail(id + ": walked only " + fmt(moved) + " blocks with stickers on");
                    h.succeed();
                });
    }

    /**
     * Each cargo test has a batch of its own.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 500, batch = "cargoOnHull")
    public static void spiderCarriesALoadOnItsSide(GameTestHelper h) {
        carries(h, 110, false);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 500, batch = "cargoOnLeg")
    public static void spiderCarriesALoadOnALeg(GameTestHelper h) {
        carries(h, 111, true);
    }

}
