package dev.torbevia.gametest;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlockEntity;

import dev.torbevia.TorbeVia;
import dev.torbevia.ModContent;
import dev.torbevia.WalkerAdvancements;
import dev.torbevia.content.LegJointBlock;
import dev.torbevia.content.LegJointBlockEntity;
import dev.torbevia.content.LimbMode;
import dev.torbevia.content.SimpleFacingBlock;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.demo.DemoWalkers;
import dev.torbevia.walker.BuiltLeg;
import dev.torbevia.walker.BuiltLegAssembler;
import dev.torbevia.walker.LegCollision;
import dev.torbevia.walker.LegRuntime;
import dev.torbevia.walker.TerrainProbe;
import dev.torbevia.walker.WalkerBrain;
import dev.torbevia.walker.WalkerEnergy;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import org.joml.Vector3d;

/** End-to-end checks that walkers stand, walk, and survive events. Each drives a real
 *  assembled sub-level against simple authored terrain and asserts the walker behaved.
 *  Every result is also logged so the real movement can be read from the output. */
@GameTestHolder("let_it_walk")
@PrefixGameTestTemplate(false)
public final class WalkerGameTests {

    /** Builds the scenario's terrain, assembles the walker, drives it and checks how it did. */
    private static void run(GameTestHelper h, int slot, DemoWalkers.Type type, Scenario scenario) {
        // A filter ("type/scenario") runs only matching cases; the others pass at once.
        String filter = System.getProperty("let_it_walk.testFilter", "");
        // Matching is a substring test on "type/scenario", so a filter that is only a type id runs
        // every case of that type. Skipped cases succeed before any chunk is forced, so they leave
        // nothing to release.
        if (!filter.isEmpty()
                && !(type.id() + "/" + scenario.name().toLowerCase(Locale.ROOT)).contains(filter)) {
            h.succeed();
            return;
        }
        ServerLevel level = h.getLevel();
        final String name = type.id() + "/" + scenario.name().toLowerCase(Locale.ROOT);
        // Each case sits on its own slot's pad; its chunks are force-loaded only while the case runs.
        BlockPos pad = new BlockPos(slot * 96, 100, 0);
        forceChunks(level, pad, true);

        // The fast runs get a longer strip.
        int length = scenario != Scenario.FAST && scenario != Scenario.FAST5 && scenario != Scenario.GALLOP_TOP ? 64
                : 120;
        for (int x = -24; x < 24; x++) {
            for (int z = -20; z < length; z++) {
                // a seeded scatter of one-block bumps on the floor
                boolean bump = (scenario == Scenario.ROUGH && z > 10 || scenario == Scenario.IDLE_ROUGH
                        || scenario == Scenario.STOP && z > 6) && Math.floorMod(x * 7 + z * 13, 5) == 0;
                // ROUGH also crosses a dune with a sandstone crest at z=24
                boolean dune = scenario == Scenario.ROUGH && z >= 22 && z <= 26;
                // && binds tighter than ||, so in bump the z limits apply only to ROUGH (z > 10)
                // and STOP (z > 6), while IDLE_ROUGH is bumped over the whole strip. floorMod(x*7
                // + z*13, 5) == 0 picks the same one column in five on every run. The dune's
                // sandstone at y=2 is set before the clearing loop, and that loop starts at y=3 in
                // this row, so the sandstone survives.
                if (dune) {
                    level.setBlock(pad.offset(x, 2, z),
                            z == 24 ? Blocks.SANDSTONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 3);
                }
                // STEP lifts z >= 12 by one block, so the walker meets a step up. DESCEND lifts z
                // < 12, so it starts on a ledge (spawned at y+2) and steps down. The dune rows z
                // 22..26 are lifted too, with the crest one block higher at z=24.
                boolean raised = scenario == Scenario.STEP && z >= 12 || scenario == Scenario.DESCEND && z < 12 || bump
                        || dune;
                level.setBlock(pad.offset(x, 0, z), Blocks.STONE.defaultBlockState(), 3);
                level.setBlock(pad.offset(x, 1, z),
                        raised ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 3);
                // Clear the space above the floor, so nothing an earlier run left stays in the way.
                for (int y = dune && z == 24 ? 3 : 2; y < 30; y++) {
                    level.setBlock(pad.offset(x, y, z), Blocks.AIR.defaultBlockState(), 3);
                }
                // Height of the hill in this column, per scenario.
                int hill = switch (scenario) {
                    // One block of rise per two of run from z=6, capped at 10: z=10 gives 2, and
                    // z=26 and beyond give 10. Java's division truncates toward zero, and the max
                    // clamps anything negative to 0.
                    case SLOPE -> Math.max(0, Math.min(10, (z - 6) / 2));
                    // A three-block shelf up to z=7. With the floor, that puts its top at y+4,
                    // which is where CLIFF spawns.
                    case CLIFF -> z < 8 ? 3 : 0;
                    // Falls one block per two, from 10 (for z <= 10) to 0 at z=30; z=20 gives 5.
                    case DOWNHILL -> Math.max(0, Math.min(10, (30 - z) / 2));
                    // One block of rise per block from z=6, reaching 12 at z=18.
                    case STEEP -> Math.max(0, Math.min(12, z - 6));
                    // Two-block terraces every two blocks: z=4 and 5 give 0, z=6 and 7 give 2, up
                    // to 12 from z=16.
                    case TERRACES2 -> Math.max(0, Math.min(12, 2 * ((z - 4) / 2)));
                    // Three-block terraces every three blocks: z=6..8 give 3, up to 12 from z=15.
                    case TERRACES3 -> Math.max(0, Math.min(12, 3 * ((z - 3) / 3)));
                    // Two blocks of rise per block: z=8 gives 2, and z=13 on gives 12.
                    case CLIFFSIDE -> Math.max(0, Math.min(12, 2 * (z - 7)));
                    // About 0.8 per block from z=6, plus a sine ripple of up to 1.5 either way and
                    // a per-column offset of -1, 0 or +1, rounded and capped at 14.
                    case STEEP_HIGH -> Math.max(0, Math.min(14,
                            (int) Math.round((z - 6) * 0.8 + 1.5 * Math.sin(z * 0.9 + x * 0.7)
                                    + Math.floorMod(x * 7 + z * 13, 3) - 1.0)));
                    // 12 until z=6, then falling one per block to 0 at z=18.
                    case DOWN_STEEP -> Math.max(0, Math.min(12, 18 - z));
                    // 14 until z=6, then falling to 0 at z=20.
                    case RUN_DOWN_STEEP -> Math.max(0, Math.min(14, 20 - z));
                    // Two blocks down per block: 12 until z=6, and 0 from z=12.
                    case DOWN_CLIFFSIDE -> Math.max(0, Math.min(12, 2 * (12 - z)));
                    // The downhill mirror of STEEP_HIGH: about 14 near the start, falling toward 0
                    // around z=24, with the same ripple and per-column offset.
                    case DOWN_BUMPY, GALLOP_DOWN_BUMPY -> Math.max(0, Math.min(14,
                            (int) Math.round((24 - z) * 0.8 + 1.5 * Math.sin(z * 0.9 + x * 0.7)
                                    + Math.floorMod(x * 7 + z * 13, 3) - 1.0)));
                    // Flat at 14 for z < 6, then three-block drops every three blocks. Each column
                    // gets a 0..2 jitter, and 2 more come off where floorMod(x*13 + z*7, 7) is 0.
                    // So z=9..11 give 11 to 13, less 2 on those columns.
                    case DOWN_RUGGED, GALLOP_DOWN_RUGGED -> z < 6 ? 14
                            : Math.max(0, Math.min(14,
                                    14 - 3 * ((z - 6) / 3) + Math.floorMod(x * 5 + z * 11, 3)
                                            - (Math.floorMod(x * 13 + z * 7, 7) == 0 ? 2 : 0)));
                    default -> 0;
                };
                // The hill is stacked after the clearing loop, so its stone is not wiped. y=1 may
                // already be stone from raised.
                for (int y = 1; y <= hill; y++) {
                    level.setBlock(pad.offset(x, y, z), Blocks.STONE.defaultBlockState(), 3);
                }
            }
        }
        // Where the walker spawns, matching the site's height.
        BlockPos spawn = switch (scenario) {
            case DESCEND -> pad.above( 2);     // up on the ledge
            case DROP    -> pad.above(12);     // high in the air, falls onto the floor
            case CLIFF   -> pad.above( 4);     // on the ledge
            case DOWNHILL -> pad.above(11);    // high up on the chute
            // Each spawn is one block above that hill's cap: a cap of 12 gives 13, and a cap of 14
            // gives 15.
            case DOWN_STEEP, DOWN_CLIFFSIDE -> pad.above(13);
            case RUN_DOWN_STEEP -> pad.above(15);
            case DOWN_BUMPY, GALLOP_DOWN_BUMPY -> pad.above(15);
            case DOWN_RUGGED, GALLOP_DOWN_RUGGED -> pad.above(15);
            default      -> pad.above();
        };
        // This is the top face of the flat floor. hullY, standHeight and the foot heights are all
        // measured from it, so on hills they include the height of the terrain under the walker.
        final double groundY = pad.getY() + 1;  // the floor surface

        // The returned text is used only in the failure message when no sub-level turns up.
        String result = DemoWalkers.build(level, spawn, Direction.SOUTH, type, spawn.getY())
                .getString();

        // Measurements shared between the steps of the sequence.
        double[] fall = new double[2];          // fastest drop per tick, last height
        // Lambdas may only capture effectively final locals. Every value the three steps share or
        // update is therefore held in a one-slot array or a collection created here.
        double[] rise = new double[1];          // peak height above the start
        // -1 means not yet taken. The value is recorded once, on the first tick the rise passes
        // 1.5.
        double[] takeoffFeet = {-1.0};          // mean foot height once the hull is 1.5 up
        double[] ride = new double[6];          // flat ride height, then sums of height, pitch, error, stance, and the count
        int[] driveTick = new int[1];
        double[] spin = new double[3];          // last turn rate, sharpest change, skated at the start
        LegRuntime[] holeLeg = new LegRuntime[1];
        // Starts at MAX_VALUE so the first reading replaces it. Only STEEP_HIGH takes readings,
        // and only after tick 20.
        double[] belly = {Double.MAX_VALUE};
        int[] stopSteps = new int[1];
        int[] legCount = new int[1];
        Set<UUID> cutBodies = new HashSet<>();
        Vec3[] start = new Vec3[1];
        double[] startHeight = new double[1];
        double[] startYaw = new double[1];
        int[] steps = new int[2];
        double[] turnedAcc = new double[2];     // summed turn, last yaw
        double[] maxLean = new double[1];
        double[] heightLag = new double[3];     // sum, count, most
        Map<LegRuntime, Vec3[]> footTrack = new HashMap<>();
        int[] jitter = new int[3];              // turn-backs, leg-ticks, turn-backs while not swinging
        SubLevel[] hullRef = new SubLevel[1];
        BlockPos[] corePlotRef = new BlockPos[1];
        BlockState[] coreState = new BlockState[1];
        double[] spread = new double[1];
        boolean[] ragdollHeld = new boolean[1];
        BlockPos[] hipHinge = new BlockPos[1];
        double[] urgencyTicks = new double[2];  // ticks above 0.3, peak
        // MAX_VALUE means no pair was measured, since only BUILT_SPIDER measures; the log then
        // prints "-".
        double[] legGap = {Double.MAX_VALUE};
        String[] gapAt = {""};
        double[] motion = new double[1];
        int[] causes = new int[4];
        double[] skatedAt = new double[1];
        // Starts below the -1 an elbowless arm reads, so a walker that shows no arm stays at -2
        // and fails the elbow check.
        double[] elbows = {-2.0};
        // Both start at 0, so armSwing[0] never drops below 0 and armSwing[1] never rises above
        // it. The giant's check needs at least 8 deg each way.
        double[] armSwing = new double[2];      // most forward, most back
        int[] lostAt = new int[1];
        double[] trail = new double[3];         // sum, count, most behind
        double[] swingAt = new double[2];
        float[] maxImpact = new float[1];
        int[] maxGear = new int[1];
        Set<String> earned = new HashSet<>();
        double[] lowestFoot = {Double.MAX_VALUE};
        boolean jumping = scenario == Scenario.JUMP || scenario == Scenario.JUMP_CHARGED
                || scenario == Scenario.JUMP_FORWARD;
        // The stick inputs held while driving.
        int keysHeld = switch (scenario) {
            case TURN -> 4;
            case FAST -> 769;
            case JUMP, JUMP_CHARGED -> 320;
            case GALLOP -> 385;
            case PIT, IDLE, IDLE_ROUGH, PARK, RAGDOLL, MOUNT, HOLE, LEDGE -> 256;
            case JUMP_FORWARD -> 321;
            case GALLOP_TOP -> 897;
            case STEEP_HIGH -> 513;
            case RUN_DOWN_STEEP -> 769;
            case GALLOP_DOWN_RUGGED, GALLOP_DOWN_BUMPY -> 641;
            case TURN_STOP -> 260;
            case TURN_FAST -> 772;
            case TURN_WALK -> 517;
            case FAST5, RPM_LIMIT -> 1025;
            default -> 257;
        };
        // How long each scenario drives.
        int driveTicks = switch (scenario) {
            case STEP, DESCEND, ROUGH, CLIFF -> 220;
            case FAST, GALLOP_TOP, FAST5 -> 100;
            case SLOPE -> 300;
            case DOWNHILL, DOWN_STEEP, DOWN_CLIFFSIDE, DOWN_BUMPY, DOWN_RUGGED -> 300;
            case IDLE, IDLE_ROUGH, PARK -> 200;
            case STOP -> 300;
            // This includes the 80 ticks spent waiting with the core broken, which leaves 180
            // ticks of driving.
            case RAGDOLL -> 260;
            case STEEP, TERRACES2, TERRACES3, CLIFFSIDE -> 400;
            case STEEP_HIGH -> 240;
            case RUN_DOWN_STEEP, GALLOP_DOWN_RUGGED, GALLOP_DOWN_BUMPY -> 110;
            default -> 140;
        };

        // (1) settle: watch the fall while it lands.
        h.startSequence().thenExecuteFor(80, () -> {
            // With no sub-level found, the tick is skipped; the next step then fails on it.
            SubLevel sub = find(h, pad);
            if (sub == null) return;
            double com = position(sub).y;
            // A fall[1] of 0 marks "no earlier reading", so the first tick only stores the height.
            // fall[0] ends as the largest drop between two consecutive ticks.
            if (fall[1] != 0) fall[0] = Math.max(fall[0], fall[1] - com);
            fall[1] = com;
        }).thenExecute(() -> {
                    SubLevel sub = find(h, pad);
                    // h.fail throws, so nothing after a failed check runs and core(level, sub) is
                    // never reached with a null sub.
                    if (sub == null) h.fail(name + ": no sub-level after assembly (" + result + ")");
                    WalkerCoreBlockEntity core = core(level, sub);
                    if (core == null) h.fail(name + ": walker core not ticking on the sub-level");

                    // standing: hull lifted off the floor and at least half the feet planted.
                    double standHeight = position(sub).y - groundY;
                    if (standHeight < 1) {
                        h.fail(name + ": body is lying on the floor (COM " + fmt(standHeight)
                                + " above floor)");
                    }
                    int planted = planted(core);
                    // At least half the walking limbs, rounded down, and never fewer than one: 5
                    // legs need 2, and 1 leg needs 1. Arms are left out of the required count,
                    // though the message shows all limbs.
                    if (planted < Math.max(1, core.walking().size() / 2))
                            h.fail(name + ": only " + planted + "/" + core.legs.size() + " feet planted");

                    // Baselines are taken after settling and before any scenario event, so every
                    // later difference covers only the drive and the idle ticks.
                    start[0] = position(sub);        // where to measure the walk from
                    startHeight[0] = start[0].y - groundY;
                    ride[0] = heightAboveGround(level, sub);  // ride height on the flat
                    startYaw[0] = yaw(sub);              // facing, to measure turning
                    turnedAcc[1] = startYaw[0];
                    // Both ends start equal, so stepsTaken is 0 if the drive never updates
                    // steps[1].
                    steps[0] = steps[1] = core.stepCount;
                    skatedAt[0] = core.skated;
                    lostAt[0] = core.lostFooting;
                    swingAt[0] = core.swingTicksTotal;
                    swingAt[1] = core.swingHeightTotal;
                    legCount[0] = core.legs.size();  // the full limb set (legs and arms)
                    BlockPos corePlot = core.getBlockPos();
                    hullRef[0] = sub;
                    corePlotRef[0] = corePlot;          // the core plot to re-place (ragdoll)
                    coreState[0] = core.getBlockState();
                    // The foot spread before parking. PARK requires the final spread to be at
                    // least 0.3 larger.
                    spread[0] = footSpread(core, start[0]);
                            // --- UNPOWERED: take away the block feeding the core ----------------------------
                            if (scenario == Scenario.UNPOWERED) {
                                // The block on the core's FACING side is the same one the final
                                // log reads as its feed.
                                level.setBlock(corePlot.relative(core.getBlockState().getValue(SimpleFacingBlock.FACING)),
                                        Blocks.AIR.defaultBlockState(), 3);
                            }
                            // --- RPM_LIMIT: slow the motor feeding the core to 16 rpm -----------------------
                            if (scenario == Scenario.RPM_LIMIT) {
                                // Only a creative motor on that side is slowed; anything else is
                                // left as it is.
                                if (level.getBlockEntity(corePlot.relative(core.getBlockState()
                                        .getValue(SimpleFacingBlock.FACING))) instanceof CreativeMotorBlockEntity motor)
                                    motor.generatedSpeed.setValue(16);
                            }
                            // --- PARK: flip the parked flag (the hull settles and the feet spread) ----------
                            if (scenario == Scenario.PARK) core.parked = true;
                            // --- POSE: move a knee offset (re-plant at the new rest pose) -------------------
                            if (scenario == Scenario.POSE) {
                                // joints.get(2) is taken as the knee. Every walking leg gets the
                                // same offset of 20, and markEdited is called once after all of
                                // them.
                                for (LegRuntime leg : core.walking()) {
                                    BlockPos knee = BlockPos.containing(
                                            leg.built.joints.get(2).parentPlot);
                                    if (level.getBlockEntity(knee) instanceof
                                            LegJointBlockEntity j)
                                        j.setRestOffset(20);       // bend the knee
                                }
                                BuiltLegAssembler.markEdited();
                            }
                            // --- REJOIN: remove the core's kinetic source -----------------------------------
                            if (scenario == Scenario.REJOIN)
                                kinetic(level, core).removeSource();
                            // --- TO_ARM: switch one leg live to an arm --------------------------------------
                            if (scenario == Scenario.TO_ARM) {
                                // The first limb becomes an arm. TO_ARM later requires 5 legs out
                                // of 6 limbs, so this case passes only on a walker with six limbs.
                                BlockPos knee = BlockPos.containing(core.legs.get(0).built.joints.get(2).parentPlot);
                                if (level.getBlockEntity(knee) instanceof LegJointBlockEntity j)
                                    j.setLimbMode(LimbMode.ARM);
                                else h.fail(name + ": no knee joint at " + knee);
                            }
                            // --- MOUNT: place a block beside the hip hinge; it must stay mounted as it was --
                            if (scenario == Scenario.MOUNT) {
                                BlockPos hip = BlockPos.containing(core.legs.get(0).built.joints.get(1).parentPlot);
                                Direction f = level.getBlockState(hip).getValue(LegJointBlock.FACING);
                                // Precondition: the hip must hang from UP before the plank goes
                                // on. The same mount is required at the end.
                                if (!(level.getBlockEntity(hip) instanceof LegJointBlockEntity j) || j.mount() != Direction.UP)
                                    h.fail(name + ": hip hinge is not hung from the swivel above it before the change");
                                // The plank goes against the face opposite the hip's FACING.
                                level.setBlock(hip.relative(f.getOpposite()), Blocks.SPRUCE_PLANKS.defaultBlockState(), 3);
                                hipHinge[0] = hip;
                            }
                            // --- RAGDOLL: break the core block; it is put back later in the drive -----------
                            if (scenario == Scenario.RAGDOLL) {
                                // The leg's segment ids are taken before the core is broken, while
                                // core.legs still lists them. They are checked at drive tick 79.
                                cutBodies.addAll(core.legs.get(0).built.segments);  // this leg's parts
                                level.setBlock(corePlot, Blocks.AIR.defaultBlockState(), 3);
                            }
                            // --- DETACH: cut one leg at its topmost joint -----------------------------------
                            if (scenario == Scenario.DETACH) {
                                LegRuntime leg = core.legs.get(0);
                                // cutBodies lets the end check confirm that no remaining leg still
                                // owns a cut segment.
                                cutBodies.addAll(leg.built.segments);
                                // restPivots[0] is used as an offset from the core plot to the
                                // leg's top joint. Clearing that block cuts the leg there.
                                double[] h0 = leg.built.restPivots[0];
                                level.setBlock(BlockPos.containing(corePlot.getX() + h0[0],
                                        corePlot.getY() + h0[1], corePlot.getZ() + h0[2]),
                                        Blocks.AIR.defaultBlockState(), 3);
                            }
                            // --- LEDGE: carve the floor away on one side so the footprint overhangs the edge --
                            if (scenario == Scenario.LEDGE) {
                                Vec3 cur = position(sub);
                                // This turns the hull's local side (counter-clockwise of SOUTH)
                                // into world space. Over a 33 by 33 area, columns whose offset
                                // from the hull projects 0.5 or more onto it are carved 22 blocks
                                // down from the floor block; the rest stay.
                                Vec3 side = sub.logicalPose().transformNormal(new Vec3(Direction.SOUTH.getCounterClockWise().getStepX(), 0,
                                        Direction.SOUTH.getCounterClockWise().getStepZ()));
                                for (int dx = -16; dx <= 16; dx++)
                                    for (int dz = -16; dz <= 16; dz++)
                                        if (dx * side.x + dz * side.z < 0.5) continue;  // keep this side
                                        else for (int dy = 0; dy < 22; dy++)
                                            level.setBlock(BlockPos.containing(cur.x + dx, groundY - 1, cur.z + dz)
                                                    .below(dy), Blocks.AIR.defaultBlockState(), 3);
                            }
                            // --- HOLE: remove the floor under one leg's anchor so it cannot find ground -----
                            if (scenario == Scenario.HOLE) {
                                // The first leg's anchor at this moment. A 7 by 7 shaft, 12 blocks
                                // deep, is cut under it.
                                Vec3 a = core.legs.get(0).anchor;
                                for (int dx = -3; dx <= 3; dx++)
                                    for (int dz = -3; dz <= 3; dz++)
                                        for (int dy = 0; dy < 12; dy++)
                                            level.setBlock(BlockPos.containing(a.x + dx, groundY - 1, a.z + dz).below(dy),
                                                    Blocks.AIR.defaultBlockState(), 3);
                                // Kept so the end check can find that leg's hip.
                                holeLeg[0] = core.legs.get(0);
                            }
                            // --- PIT: sink the floor around it, except a ledge under one foot ----------------
                            if (scenario == Scenario.PIT) {
                                Vec3 keep = core.legs.get(0).anchor;
                                for (int dx = -14; dx <= 14; dx++)
                                    for (int dz = -14; dz <= 14; dz++) {
                                        BlockPos p = BlockPos.containing(start[0].x + dx, groundY - 1, start[0].z + dz);
                                        // Columns whose centre lies within 1.6 of the kept anchor
                                        // on both axes stay as a pillar, about 3 by 3, under that
                                        // foot.
                                        if (Math.abs(p.getX() + 0.5 - keep.x) < 1.6 && Math.abs(p.getZ() + 0.5 - keep.z) < 1.6) continue;
                                        for (int dy = 0; dy < 4; dy++)         // remove the top 4 blocks of the floor
                                            level.setBlock(p.below(dy), Blocks.AIR.defaultBlockState(), 3);
                                        // A new stone bottom 4 blocks below the old floor block
                                        // gives the pit a floor 4 lower, whatever lay underneath.
                                        level.setBlock(p.below(4), Blocks.STONE.defaultBlockState(), 3);
                                    }
                            }
                            // --- SWIVEL: turn the first leg's topmost joint ----------------------------------
                            if (scenario == Scenario.SWIVEL) {
                                double[] h0 = core.legs.get(0).built.restPivots[0];
                                BlockPos swivelPlot = BlockPos.containing(corePlot.getX() + h0[0],
                                        corePlot.getY() + h0[1], corePlot.getZ() + h0[2]);
                                if (level.getBlockEntity(swivelPlot) instanceof LegJointBlockEntity j) {
                                    // The end check reads restOffsets[0] back as 30 deg, within
                                    // 0.5.
                                    j.setRestOffset(30);        // rotate the first swivel by 30 deg
                                    BuiltLegAssembler.markEdited();
                                }
                            }
                            // --- EXTEND: build a new leg (hinge, bone, foot) onto the walker ------------------
                            if (scenario == Scenario.EXTEND) {
                                Direction side = Direction.SOUTH.getClockWise();
                                // down - 1 moves up, so negative values go down. The hinge
                                // (down=-1) sits 2 below the core plot, the bone fills 3 to 6
                                // below, and the foot sits 7 below, all 6 blocks to the SOUTH.
                                // relative(side, 0) does not move.
                                BiFunction<Integer, Integer, BlockPos> at = (down, out) ->
                                        corePlot.relative(Direction.UP, down - 1).relative(Direction.SOUTH, out + 2).relative(side, 0);
                                level.setBlock(at.apply(-1, 4), ModContent.LEG_HINGE.get().defaultBlockState()
                                        .setValue(LegJointBlock.FACING, Direction.DOWN), 3);
                                for (int down = -2; down >= -5; down--)     // bone down to the new foot
                                    level.setBlock(at.apply(down, 4), Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState(), 3);
                                level.setBlock(at.apply(-6, 4), ModContent.LEG_FOOT.get().defaultBlockState(), 3);
                            }
        })
                // (2) drive with the scenario's sticks and record how it moves.
                .thenExecuteFor(driveTicks,
                        () -> {
                    // RAGDOLL: wait with the core broken, check the legs stayed with the hull, then put it back.
                    if (scenario == Scenario.RAGDOLL && driveTick[0] < 80) {
                        // While driveTick is below 80, the motor is not started and no input is
                        // sent, but the count still advances. Once the core is back, RAGDOLL has
                        // driveTicks minus 80 ticks of driving left, and later tick thresholds
                        // count from the start of the drive.
                        driveTick[0]++;
                        // Tick 79 is the last waiting tick, so the legs are checked with the core
                        // still gone. A bone counts as held only if the container exists, the bone
                        // is present and not removed, and it lies within 12 blocks of the hull.
                        if (driveTick[0] == 79) {
                            ServerSubLevelContainer plots = SubLevelContainer.getContainer(level);
                            Vec3 hull = position(hullRef[0]);
                            boolean held = true;
                            for (UUID part : cutBodies) {
                                SubLevel bone = plots != null ? plots.getSubLevel(part) : null;
                                if (bone != null && !bone.isRemoved() && !(position(bone).distanceTo(hull) > 12)) continue;
                                held = false;
                            }
                            ragdollHeld[0] = held;
                            TorbeVia.LOGGER.info("[gametest] {}: without a core the hull hangs {} above floor (was {}), legs held: {}",
                                    name, fmt(hull.y - groundY), fmt(startHeight[0]), held);
                            level.setBlock(corePlotRef[0], coreState[0], 3);   // re-place the core block
                        }
                        return;
                    }
                    SubLevel sub = find(h, pad);
                    WalkerCoreBlockEntity core = (sub != null) ? core(level, sub) : null;
                    if (core == null) return;
                            if (scenario != Scenario.UNPOWERED) startMotor(level, core);
                            driveTick[0]++;
                            // The raised walker must keep its belly off the ground by itself.
                            if (scenario == Scenario.STEEP_HIGH) {
                                // Set on every drive tick. Clearance counts only after tick 20.
                                core.heightOffset = 100;
                                if (driveTick[0] > 20) belly[0] = Math.min(belly[0], core.hullClearance);
                            }
                            // JUMP holds its keys for 3 ticks and the other jumps for 35; after
                            // that, all keys go to 0.
                            int hold = scenario == Scenario.JUMP ? 3 : 35;
                            int keys = (jumping && driveTick[0] > hold) ? 0 : keysHeld;
                            // The lowest foot relative to the floor during any jump. Below -0.3
                            // fails.
                            if (jumping) for (LegRuntime leg : core.legs)
                                if (leg.actualFoot != null) lowestFoot[0] = Math.min(lowestFoot[0], leg.actualFoot.y - groundY);
                // STOP then changes the sticks to stand still; the core must settle the gait.
                if (scenario == Scenario.STOP && driveTick[0] > 100) keys = 256;
                // The steering scenarios release the turn after 100 ticks.
                                if ((scenario == Scenario.TURN_STOP || scenario == Scenario.TURN_FAST || scenario == Scenario.TURN_WALK)
                                        && driveTick[0] > 100) keys &= ~4;
                            // Steps are snapshotted 100 ticks after the sticks went to standing,
                            // which gives the gait that long to finish. The STOP check then allows
                            // no step at all in the last 100 ticks.
                            if (scenario == Scenario.STOP && driveTick[0] == 200) stopSteps[0] = core.stepCount;
                            startMotor(level, core);
                            core.receiveInput(keys, level.getGameTime());
                            earned.addAll(WalkerAdvancements.earned(core, keys));
                            // The peak stress the core puts on its shaft. FAST, FAST5 and
                            // RPM_LIMIT compare it with the expected load.
                            maxImpact[0] = Math.max(maxImpact[0], kinetic(level, core).calculateStressApplied());
                            maxGear[0] = Math.max(maxGear[0], core.gear);
                            motion[0] = Math.max(motion[0],
                                    Math.max(Math.abs(core.motionRoll), Math.max(Math.abs(core.motionPitch), Math.abs(core.motionYaw))));
                                    // Only on BUILT_SPIDER and only every 4th tick. Each pair of
                                    // walking legs is compared once, with b always after a.
                                    if (type == DemoWalkers.Type.BUILT_SPIDER && driveTick[0] % 4 == 0) {
                        // How close any two legs came, from the joint positions of each pair.
                        List<LegRuntime> walkLegs = core.walking();
                        List<List<Vec3>> poses = new ArrayList<>();
                        for (LegRuntime leg : walkLegs)
                            poses.add(LegCollision.joints(leg,
                                    sub.logicalPose(), core.getBlockPos(), leg.footWorld(level.getGameTime())));
                        for (int a = 0; a < poses.size(); a++)
                            for (int b = a + 1; b < poses.size(); b++) {
                                double d = LegCollision.distance(poses.get(a), poses.get(b));
                                // name the pair when it is the closest so far
                                if (d < legGap[0]) {
                                    LegRuntime la = walkLegs.get(a), lb = walkLegs.get(b);
                                    gapAt[0] = "tick " + driveTick[0] + ", legs " + la.order + "/" + la.side + " "
                                            + la.state + " and " + lb.order + "/" + lb.side + " " + lb.state;
                                }
                                legGap[0] = Math.min(legGap[0], d);
                            }
                    }
                                for (LegRuntime arm : core.legs) if (arm.arm) {
                                    armSwing[0] = Math.max(armSwing[0], arm.armSwing);
                                    armSwing[1] = Math.min(armSwing[1], arm.armSwing);
                                    // an arm without an elbow reads -1
                                    elbows[0] = Math.max(elbows[0],
                                            arm.elbow >= 0 ? Math.abs(arm.elbowBend) : -1.0);
                                }
                            Vec3 heading = sub.logicalPose()
                            .transformNormal(Vec3.atLowerCornerOf(core.getBlockState().getValue(SimpleFacingBlock.FACING).getNormal()));
                    // How far planted feet sit along the heading from their neutral spot (negative is behind).
                    for (LegRuntime leg : core.legs)
                        if (leg.state == LegRuntime.State.STANCE && leg.grounded) {
                            Vec3 home = sub.logicalPose().transformPosition(
                                    leg.neutralLocal(core.getBlockPos()));
                            // The anchor's offset from its neutral spot, projected on the
                            // horizontal heading: a foot 0.5 behind reads -0.5. trail[2] keeps the
                            // most negative value.
                            double lag = (leg.anchor.x - home.x) * heading.x + (leg.anchor.z - home.z) * heading.z;
                            trail[0] += lag;
                            trail[1] += 1.0;
                            trail[2] = Math.min(trail[2], lag);
                        }
                    if (core.urgency > 0.3) {          // tally the urgency spikes and their causes
                        urgencyTicks[0] += 1.0;
                        // causes has four slots, so an urgencyCause outside 0..3 throws here. The
                        // log reports slots 1..3.
                        causes[core.urgencyCause]++;
                    }
                    urgencyTicks[1] = Math.max(urgencyTicks[1], core.urgency);
                    // rise never goes below 0, because it starts at 0 and only takes maxima.
                    rise[0] = Math.max(rise[0], position(sub).y - start[0].y);    // peak height above start (jump)
                    // Once the hull is 1.5 up in a jump, record the mean height of the feet.
                    if (jumping && takeoffFeet[0] < 0 && rise[0] > 1.5) {
                        double sum = 0;
                        int count = 0;
                        for (LegRuntime leg : core.walking()) {
                            if (leg.actualFoot == null) continue;
                            sum += leg.actualFoot.y - groundY;
                            count++;
                        }
                        // If no foot position is known, the value is 0.
                        takeoffFeet[0] = (count == 0) ? 0 : sum / count;
                    }
                                    // Ride readings, only once it has settled.
                                    if (driveTick[0] > 20) {
                        // ride[2] counts the readings. The averages divide by it and fall back to
                        // 0 when it is 0.
                        ride[1] += heightAboveGround(level, sub); ride[2] += 1.0;
                                        ride[3] += noseDown(sub, Direction.SOUTH);
                                        ride[4] += core.heightError; ride[5] += core.stanceCount;
                                    }
                                    steps[1] = core.stepCount;
                            // Turning: the turn the body made this tick, summed; the wrap absorbs crossing the angle's seam.
                            double curYaw = yaw(sub);
                            double frame = wrap(curYaw - turnedAcc[1]);
                            // This starts at tick 3. Before that, spin[0] holds either its
                            // starting 0 or the first frame, which has no earlier frame to compare
                            // with.
                            if (driveTick[0] >  2) spin[1] = Math.max(spin[1], Math.abs(frame - spin[0]));
                            // The turning scenarios measure foot slip from the first drive tick.
                            if (driveTick[0] ==  1) spin[2] = core.skated;
                            spin[0]     = frame;
                            // This adds the same wrapped step as frame.
                            turnedAcc[0] += wrap(curYaw - turnedAcc[1]);
                            turnedAcc[1]  = curYaw;
                            maxLean[0]    = Math.max(maxLean[0], lean(sub));
                                    // Feet that reverse direction from one tick to the next.
                            for (LegRuntime leg : core.walking()) {
                                if (leg.actualFoot == null) continue;
                                // Each leg keeps its last two foot positions, and a reversal needs
                                // both.
                                Vec3[] seen = footTrack.computeIfAbsent(leg, unused -> new Vec3[2]);
                                if (seen[0] != null && seen[1] != null) {
                                    Vec3 before = seen[1].subtract(seen[0]);
                                    Vec3 after = leg.actualFoot.subtract(seen[1]);
                                    // Moves of 0.02 or less are ignored. A negative dot product
                                    // means the foot went back against its last move.
                                    boolean turnedBack = before.length() > 0.02 && after.length() > 0.02 && before.dot(after) < 0;
                                    if (turnedBack) jitter[0]++;
                                    if (turnedBack && leg.state != LegRuntime.State.SWING) jitter[2]++;
                                            // The detail line is logged only when the filter names
                                            // exactly this case.
                                            if (turnedBack && leg.state != LegRuntime.State.SWING
                                            && System.getProperty("let_it_walk.testFilter", "").equals(name)) {
                                        TorbeVia.LOGGER.info("[jitter] {} t={} leg {}/{} grounded={} was=({}, {}, {}) now=({}, {}, {}) foot-anchor=({}, {}, {}) hangLift={} need-swing-in={}",
                                                name, driveTick[0], leg.side, leg.order, leg.grounded,
                                                fmt(before.x), fmt(before.y), fmt(before.z),
                                                fmt(after.x), fmt(after.y), fmt(after.z),
                                                fmt(leg.actualFoot.x - leg.anchor.x), fmt(leg.actualFoot.y - leg.anchor.y), fmt(leg.actualFoot.z - leg.anchor.z),
                                                fmt(leg.hangLift), level.getGameTime() - leg.landedAt);
                                    }
                                    // Counts only leg-ticks that have two earlier positions; this
                                    // is the denominator of the rate.
                                    jitter[1]++;
                                }
                                seen[0] = seen[1];
                                seen[1] = leg.actualFoot;
                            }
                                    // Suspension: how far the hull's height falls short, while a foot supports it.
                                    if (core.stanceCount > 0 && !core.flying) {
                                        // Counted only while a foot supports the hull and it is
                                        // not flying.
                                        heightLag[0] += core.heightError;
                                        heightLag[1] += 1.0;
                                        heightLag[2] = Math.max(heightLag[2], core.heightError);
                                    }
                }).thenIdle(30)
                // (3) still alive: body up, some feet planted, and it did what the scenario asks.
                .thenExecute(() -> {
                    // Released before any check, since a failed check throws and ends the step.
                    forceChunks(level, pad, false);  // release this case's chunks
                    SubLevel sub = find(h, pad);
                    if (sub == null) h.fail(name + ": walker lost");
                    WalkerCoreBlockEntity core = core(level, sub);
                    Vec3  end     = position(sub);
                    double movedXZ  = end.subtract(start[0]).horizontalDistance();
                    double movedY   = end.y - start[0].y;         // negative going down, positive going up
                    double turned = Math.abs(turnedAcc[0]);
                    int    stepsTaken = steps[1] - steps[0];
                    double hullY    = end.y - groundY;          // the hull's COM above the floor
                    int    planted  = planted(core);
                    TorbeVia.LOGGER.info("[gametest] self-hits so far: {}", TerrainProbe.SELF_HITS);
                    int feetMoving = core.walking().size();
                    // The stride is distance times walking feet, minus the feet's drag, per step.
                    // For example, 10 blocks on 4 feet with 4 dragged over 12 steps gives (40 - 4)
                    // / 12 = 3.
                    TorbeVia.LOGGER.info("[gametest] {}: stride {} blocks per step, feet dragged {} of {} blocks they travelled",
                            name, fmt(stepsTaken > 0 ? (movedXZ * feetMoving - (core.skated - skatedAt[0])) / stepsTaken : 0),
                            fmt(core.skated - skatedAt[0]), fmt(movedXZ * feetMoving));
                    TorbeVia.LOGGER.info("[gametest] {}: {} steps, {} feet lost out of reach; planted feet {} blocks from their spot on average (most behind {})",
                            name, stepsTaken, core.lostFooting - lostAt[0],
                            fmt(trail[1] > 0 ? trail[0] / trail[1] : 0), fmt(trail[2]));
                    TorbeVia.LOGGER.info("[gametest] {}: swings last {} ticks and lift {} blocks on average",
                            name, fmt(stepsTaken > 0 ? (core.swingTicksTotal - swingAt[0]) / stepsTaken : 0),
                            fmt(stepsTaken > 0 ? (core.swingHeightTotal - swingAt[1]) / stepsTaken : 0));
                    TorbeVia.LOGGER.info("[gametest] {}: legs came within {} blocks of each other; body swayed up to {} deg",
                            name, legGap[0] == Double.MAX_VALUE ? "-" : fmt(legGap[0]),
                            fmt(Math.toDegrees(motion[0])));
                    // A walker with three or more legs must show at least 0.5 deg of roll, pitch
                    // or yaw motion.
                    if ((scenario == Scenario.WALK || scenario == Scenario.TURN_WALK)
                            && motion[0] < Math.toRadians(0.5)
                            && core.walking().size() >= 3)
                        h.fail(name + ": the body did not move with the gait ("
                                + fmt(Math.toDegrees(motion[0])) + " deg)");
                    TorbeVia.LOGGER.info("[gametest] {}: scrambled {} of {} ticks (urgency up to {}; shove {}, tipping {}, landing {})",
                            name, (int) urgencyTicks[0], driveTicks, fmt(urgencyTicks[1]), causes[1], causes[2], causes[3]);
                    BlockPos power = core.getBlockPos().relative(
                            core.getBlockState().getValue(SimpleFacingBlock.FACING));
                    BlockEntity powerBe = level.getBlockEntity(power);
                    TorbeVia.LOGGER.info("[gametest] {}: core speed {} theoretical {} overstressed {} powered {} input {} | feed {} {}",
                            name, kinetic(level, core).getSpeed(), kinetic(level, core).getTheoreticalSpeed(),
                            kinetic(level, core).isOverStressed(), core.isPowered(), core.input,
                            level.getBlockState(power).getBlock(),
                                powerBe instanceof KineticBlockEntity kbe ? kbe.getSpeed() : null);
                    TorbeVia.LOGGER.info("[gametest] {}: moved {} blocks, climbed {}, turned {} rad, {} steps, {}/{} feet planted, COM {} above floor",
                            name, fmt(movedXZ), fmt(movedY), fmt(turned), stepsTaken, planted, core.legs.size(), fmt(hullY));

                    // LEDGE carves the floor away under it, so the height, lean and planted checks skip it.
                    boolean overLedge = scenario == Scenario.LEDGE;
                    // The COM must stay at least 1 above the floor and the lean under 40 deg,
                    // except on LEDGE.
                    if (!overLedge && hullY < 1) h.fail(name + ": fell over (COM " + fmt(hullY) + " above floor)");
                    if (!overLedge && maxLean[0] > Math.toRadians(40))
                            h.fail(name + ": tipped " + fmt(Math.toDegrees(maxLean[0])) + " deg");
                    TorbeVia.LOGGER.info("[gametest] {}: leaned up to {} deg; hull below its height by {} on average, {} at most",
                            name, fmt(Math.toDegrees(maxLean[0])),
                            fmt(heightLag[0] / Math.max(1.0, heightLag[1])), fmt(heightLag[2]));
                    TorbeVia.LOGGER.info("[gametest] {}: {} steps back against the way it went straight", name, core.backSteps);
                    TorbeVia.LOGGER.info("[gametest] {}: feet turned back {} times in {} leg-ticks ({} a leg-second), {} of them not stepping",
                            name, jitter[0], jitter[1], fmt(20.0 * jitter[0] / Math.max(1, jitter[1])), jitter[2]);
                    // Outside the climbing scenarios the hull must not rise well above its start height.
                    if (scenario != Scenario.STEP && scenario != Scenario.ROUGH && scenario != Scenario.SLOPE
                                    && scenario != Scenario.STEEP && scenario != Scenario.TERRACES2
                                    && scenario != Scenario.TERRACES3 && scenario != Scenario.CLIFFSIDE
                                    && scenario != Scenario.STEEP_HIGH
                                    && hullY > startHeight[0] + 1.5)
                                h.fail(name + ": hull climbed from " + fmt(startHeight[0]) + " to " + fmt(hullY) + " above floor");
                    // Outside the descending and parking scenarios the hull must not sag far below its start height.
                    if (!overLedge && scenario != Scenario.PIT
                            && scenario != Scenario.CLIFF && scenario != Scenario.DOWNHILL
                            && scenario != Scenario.PARK           // parked: the hull sinks, that is the pose
                            && scenario != Scenario.DOWN_STEEP && scenario != Scenario.RUN_DOWN_STEEP
                            && scenario != Scenario.DOWN_CLIFFSIDE
                            && scenario != Scenario.DOWN_BUMPY && scenario != Scenario.DOWN_RUGGED && scenario != Scenario.GALLOP_DOWN_RUGGED
                            && scenario != Scenario.GALLOP_DOWN_BUMPY
                            && hullY < startHeight[0] * 0.65)
                                h.fail(name + ": hull sagged from " + fmt(startHeight[0]) + " to " + fmt(hullY) + " above floor");
                    // The same rule as after settling.
                    if (!overLedge && planted < Math.max(1, core.walking().size() / 2))
                            h.fail(name + ": only " + planted + " feet planted at the end");
                    // DETACH and EXTEND change the limb count on purpose.
                    if (scenario != Scenario.DETACH && scenario != Scenario.EXTEND && core.legs.size() < legCount[0])
                            h.fail(name + ": lost legs on its own: " + core.legs.size() + " of " + legCount[0] + " left");
                    // Scenarios that are meant to step at all must take at least two steps per leg.
                    if (!jumping && scenario != Scenario.PIT && scenario != Scenario.HOLE && scenario != Scenario.LEDGE
                            && scenario != Scenario.MOUNT && scenario != Scenario.IDLE && scenario != Scenario.IDLE_ROUGH
                            && scenario != Scenario.STOP && scenario != Scenario.UNPOWERED && scenario != Scenario.PARK
                            && scenario != Scenario.RAGDOLL && stepsTaken < core.walking().size() * 2)
                            h.fail(name + ": legs barely stepped (" + stepsTaken + " steps)");

                    switch (scenario) {
                        case WALK, REJOIN -> {
                            // BUILT_GIANT must read as 2 legs and 2 arms.
                            if (type == DemoWalkers.Type.BUILT_GIANT && (core.walking().size() != 2 || core.legs.size() != 4))
                                h.fail(name + ": read as " + core.walking().size() + " legs of " + core.legs.size()
                                        + " limbs, not 2 legs and 2 arms");
                            if (type == DemoWalkers.Type.BUILT_GIANT) {
                                TorbeVia.LOGGER.info("[gametest] {}: arms swung {} .. {} deg",
                                        name, fmt(Math.toDegrees(armSwing[1])), fmt(Math.toDegrees(armSwing[0])));
                                if (armSwing[0] < Math.toRadians(8) || armSwing[1] > -Math.toRadians(8))
                                    h.fail(name + ": arms barely swung (" + fmt(Math.toDegrees(armSwing[1]))
                                            + " .. " + fmt(Math.toDegrees(armSwing[0])) + " deg)");
                                TorbeVia.LOGGER.info("[gametest] {}: elbows bent up to {} deg",
                                        name, fmt(Math.toDegrees(elbows[0])));
                                if (elbows[0] < Math.toRadians(8))
                                    h.fail(name + ": the elbows did not bend (" + fmt(Math.toDegrees(elbows[0])) + " deg)");
                            }
                            if (movedXZ < 4) h.fail(name + ": walked only " + fmt(movedXZ) + " blocks");
                            if (!earned.contains("first_step")) h.fail(name + ": the pilot would not get First Step");
                        }
                        case TURN -> { if (turned < 1.2)  h.fail(name + ": turned only "               + fmt(turned) + " rad"); }
                        case STEP -> { if (movedY < 0.6)  h.fail(name + ": did not climb the step (rose "     + fmt(movedY) + ")"); }
                        case FAST, FAST5, RPM_LIMIT -> {
                            // The shaft load must match the gear's share of the walker's weight.
                            int gear = scenario == Scenario.FAST ? 3 : scenario == Scenario.FAST5 ? 4 : 1;
                            // gear is zero-based and shown plus one: FAST is gear 4, FAST5 gear 5,
                            // RPM_LIMIT gear 2. The expected load is 4 × weight × (1 +
                            // GEAR_SPEED[gear]). The peak must match it within 0.1, and the
                            // highest gear used must be exactly this one.
                            double weight = WalkerEnergy.weight(core.totalMass);
                            double expected = 4.0 * weight * (1.0 + WalkerBrain.GEAR_SPEED[gear]);
                            TorbeVia.LOGGER.info("[gametest] {}: moved {} blocks in gear {}, mass {} (weight {}), shaft load up to {} su/rpm (expected {})",
                                    name, fmt(movedXZ), maxGear[0] + 1, fmt(core.totalMass), fmt(weight),
                                    fmt(maxImpact[0]), fmt(expected));
                            if (Math.abs(maxImpact[0] - expected) > 0.1)
                                h.fail(name + ": gear " + (gear + 1) + " loads the shaft with " + fmt(maxImpact[0])
                                        + " su/rpm, not " + fmt(expected));
                            if (maxGear[0] != gear)
                                h.fail(name + ": drove in gear " + (maxGear[0] + 1) + ", not " + (gear + 1));
                            // At 16 rpm, RPM_LIMIT must stay under 35 blocks; the others need at
                            // least 9.
                            if (scenario != Scenario.RPM_LIMIT && movedXZ < 9)
                                h.fail(name + ": top gear covered only " + fmt(movedXZ) + " blocks");
                            if (scenario == Scenario.RPM_LIMIT && movedXZ > 35)
                                h.fail(name + ": at 16 rpm it still covered " + fmt(movedXZ) + " blocks");
                        }
                        case DESCEND -> { if (movedY > -0.6) h.fail(name + ": did not step down the ledge (moved " + fmt(movedY) + " vertically)"); }
                        case ROUGH -> { if (movedXZ < 4) h.fail(name + ": crossed only " + fmt(movedXZ) + " blocks of rough ground"); }
                        case SLOPE -> {
                            if (movedY < 2) h.fail(name + ": climbed only " + fmt(movedY) + " up the hillside");
                            if (core.walking().size() >= 3 && maxLean[0] < Math.toRadians(6))
                                h.fail(name + ": hull stayed level on the hillside (" + fmt(Math.toDegrees(maxLean[0]))
                                        + " deg)");
                        }
                        case DETACH -> {
                            if (core.legs.size() != legCount[0] - 1)
                                h.fail(name + ": " + core.legs.size() + " legs after cutting one of " + legCount[0]);
                            for (LegRuntime leg : core.legs)
                                for (UUID id : leg.built.segments)
                                    if (cutBodies.contains(id)) h.fail(name + ": the cut-off leg is still driven");
                        }
                        case EXTEND -> {
                            if (core.legs.size() != legCount[0] + 1)
                                h.fail(name + ": " + core.legs.size() + " legs after adding one to " + legCount[0]);
                            if (movedXZ < 2) h.fail(name + ": walked only " + fmt(movedXZ) + " blocks after growing a leg");
                        }
                        case DROP -> {
                            // Measured from the fastest single drop seen while it landed.
                            TorbeVia.LOGGER.info("[gametest] {}: fastest fall {} blocks/tick", name, fmt(fall[0]));
                            // Below 0.3 blocks per tick counts as floating down.
                            if (fall[0] < 0.3)
                                h.fail(name + ": fell at only " + fmt(fall[0]) + " blocks/tick (floating down)");
                        }
                        case JUMP, JUMP_CHARGED, JUMP_FORWARD -> {
                            TorbeVia.LOGGER.info("[gametest] {}: jumped {} blocks, moved {}, feet down to {} below the floor",
                                    name, fmt(rise[0]), fmt(movedXZ), fmt(-lowestFoot[0]));
                            // JUMP holds its keys only 3 ticks, so it needs 0.8. The longer holds
                            // need 4, and a jet walker needs 15.
                            if (rise[0] < (scenario == Scenario.JUMP ? 0.8 : 4))
                                h.fail(name + ": jumped only " + fmt(rise[0]) + " blocks");
                            if (type == DemoWalkers.Type.BUILT_JET_SPIDER && rise[0] < 15)
                                h.fail(name + ": a jet jump rose only " + fmt(rise[0]) + " blocks");
                            if (lowestFoot[0] < -0.3)
                                h.fail(name + ": a foot sank " + fmt(-lowestFoot[0]) + " into the floor");
                            if (scenario == Scenario.JUMP_FORWARD && movedXZ < 4)
                                h.fail(name + ": jumped only " + fmt(movedXZ) + " forwards");
                            if (scenario != Scenario.JUMP_FORWARD && movedXZ > 2)
                                h.fail(name + ": a straight jump drifted " + fmt(movedXZ));
                            // The feet must not rise with the hull at takeoff.
                            TorbeVia.LOGGER.info("[gametest] {}: feet {} blocks up as the hull got 1.5 up", name, fmt(takeoffFeet[0]));
                                            // JUMP is left out of the takeoff check.
                                            if (scenario != Scenario.JUMP && takeoffFeet[0] > 1.0)
                                                h.fail(name + ": the feet snapped up with the hull (" + fmt(takeoffFeet[0]) + " blocks up)");
                        }
                        case GALLOP     -> { if (movedXZ < 20) h.fail(name + ": galloped only "   + fmt(movedXZ) + " blocks"); }
                        case PIT -> { if (movedY > -1.5) h.fail(name + ": still held up over the pit (moved " + fmt(movedY) + " vertically)"); }
                        case SWIVEL -> {
                            double turned0 = Math.toDegrees(core.legs.get(0).built.restOffsets[0]);
                            // The offset is stored in radians and compared in degrees, with 0.5
                            // deg of slack.
                            if (Math.abs(turned0 - 30) > 0.5)
                                h.fail(name + ": first swivel rests at " + fmt(turned0) + " deg, not 30");
                            // The hinges below the turned swivel must stay square to the leg's reach.
                            BuiltLeg b0 = core.legs.get(0).built;
                            double[][] axesNow = new double[b0.restOffsets.length][];
                            // forward gets a copy, so the leg's own offsets stay as they are
                            // whatever it does with its argument. axesNow receives one axis per
                            // joint.
                            b0.chain.forward(b0.restOffsets.clone(), axesNow);
                            // reach is the horizontal direction from the first pivot to the
                            // standing foot.
                            Vec3 reach = new Vec3(b0.standFoot[0] - b0.restPivots[0][0], 0,
                                    b0.standFoot[2] - b0.restPivots[0][2]).normalize();
                            for (int joint = 1; joint < axesNow.length; joint++) {
                                // An |axis · reach| above 0.1 means the hinge axis is about 5.7
                                // deg or more off square to the reach.
                                double skew = Math.abs(reach.dot(new Vec3(axesNow[joint][0], axesNow[joint][1], axesNow[joint][2])));
                                if (skew > 0.1)
                                    h.fail(name + ": hinge " + joint + " below the turned swivel is twisted (axis . reach = "
                                            + fmt(skew) + ")");
                            }
                        }
                        case CLIFF, DOWNHILL -> {
                            TorbeVia.LOGGER.info("[gametest] {}: legs found nowhere to step for {} leg-ticks", name, core.blockedTotal);
                            // CLIFF must drop at least 2, and DOWNHILL at least 3.
                            if (movedY > (scenario == Scenario.CLIFF ? -2.0 : -3.0))
                                h.fail(name + ": got down only " + fmt(-movedY) + " blocks");
                        }
                        // Up to one step per limb is allowed while standing still.
                        case IDLE, IDLE_ROUGH -> {
                            // Standing still must not produce a run of steps, even on rough ground.
                            if (stepsTaken > core.legs.size()) h.fail(name + ": took " + stepsTaken + " steps standing still");
                        }
                        case STOP -> {
                            int stepOvershoot = core.stepCount - stopSteps[0];
                            TorbeVia.LOGGER.info("[gametest] {}: {} steps after stopping", name, stepOvershoot);
                            if (stepOvershoot > 0)
                                h.fail(name + ": kept stepping after it stopped (" + stepOvershoot + " steps)");
                        }
                                    case UNPOWERED -> {
                            if (movedXZ > 1) h.fail(name + ": walked " + fmt(movedXZ) + " blocks without rotation at the core");
                        }
                                        case PARK -> {
                                            // Parked, the hull sinks and the feet spread.
                                            double spreadNow = footSpread(core, end);
                                            TorbeVia.LOGGER.info("[gametest] {}: hull {} -> {} above floor, feet spread {} -> {}",
                                                    name, fmt(startHeight[0]), fmt(hullY), fmt(spread[0]), fmt(spreadNow));
                                            // The hull must sink at least 0.5, and the feet must
                                            // spread at least 0.3.
                                            if (hullY > startHeight[0] - 0.5) h.fail(name + ": hull only sank from " + fmt(startHeight[0]) + " to " + fmt(hullY));
                                            if (spreadNow < spread[0] + 0.3)
                                                h.fail(name + ": feet did not spread (" + fmt(spread[0]) + " -> " + fmt(spreadNow) + ")");
                                        }
                        case RAGDOLL -> {
                            if (!ragdollHeld[0])
                                h.fail(name + ": the legs came off when the core was broken");
                            if (core.legs.size() != legCount[0])
                                h.fail(name + ": " + core.legs.size() + " legs after the core went back on, not " + legCount[0]);
                        }
                        case MOUNT -> {
                            // The hip hinge stays mounted as it was, not on the block placed beside it.
                            BlockEntity hbe = level.getBlockEntity(hipHinge[0]);
                            Direction mount = (hbe instanceof LegJointBlockEntity j) ? j.mount() : null;
                            if (mount != Direction.UP)
                                h.fail(name + ": hip hinge moved over to the new block (mounted " + mount + ")");
                            if (core.legs.size() != legCount[0])
                                h.fail(name + ": " + core.legs.size() + " legs after adding a block, not " + legCount[0]);
                        }
                        case GALLOP_TOP -> { if (movedXZ < 46) h.fail(name + ": galloped only "   + fmt(movedXZ) + " blocks in top gear"); }
                        case TO_ARM -> {
                            if (core.walking().size() != 5 || core.legs.size() != 6)
                                h.fail(name + ": " + core.walking().size() + " legs of " + core.legs.size() + " limbs after switching one to an arm, not 5 of 6");
                            if (movedXZ < 4) h.fail(name + ": walked only " + fmt(movedXZ) + " blocks on five legs");
                        }
                                        case POSE -> {
                                            LegRuntime leg = core.walking().get(0);
                                            if (leg.built.standFoot == leg.built.restFoot)
                                                h.fail(name + ": the posed knees did not move the feet");
                                            if (movedXZ < 4) h.fail(name + ": walked only " + fmt(movedXZ) + " blocks with posed knees");
                                        }
                        case STEEP, TERRACES2, TERRACES3, CLIFFSIDE -> {
                            if (movedY < 4) h.fail(name + ": climbed only " + fmt(movedY) + " up the steep hillside");
                        }
                        case STEEP_HIGH -> {
                            TorbeVia.LOGGER.info("[gametest] {}: belly cleared the ground by at least {} blocks", name,
                                    fmt(belly[0]));
                            if (movedY < 4) h.fail(name + ": climbed only " + fmt(movedY) + " with its suspension up");
                            if (belly[0] < 0.1)
                                h.fail(name + ": scraped its belly on the hill (clearance " + fmt(belly[0]) + ")");
                        }
                        case DOWN_STEEP, RUN_DOWN_STEEP, DOWN_CLIFFSIDE, DOWN_BUMPY, DOWN_RUGGED,
                                GALLOP_DOWN_RUGGED, GALLOP_DOWN_BUMPY -> {
                                // The average ride height after tick 20, minus the flat height
                                // taken after settling.
                                double extra = ride[2] > 0 ? ride[1] / ride[2] - ride[0] : 0;   // how much higher it rides than on the flat
                                double pitchDeg = ride[2] > 0 ? Math.toDegrees(ride[3] / ride[2]) : 0;
                                TorbeVia.LOGGER.info("[gametest] {}: hull rode {} blocks higher than on the flat, pitched {} deg nose down on average (height error {}, {} feet planted on average)",
                                        name, fmt(extra), fmt(pitchDeg), fmt(ride[2] > 0 ? ride[4] / ride[2] : 0),
                                        fmt(ride[2] > 0 ? ride[5] / ride[2] : 0));
                                boolean gallopDown = scenario == Scenario.GALLOP_DOWN_RUGGED
                                        || scenario == Scenario.GALLOP_DOWN_BUMPY;
                                // Galloping downhill may ride 2.5 blocks above the flat height;
                                // walking may ride 2.0.
                                if (extra > (gallopDown ? 2.5 : 2.0))
                                        h.fail(name + ": hull rode " + fmt(extra) + " blocks above its height on the flat");
                                TorbeVia.LOGGER.info("[gametest] {}: legs found nowhere to step for {} leg-ticks, let go {} times, stepped into the air {} times",
                                        name, core.blockedTotal, core.letGo, core.airSteps);
                                // DOWN_RUGGED must get down 4 blocks, the others 8.
                                double minDy = (scenario == Scenario.DOWN_RUGGED) ? -4.0 : -8.0;
                                if (movedY > minDy) h.fail(name + ": got down only " + fmt(-movedY) + " blocks");
                                if (core.blockedTotal > 150)
                                    h.fail(name + ": legs kept finding nowhere to step (" + core.blockedTotal + " leg-ticks)");
                        }
                        case HOLE -> {
                            // One leg over an open hole: the body must lean towards that leg.
                            Vec3 hipG = sub.logicalPose().transformPosition(holeLeg[0].hipLocal(core.getBlockPos()));
                            // The direction along the ground from the hull's centre to that leg's
                            // hip.
                            Vec3 dir = new Vec3(hipG.x - end.x, 0, hipG.z - end.z).normalize();  // toward that leg
                            Vector3d up = sub.logicalPose().orientation().transform(new Vector3d(0, 1, 0));
                            // asin of the up vector's component along that direction is the lean
                            // toward the leg. The clamp keeps rounding from pushing asin out of
                            // its range. An up vector tilted 0.07 toward the leg reads about 4
                            // deg.
                            double towardLeg = Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, up.x * dir.x + up.z * dir.z))));
                            TorbeVia.LOGGER.info("[gametest] {}: leaned {} deg towards the leg over the hole (grounded {})",
                                    name, fmt(towardLeg), holeLeg[0].grounded);
                            if (towardLeg < 4)
                                h.fail(name + ": leaned only " + fmt(towardLeg) + " deg towards the leg with nothing under it");
                        }
                                        case TURN_STOP, TURN_FAST, TURN_WALK -> {
                            // spin[1] is in rad per tick per tick. With 20 ticks a second,
                            // multiplying by 400 gives per second squared, so 0.01 rad/tick² is
                            // about 229 deg/s², over the 200 limit.
                            double yawDegPerTick2 = Math.toDegrees(spin[1]) * 400;    // per tick^2 to per second^2
                            double skated = core.skated - spin[2];                  // blocks the feet slid while it turned
                            TorbeVia.LOGGER.info("[gametest] {}: turned {} rad, sharpest turn-rate change {} deg/s^2, feet slipped {} blocks",
                                    name, fmt(turned), fmt(yawDegPerTick2), fmt(skated));
                            if (turned < 0.8) h.fail(name + ": turned only " + fmt(turned) + " rad");
                                            if (yawDegPerTick2 > 200)
                                                h.fail(name + ": the turn rate jumped by " + fmt(yawDegPerTick2) + " deg/s^2");
                                            if (skated > 8)
                                                h.fail(name + ": feet slid " + fmt(skated) + " blocks while turning");
                        }
                        case LEDGE -> {
                            Vector3d up = sub.logicalPose().orientation().transform(new Vector3d(0, 1, 0));
                            // The tilt is the angle between the hull's up and world up.
                            double tilt = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, up.y))));
                            TorbeVia.LOGGER.info("[gametest] {}: tilted {} deg (most {}), moved {} vertically",
                                    name, fmt(tilt), fmt(Math.toDegrees(maxLean[0])), fmt(movedY));
                            // Passes if all walking legs but one (and at least 2) are planted, or
                            // if the hull dropped 2 or more.
                            if (planted < Math.max(2, core.walking().size() - 1) && movedY > -2)
                                h.fail(name + ": hovered on one side's legs (" + planted + " feet down, tilt " + fmt(tilt)
                                        + ", height change " + fmt(movedY) + ")");
                        }
                        default -> { }
                    }
                }).thenSucceed();
    }

}
