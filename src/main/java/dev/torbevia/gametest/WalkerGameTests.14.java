package dev.torbevia.gametest;

import dev.torbevia.TorbeVia;
import dev.torbevia.ModContent;
import dev.torbevia.content.BlockShapes;
import dev.torbevia.content.JetMountBlock;
import dev.torbevia.content.JetMountBlockEntity;
import dev.torbevia.content.JointPlacement;
import dev.torbevia.content.LegJointBlock;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.demo.DemoWalkers;
import dev.torbevia.walker.WalkerAssembler;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With the prefix turned off, templates are looked up by their bare names, such as "walker_arena",
 * not prefixed with the class name.
 */
@GameTestHolder("let_it_walk")
@PrefixGameTestTemplate(false)
public final class WalkerGameTests {

    /** Four jet mounts in a row join as a LEFT, MIDDLE, RIGHT group followed by a SINGLE. */
    @GameTest(template = "walker_arena", timeoutTicks = 40, batch = "jetMountRow")
    public static void jetMountsJoinInThrees(GameTestHelper h) {
        // Skipped unless no test filter is set or the filter matches this test.
        String filter = System.getProperty("let_it_walk.testFilter", "");
        // A filter runs this test if it is any substring of its name, so "row" and "jet_mount"
        // both match. Otherwise the test passes at once without touching the world.
        if (!filter.isEmpty() && !"jet_mount/row".contains(filter)) {
            h.succeed();
            return;
        }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, 98);
        BlockPos wall = pad.above(2);
        JetMountBlock jet = (JetMountBlock) ModContent.JET_MOUNT.get();

        // The mounts face away from a solid wall behind them.
        List<BlockPos> row = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // Flag 3 updates neighbours and sends the change to clients. The shape check below
            // relies on the mounts reading their neighbours after placement.
            level.setBlock(wall.east(i), Blocks.STONE.defaultBlockState(), 3);
            // Each mount sits south of a wall block and faces south, so the wall is directly
            // behind it.
            row.add(wall.east(i).south());
        }
        // Every wall block is set before the first mount is placed.
        for (BlockPos p : row) {
            level.setBlock(p, (BlockState) jet.defaultBlockState()
                    .setValue(JetMountBlock.FACING, Direction.SOUTH), 3);
        }

        // The shapes are read two ticks after the last mount is placed.
        h.startSequence().thenIdle(2).thenExecute(() -> {
            StringBuilder got = new StringBuilder();
            for (BlockPos p : row) {
                // Each shape is followed by a space, so the expected string ends with one.
                got.append((Object) level.getBlockState(p).getValue(JetMountBlock.SHAPE)).append(' ');
            }
            // The forced chunks are released before any check, because h.fail throws and would
            // skip the release if it came first.
            forceChunks(level, pad, false);
            TorbeVia.LOGGER.info("[gametest] jet_mount/row: {}", got);
            if (!got.toString().equals("LEFT MIDDLE RIGHT SINGLE ")) {
                h.fail("four mounts in a row read as " + got);
            }
            h.succeed();
        });
    }

    /** A jet on the east arm of a built spider fires and throws the walker west. */
    @GameTest(template = "walker_arena", timeoutTicks = 300, batch = "jetMountDash")
    public static void jetMountDashes(GameTestHelper h) {
        // Skipped unless no test filter is set or the filter matches this test.
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !"built_spider/dash".contains(filter)) {
            h.succeed();
            return;
        }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, 99);
        BlockPos corePos = DemoWalkers.place(level, pad.above(), Direction.SOUTH,
                DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1);

        // Walk out along the frame's east arm and put a jet just past its end, facing east.
        BlockPos plank = corePos.below();
        // The walk follows spruce planks east from the block under the core for at most 8 steps.
        // If no plank lies east of it, the mount goes directly east of the block under the core.
        for (int i = 0; i < 8 && level.getBlockState(plank.east()).is(Blocks.SPRUCE_PLANKS); i++) {
            plank = plank.east();
        }
        BlockPos mountPos = plank.east();
        level.setBlock(mountPos, (BlockState) ((JetMountBlock) ModContent.JET_MOUNT.get()).defaultBlockState()
                .setValue(JetMountBlock.FACING, Direction.EAST), 3);
        // Without a jet mount block entity here, the attachment is left as it was.
        if (level.getBlockEntity(mountPos) instanceof JetMountBlockEntity m) {
            m.setAttachment(JetMountBlockEntity.Attachment.JET);
        }
        // Assembly runs only after the jet is placed and fitted. The result text is only logged.
        String result = WalkerAssembler.assemble(level, corePos)
                .getString();

        // One-element arrays let the per-tick lambda update state that the final check reads; a
        // captured local would have to be effectively final.
        Vec3[] start = new Vec3[1];
        double[] best = {0};     // farthest drift west of the start, in blocks (negative)
        int[] tick = new int[1];
        boolean[] fired = new boolean[1];
        // 60 idle ticks plus 80 driven ticks plus the final check take about 141 ticks, well
        // inside the 300-tick timeout.
        h.startSequence().thenIdle(60).thenExecuteFor(80, () -> {
            SubLevel sub = find(h, pad);
            // Ticks before the walker and its core are found are not counted, so the tick timing
            // below is measured from the first tick the core is found, not from the start of the
            // 80.
            WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
            if (core == null) {
                return;
            }
            // On the first tick the walker is found, note where it starts and fill its lava tank.
            int t = tick[0]++;
            if (t == 0) {
                start[0] = position(sub);
                // The tank is filled with 1000 mB once, on the first counted tick only.
                core.lavaTank.fill(new FluidStack(Fluids.LAVA, 1000),
                        IFluidHandler.FluidAction.EXECUTE);
            }
            startMotor(level, core);
            // Input bit 65536 is held for ticks 2 to 24, bit 0x100 on every tick.
            int swingOpen = t >= 2 && t < 25 ? 65536 : 0;
            core.receiveInput(swingOpen | 0x100, level.getGameTime());
            // The core counts as fired once dashReadyAt is positive on any tick from t = 3 on; the
            // flag never resets.
            if (t > 2) {
                fired[0] |= core.dashReadyAt > 0;
            }
            // West is negative x, so the farthest throw is the smallest offset. best starts at 0,
            // so a walker that only drifts east reports 0 blocks; an offset of -3.1 reads as 3.1
            // blocks and passes the 2.5 limit.
            best[0] = Math.min(best[0], position(sub).x - start[0].x);
        }).thenExecute(() -> {
            // Released before the checks for the same reason: a failing h.fail throws, and nothing
            // after it in this block runs.
            forceChunks(level, pad, false);
            TorbeVia.LOGGER.info("[gametest] built_spider/dash: assembled ({}); fired {}, thrown {} blocks west",
                    result, fired[0], fmt(-best[0]));
            if (!fired[0]) {
                h.fail("the engine did not fire");
            }
            if (-best[0] < 2.5) {
                h.fail("the full burst threw the walker only " + fmt(-best[0]) + " blocks west");
            }
            h.succeed();
        });
    }

    /** Block outlines follow the block models. */
    @GameTest(template = "walker_arena", timeoutTicks = 20, batch = "blockShapes")
    public static void blockOutlinesFollowModels(GameTestHelper h) {
        AABB hinge = ((LegJointBlock) ModContent.LEG_HINGE.get()).defaultBlockState()
                .getShape(h.getLevel(), BlockPos.ZERO).bounds();
        // AABB.getSize averages the three edge lengths, so an average of at least 0.999 means no
        // edge is shorter than 0.997 of a block.
        if (hinge.getSize() < 0.999) {
            h.fail("leg hinge outline is not a full block: " + hinge);
        }
        // Facing east, the core's shaft comes in through the centre of the east face and nowhere beside it.
        var east = BlockShapes.get("walker_core", 0, 90)
                .toAabbs();
        // Both probes sit 0.03 inside the east face. One is at the face centre and the other is a
        // quarter block lower, where only the shaft's absence is expected.
        boolean shaft = east.stream().anyMatch(b -> b.contains(0.97, 0.5, 0.5));
        boolean beside = east.stream().anyMatch(b -> b.contains(0.97, 0.25, 0.5));
        if (!shaft || beside) {
            h.fail("core facing east: shaft does not come in through the east face (shaft "
                    + shaft + ", beside it " + beside + ")");
        }
        // The foot outline spans the full block height.
        AABB foot = BlockShapes.get("leg_foot", 0, 0).bounds();
        // The outline must reach within 0.01 of both the floor and the top of the block.
        if (foot.minY > 0.01 || foot.maxY < 0.99) {
            h.fail("foot outline spans y " + fmt(foot.minY) + ".." + fmt(foot.maxY));
        }
        h.succeed();
    }

    /** A free hinge turns towards a block placed beside it, but not when a block sits in front of it. */
    @GameTest(template = "walker_arena", timeoutTicks = 100, batch = "jointTurnsToSideBlock")
    public static void jointTurnsTowardsABlockOnItsSide(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        // A fixed spot far from the test structure. Its chunk is forced loaded so the placements
        // and the joint turn run in a loaded chunk.
        BlockPos base = new BlockPos(3744, 100, 0);
        forceChunks(level, base, true);
        BlockState hinge = ((LegJointBlock) ModContent.LEG_HINGE.get()).defaultBlockState();
        EnumProperty<Direction> facing = LegJointBlock.FACING;

        // A hinge facing east with nothing in front of it, and a new block placed below it.
        level.setBlock(base, Blocks.STONE_BRICKS.defaultBlockState(), 3);
        level.setBlock(base.east(), (BlockState) hinge.setValue(facing, Direction.EAST), 3);
        level.setBlock(base.east().below(), Blocks.OAK_LOG.defaultBlockState(), 3);
        // The turn is started explicitly from the new log's position rather than left to the
        // placement.
        JointPlacement.turnJointsTowards(level, base.east().below());
        Direction turned = (Direction) level.getBlockState(base.east()).getValue(facing);

        // The same, but with a block already east of the hinge.
        BlockPos b2 = base.south(4);
        level.setBlock(b2, Blocks.STONE_BRICKS.defaultBlockState(), 3);
        level.setBlock(b2.east(), (BlockState) hinge.setValue(facing, Direction.EAST), 3);
        // The block in front of the hinge is in place before the log below it and before the turn
        // is triggered.
        level.setBlock(b2.east(2), Blocks.OAK_LOG.defaultBlockState(), 3);
        level.setBlock(b2.east().below(), Blocks.OAK_LOG.defaultBlockState(), 3);
        JointPlacement.turnJointsTowards(level, b2.east().below());
        Direction kept = (Direction) level.getBlockState(b2.east()).getValue(facing);

        // Both results are read before the chunks are released, and the release comes before
        // h.fail, which throws.
        forceChunks(level, base, false);
        if (turned != Direction.DOWN) {
            h.fail("free hinge faces " + turned + " instead of turning down to the new block");
        }
        if (kept != Direction.EAST) {
            h.fail("hinge with a block in front turned to " + kept);
        }
        h.succeed();
    }

    /** Built spider climbs a steep hill. */
    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderSteep")
    public static void builtSpiderClimbsASteepHill(GameTestHelper h) {
        run(h, 63, DemoWalkers.Type.BUILT_SPIDER, Scenario.STEEP);
    }

    /** Built tentacle walker climbs a slope. */
    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtTentacleSlope")
    public static void builtTentacleClimbsASlope(GameTestHelper h) {
        run(h, 64, DemoWalkers.Type.BUILT_TENTACLE, Scenario.SLOPE);
    }

    /** Built AT-AT climbs a slope. */
    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtAtatSlope")
    public static void builtAtatClimbsASlope(GameTestHelper h) {
        run(h, 65, DemoWalkers.Type.BUILT_ATAT, Scenario.SLOPE);
    }

    /** Built spider climbs two-block terraces. */
    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderTerraces2")
    public static void builtSpiderClimbsTwoBlockTerraces(GameTestHelper h) {
        run(h, 66, DemoWalkers.Type.BUILT_SPIDER, Scenario.TERRACES2);
    }

    /** Built spider climbs three-block terraces. */
    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderTerraces3")
    public static void builtSpiderClimbsThreeBlockTerraces(GameTestHelper h) {
        run(h, 67, DemoWalkers.Type.BUILT_SPIDER, Scenario.TERRACES3);
    }

    /** Built spider climbs a cliffside. */
    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderCliffside")
    public static void builtSpiderClimbsACliffside(GameTestHelper h) {
        run(h, 68, DemoWalkers.Type.BUILT_SPIDER, Scenario.CLIFFSIDE);
    }

    /** Built spider climbs a steep hill with its suspension up. */
    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderSteepHigh")
    public static void builtSpiderClimbsWithItsSuspensionUp(GameTestHelper h) {
        run(h, 69, DemoWalkers.Type.BUILT_SPIDER, Scenario.STEEP_HIGH);
    }

    /** Built spider walks down a steep hill. */
    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderDownSteep")
    public static void builtSpiderWalksDownASteepHill(GameTestHelper h) {
        run(h, 70, DemoWalkers.Type.BUILT_SPIDER, Scenario.DOWN_STEEP);
    }

    /** Built spider runs down a steep hill. */
    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderRunDownSteep")
    public static void builtSpiderRunsDownASteepHill(GameTestHelper h) {
        run(h, 132, DemoWalkers.Type.BUILT_SPIDER, Scenario.RUN_DOWN_STEEP);
    }

    /** Built spider walks down a cliffside. */
    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderDownCliffside")
    public static void builtSpiderWalksDownACliffside(GameTestHelper h) {
        run(h, 71, DemoWalkers.Type.BUILT_SPIDER, Scenario.DOWN_CLIFFSIDE);
    }

    /** Built spider walks down a bumpy hill. */
    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderDownBumpy")
    public static void builtSpiderWalksDownABumpyHill(GameTestHelper h) {
        run(h, 72, DemoWalkers.Type.BUILT_SPIDER, Scenario.DOWN_BUMPY);
    }

    /** Built AT-AT walks downhill. */
    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtAtatDownhill")
    public static void builtAtatWalksDownhill(GameTestHelper h) {
        run(h, 73, DemoWalkers.Type.BUILT_ATAT, Scenario.DOWNHILL);
    }

    /** Built tentacle walker walks downhill. */
    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtTentacleDownhill")
    public static void builtTentacleWalksDownhill(GameTestHelper h) {
        run(h, 74, DemoWalkers.Type.BUILT_TENTACLE, Scenario.DOWNHILL);
    }

    /** Built spider walks down rugged ground. */
    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderDownRugged")
    public static void builtSpiderWalksDownRuggedGround(GameTestHelper h) {
        run(h, 75, DemoWalkers.Type.BUILT_SPIDER, Scenario.DOWN_RUGGED);
    }

    /** Built AT-AT walks down rugged ground. */
    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtAtatDownRugged")
    public static void builtAtatWalksDownRuggedGround(GameTestHelper h) {
        run(h, 76, DemoWalkers.Type.BUILT_ATAT, Scenario.DOWN_RUGGED);
    }

    /** Built spider gallops down rugged ground. */
    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderGallopsDownRugged")
    public static void builtSpiderGallopsDownRuggedGround(GameTestHelper h) {
        run(h, 77, DemoWalkers.Type.BUILT_SPIDER, Scenario.GALLOP_DOWN_RUGGED);
    }

    /** Built spider gallops down a bumpy hill. */
    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderGallopsDownBumpy")
    public static void builtSpiderGallopsDownABumpyHill(GameTestHelper h) {
        run(h, 78, DemoWalkers.Type.BUILT_SPIDER, Scenario.GALLOP_DOWN_BUMPY);
    }

    /** Built AT-AT gallops down rugged ground. */
    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtAtatGallopsDownRugged")
    public static void builtAtatGallopsDownRuggedGround(GameTestHelper h) {
        run(h, 79, DemoWalkers.Type.BUILT_ATAT, Scenario.GALLOP_DOWN_RUGGED);
    }

    /** Built spider leans towards a leg over a hole. */
    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderLegOverHole")
    public static void builtSpiderLeansTowardsALegOverAHole(GameTestHelper h) {
        run(h, 80, DemoWalkers.Type.BUILT_SPIDER, Scenario.HOLE);
    }

    /** Built spider turns smoothly and stops. */
    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderTurnsAndStops")
    public static void builtSpiderTurnsSmoothly(GameTestHelper h) {
        run(h, 81, DemoWalkers.Type.BUILT_SPIDER, Scenario.TURN_STOP);
    }

    /** Built spider turns in top gear. */
    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderTurnsFast")
    public static void builtSpiderTurnsInTopGear(GameTestHelper h) {
        run(h, 82, DemoWalkers.Type.BUILT_SPIDER, Scenario.TURN_FAST);
    }

    /** Built spider turns while walking. */
    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderTurnsWalking")
    public static void builtSpiderTurnsWhileWalking(GameTestHelper h) {
        run(h, 83, DemoWalkers.Type.BUILT_SPIDER, Scenario.TURN_WALK);
    }

    /** Built spider over a ledge does not hover on one side. */
    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "builtSpiderOverALedge")
    public static void builtSpiderDoesNotHoverOnOneSide(GameTestHelper h) {
        run(h, 84, DemoWalkers.Type.BUILT_SPIDER, Scenario.LEDGE);
    }

    private enum Scenario {
        WALK,
        TURN,
        STEP,
        FAST,
        DESCEND,
        ROUGH,
        SLOPE,
        DETACH,
        EXTEND,
        DROP,
        JUMP,
        GALLOP,
        PIT,
        SWIVEL,
        CLIFF,
        DOWNHILL,
        IDLE,
        IDLE_ROUGH,
        STOP,
        UNPOWERED,
        PARK,
        RAGDOLL,
        JUMP_CHARGED,
        JUMP_FORWARD,
        MOUNT,
        GALLOP_TOP,
        REJOIN,
        TO_ARM,
        POSE,
        STEEP,
        TERRACES2,
        TERRACES3,
        CLIFFSIDE,
        STEEP_HIGH,
        DOWN_STEEP,
        RUN_DOWN_STEEP,
        DOWN_CLIFFSIDE,
        DOWN_BUMPY,
        DOWN_RUGGED,
        GALLOP_DOWN_RUGGED,
        GALLOP_DOWN_BUMPY,
        HOLE,
        TURN_STOP,
        TURN_FAST,
        TURN_WALK,
        LEDGE,
        FAST5,
        RPM_LIMIT
    }
}
