package dev.torbevia.gametest;

import dev.torbevia.TorbeVia;
import dev.torbevia.content.LegJointBlockEntity;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.demo.DemoWalkers;
import dev.torbevia.demo.StandaloneWalkers;
import dev.torbevia.walker.LegRuntime;
import dev.torbevia.walker.WalkerAssembler;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("let_it_walk")
@PrefixGameTestTemplate(false)
public final class WalkerGameTests {

    /**
     * A walker is saved to a schematic and the copy is placed through Create's
     * {@code SchematicPlacePacket} by a creative fake player, with the stack marked deployed at
     * the second pad. The copy must come out a walker: every leg body its OWN, present, and
     * standing around its hull rather than lying on the floor.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "schematicPasteAllay")
    public static void allayWalkerPastedFromASchematicKeepsItsLegs(GameTestHelper h) {
        String id = "allay_spider/schematic_paste";
        // An empty filter runs every test. Otherwise a test whose id does not contain the filter
        // passes at once without building anything.
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !id.contains(filter)) {
            h.succeed();
            return;
        }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, 207);
        BlockPos pad2 = flatPad(level, 208);
        BlockPos at = StandaloneWalkers.placeSpider(level, pad.above(), Direction.SOUTH, false, false, StandaloneWalkers.Core.CONNECTOR_WITH_ALLAY);
        String prepared = WalkerAssembler.assemble(level, at).getString();

        // A one-element array, because the lambdas cannot assign a local and the checking lambda
        // must see what the paste lambda stored.
        String[] err = new String[1];
        // The paste waits 100 ticks after assembly, and the check at tick 260 gives it 160 more
        // ticks to settle. A failure inside this runnable is only stored in err and reported at
        // tick 260.
        h.runAfterDelay(100, () -> {
            try {
                java.nio.file.Path dir = java.nio.file.Paths.get("schematics", "uploaded", "lw_test");
                java.nio.file.Files.createDirectories(dir);
                // The saved box runs from 16 blocks west and north of the pad, one block up, to 16
                // east and south, 20 up: 33 x 20 x 33 blocks around the walker.
                var exported = com.simibubi.create.content.schematics.SchematicExport.saveSchematic(dir, "walker_copy_allay",
                        true, level, pad.offset(-16, 1, -16), pad.offset(16, 20, 16));
                if (exported == null) {
                    err[0] = "the schematic was not saved";
                    return;
                }
                // Only the file name is passed, with the owner "lw_test", which is also the name
                // of the folder under schematics/uploaded that the file was saved in.
                var schematic = com.simibubi.create.content.schematics.SchematicItem.create(level, exported.file().getFileName().toString(), "lw_test");
                schematic.set(com.simibubi.create.AllDataComponents.SCHEMATIC_DEPLOYED, true);
                // The anchor uses the same offset from pad2 as the saved box used from pad, so the
                // copy stands relative to pad2 as the original stands relative to pad.
                schematic.set(com.simibubi.create.AllDataComponents.SCHEMATIC_ANCHOR, pad2.offset(-16, 1, -16));
                schematic.set(com.simibubi.create.AllDataComponents.SCHEMATIC_ROTATION, net.minecraft.world.level.block.Rotation.NONE);
                schematic.set(com.simibubi.create.AllDataComponents.SCHEMATIC_MIRROR, net.minecraft.world.level.block.Mirror.NONE);
                net.minecraft.server.level.ServerPlayer player = net.neoforged.neoforge.common.util.FakePlayerFactory.get(level,
                        new com.mojang.authlib.GameProfile(java.util.UUID.nameUUIDFromBytes("lw_test".getBytes()), "lw_test"));
                player.gameMode.changeGameModeForPlayer(net.minecraft.world.level.GameType.CREATIVE);
                new com.simibubi.create.content.schematics.packet.SchematicPlacePacket(schematic).handle(player);
            } catch (Exception e) {
                err[0] = String.valueOf(e);
            }
        });

        h.runAfterDelay(260, () -> {
            SubLevel s1 = find(h, pad);
            SubLevel s2 = find(h, pad2);
            WalkerCoreBlockEntity c1 = s1 == null ? null : core(level, s1);
            WalkerCoreBlockEntity c2 = s2 == null ? null : core(level, s2);
            // Keeps whichever of the found core and the core hubOf returns holds more legs; a tie
            // keeps the found core. The checks below read legs only from that core.
            WalkerCoreBlockEntity w1h = c1 == null ? null : (c1.legs.size() >= hubOf(c1).legs.size() ? c1 : hubOf(c1));
            WalkerCoreBlockEntity w2h = c2 == null ? null : (c2.legs.size() >= hubOf(c2).legs.size() ? c2 : hubOf(c2));
            // Runs before any fail or succeed, so both pads get this call on every outcome.
            forceChunks(level, pad, false);
            forceChunks(level, pad2, false);
            if (err[0] != null) {
                h.fail(id + ": " + err[0] + " (" + prepared + ")");
                return;
            }
            if (w1h == null || w2h == null) {
                h.fail(id + ": original " + (w1h != null) + ", copy " + (w2h != null) + " (" + prepared + ")");
                return;
            }
            // The copy's leg bodies must be the copy's own, must exist, and must stay near its hull
            // and above the floor.
            Set<UUID> ids1 = new HashSet<>();
            // These are the original's segment ids; any copy segment whose id is in this set is a
            // body shared with the original.
            for (LegRuntime leg : w1h.legs) ids1.addAll(leg.built.segments);
            var container = dev.ryanhcode.sable.api.sublevel.SubLevelContainer.getContainer(level);
            var hull2 = s2.logicalPose().position() == null ? null
                    : new net.minecraft.world.phys.Vec3(s2.logicalPose().position().x(),
                    s2.logicalPose().position().y(), s2.logicalPose().position().z());
            int shareSeg = 0, missSeg = 0, fallSeg = 0, seg2 = 0;
            // lowest starts at Double.MAX_VALUE, so the first segment always sets it; with no
            // segments the log shows that value.
            double farthest = 0, lowest = Double.MAX_VALUE;
            for (LegRuntime leg : w2h.legs) {
                for (UUID segId : leg.built.segments) {
                    seg2++;
                    if (ids1.contains(segId)) shareSeg++;
                    SubLevel piece = container == null ? null : container.getSubLevel(segId);
                    if (piece == null) {
                        missSeg++;
                        continue;
                    }
                    net.minecraft.world.phys.Vec3 p = new net.minecraft.world.phys.Vec3(piece.logicalPose().position().x(),
                            piece.logicalPose().position().y(), piece.logicalPose().position().z());
                    farthest = Math.max(farthest, p.distanceTo(hull2));
                    lowest = Math.min(lowest, p.y);
                    // A segment counts as fallen when it is more than 12 blocks from the copy's
                    // hull position or more than 2 blocks below pad2.
                    if (p.distanceTo(hull2) > 12 || p.y < pad2.getY() - 2) fallSeg++;
                }
            }
            TorbeVia.LOGGER.info("[gametest] {}: original {} legs, copy {} legs; copy segments {}: {} the original's,"
                            + " {} missing, {} fallen off (farthest {} from its hull, lowest y {}, floor {}); hull y {} ({})",
                    id, w1h.legs.size(), w2h.legs.size(), seg2, shareSeg, missSeg, fallSeg, fmt(farthest),
                    fmt(lowest), pad2.getY(), fmt(hull2.y), prepared);
            // The leg count is checked first, and a copy with no legs fails even when the original
            // has none either. Only the first failing check is reported.
            if (w2h.legs.size() != w1h.legs.size() || w2h.legs.isEmpty()) {
                h.fail(id + ": the copy has " + w2h.legs.size() + " legs of the original's " + w1h.legs.size());
            } else if (shareSeg > 0) {
                h.fail(id + ": " + shareSeg + " of the copy's leg bodies are the original's");
            } else if (missSeg > 0) {
                h.fail(id + ": " + missSeg + " of the copy's leg bodies are not there");
            } else if (fallSeg > 0) {
                h.fail(id + ": " + fallSeg + " of the copy's leg bodies fell off it");
            } else {
                h.succeed();
            }
        });
    }

    /** Visits every compound tag in a tag tree, each before the tags under it. */
    private static void walk(net.minecraft.nbt.Tag tag, java.util.function.Consumer<net.minecraft.nbt.CompoundTag> consumer) {
        if (tag instanceof net.minecraft.nbt.CompoundTag c) {
            consumer.accept(c);
            for (String k : c.getAllKeys()) walk(c.get(k), consumer);
        } else if (tag instanceof net.minecraft.nbt.ListTag l) {
            for (net.minecraft.nbt.Tag t : l) walk(t, consumer);
        }
    }

    /**
     * A spider walks and turns, then every joint block is checked: does it drive the leg's own
     * child body, does it share the leg's axis, and does its body turn only about that axis.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "jointLooksSpider")
    public static void spiderJointsDrawnAsTheyBend(GameTestHelper h) {
        jointLooks(h, 139, DemoWalkers.Type.BUILT_SPIDER);
    }

    /** The same joint checks for the giant on swivels. */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "jointLooksGiant")
    public static void giantJointsDrawnAsTheyBend(GameTestHelper h) {
        jointLooks(h, 140, DemoWalkers.Type.BUILT_GIANT_SWIVEL);
    }

    /**
     * Knees must bend forward: every hinge of the giant's legs (arms and swivels aside) must
     * turn at rest about an axis with no part along z.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 200, batch = "swivelKnees")
    public static void giantOnSwivelsBendsItsKneesForward(GameTestHelper h) {
        String id = "built_giant_swivel/knees";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !id.contains(filter)) {
            h.succeed();
            return;
        }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, 175);
        String prepared = DemoWalkers.build(level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_GIANT_SWIVEL, pad.getY() + 1).getString();
        h.startSequence().thenIdle(60).thenExecute(() -> {
            forceChunks(level, pad, false);
            SubLevel walkerSub = find(h, pad);
            WalkerCoreBlockEntity core = walkerSub == null ? null : core(level, walkerSub);
            if (core == null || core.legs.isEmpty()) {
                h.fail(id + ": no walker (" + prepared + ")");
                return;
            }
            List<String> bad = new ArrayList<>();
            for (int li = 0; li < core.legs.size(); li++) {
                var leg = core.legs.get(li);
                if (leg.arm) continue;
                // restAxes[k] pairs with joints.get(k). Swivel joints and arm legs are skipped, so
                // only knee hinges are judged.
                for (int k = 0; k < leg.built.restAxes.length; k++) {
                    var joint = leg.built.joints.get(k);
                    if (joint.swivel) continue;
                    double[] a = leg.built.restAxes[k];
                    // A hinge that turns in roll (about the forward axis) bends knees sideways.
                    if (Math.abs(a[2]) > 0.1)
                        bad.add("leg " + li + " hinge " + k + " turns about (" + fmt(a[0]) + ", " + fmt(a[1]) + ", " + fmt(a[2]) + ")");
                }
            }
            TorbeVia.LOGGER.info("[gametest] {}: {}", id, bad.isEmpty() ? "every knee bends forward" : bad);
            if (!bad.isEmpty())
                h.fail(id + ": knees bending sideways: " + bad);
            else
                h.succeed();
        });
    }

    /** The same joint checks for the AT-AT. */
    @GameTest(template = "walker_arena", timeoutTicks = 400, batch = "jointLooksAtat")
    public static void atatJointsDrawnAsTheyBend(GameTestHelper h) {
        jointLooks(h, 141, DemoWalkers.Type.BUILT_ATAT);
    }

    /** Builds a walker of the given type, drives it, then checks every joint block against its leg's joint. */
    private static void jointLooks(GameTestHelper h, int pad, DemoWalkers.Type type) {
        String id = type.id() + "/joint_looks";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !id.contains(filter)) {
            h.succeed();
            return;
        }
        ServerLevel level = h.getLevel();
        BlockPos padPos = flatPad(level, pad);
        String prepared = DemoWalkers.build(level, padPos.above(), Direction.SOUTH, type, padPos.getY() + 1).getString();
        SubLevel[] sub = new SubLevel[1];
        int[] tick = new int[1];
        h.startSequence()
                .thenIdle(80)
                .thenExecuteFor(160, () -> {
                    // The sub-level found on the first successful lookup is reused for every later
                    // tick and for the final check.
                    SubLevel s = sub[0] != null ? sub[0] : find(h, padPos);
                    WalkerCoreBlockEntity core = s == null ? null : core(level, s);
                    // Until the walker is found, the tick counter does not advance, so the input
                    // schedule starts on the first tick with a core.
                    if (core == null || core.legs.isEmpty()) return;
                    sub[0] = s;
                    int t = tick[0]++;
                    startMotor(level, core);
                    // Bit 1, with bit 4 in bursts, for the first 100 ticks; bit 0x100 throughout.
                    int input = t < 100 ? (1 | (t % 50 < 15 ? 4 : 0)) : 0;
                    // Worked: bit 4 is sent on t 0–14 and 50–64. From t 100 to 159 only 0x100 is
                    // sent.
                    core.receiveInput(input | 0x100, level.getGameTime());
                })
                .thenExecute(() -> {
                    forceChunks(level, padPos, false);
                    WalkerCoreBlockEntity core = sub[0] == null ? null : core(level, sub[0]);
                    if (core == null) {
                        h.fail(id + ": no walker (" + prepared + ")");
                        return;
                    }
                    var container = dev.ryanhcode.sable.api.sublevel.SubLevelContainer.getContainer(level);
                    List<String> bad = new ArrayList<>();
                    int checked = 0;
                    for (int li = 0; li < core.legs.size(); li++) {
                        var built = core.legs.get(li).built;
                        for (int k = 0; k < built.joints.size(); k++) {
                            var j = built.joints.get(k);
                            checked++;
                            BlockPos jp = BlockPos.containing(j.parentPlot);
                            String where = "leg " + li + " joint " + k + " at " + jp.toShortString();
                            var be = level.getBlockEntity(jp);
                            if (!(be instanceof LegJointBlockEntity joint)) {
                                bad.add(where + ": no joint block there");
                                continue;
                            }
                            if (!j.child.equals(joint.child()))
                                bad.add(where + ": the block drives " + joint.child() + ", the leg " + j.child);
                            // The block's axis must match the leg's joint axis.
                            var bAxis = joint.axis();
                            // The axes are compared by the sum of their component differences, so
                            // an axis pointing the opposite way also counts as a mismatch.
                            if (bAxis == null || Math.abs(bAxis.x - j.axis.x) + Math.abs(bAxis.y - j.axis.y) + Math.abs(bAxis.z - j.axis.z) > 1e-3)
                                bad.add(where + ": the block's axis " + bAxis + ", the leg's " + j.axis);
                            // The child's turn relative to its parent must leave the joint's axis where it is.
                            var parent = container.getSubLevel(j.parent);
                            var child = container.getSubLevel(j.child);
                            // A missing parent or child body skips the rotation check without
                            // adding a failure.
                            if (parent == null || child == null) continue;
                            // parent⁻¹ · child is the child's orientation in the parent's frame. A
                            // turn purely about the joint axis leaves that axis fixed.
                            org.joml.Quaterniond q = new org.joml.Quaterniond(parent.logicalPose().orientation())
                                    .conjugate().mul(child.logicalPose().orientation());
                            org.joml.Vector3d axis = new org.joml.Vector3d(j.axis.x, j.axis.y, j.axis.z).normalize();
                            // This is the angle between the axis and its image under that relative
                            // turn. It is 0 for a pure hinge turn, and more than 2 degrees counts
                            // as drawn wrong.
                            double off = Math.toDegrees(q.transform(new org.joml.Vector3d(axis)).angle(axis));
                            if (off > 2.0) {
                                double drew = Double.NaN;
                                String more = "";
                                // The leg's last desired rotations are used only when the array
                                // covers index k. For k > 0 the previous joint's desired rotation
                                // stands in as the parent.
                                org.joml.Quaterniond desired = built.prevDesiredRot != null && k < built.prevDesiredRot.length
                                        ? built.prevDesiredRot[k] : null;
                                org.joml.Quaterniond desP = k > 0 && built.prevDesiredRot != null
                                        ? built.prevDesiredRot[k - 1] : null;
                                if (desired != null) {
                                    // How far the child is from the rotation the leg last asked for.
                                    org.joml.Quaterniond d = new org.joml.Quaterniond(desired).conjugate().mul(child.logicalPose().orientation());
                                    // A rotation's angle is 2·acos(|w|). The abs treats q and -q
                                    // as the same rotation, and min(1, …) keeps rounding above 1
                                    // from making acos return NaN.
                                    drew = Math.toDegrees(2 * Math.acos(Math.min(1, Math.abs(d.w))));
                                    more += ", " + fmt(drew) + " deg from where the leg put it";
                                    // ...and how far that asked-for rotation, relative to the parent's, moves the axis.
                                    org.joml.Quaterniond pr = desP != null ? new org.joml.Quaterniond(desP) : new org.joml.Quaterniond(parent.logicalPose().orientation());
                                    org.joml.Quaterniond db = pr.conjugate().mul(desired);
                                    double plan = Math.toDegrees(db.transform(new org.joml.Vector3d(axis)).angle(axis));
                                    more += ", put " + fmt(plan) + " deg off the axis";
                                }
                                bad.add(where + " (" + (core.legs.get(li).arm ? "arm" : "leg") + "): its body turned " + fmt(off) + " deg off the joint's axis" + more);
                            }
                        }
                    }
                    TorbeVia.LOGGER.info("[gametest] {}: {} joints, {} drawn wrong{}", id, checked, bad.size(), bad.isEmpty() ? "" : ": " + String.join("; ", bad));
                    if (!bad.isEmpty()) {
                        // The failure message carries only the first wrong joint; the log line
                        // above lists them all.
                        h.fail(id + ": " + bad.size() + " joints drawn wrong: " + bad.get(0));
                    } else {
                        h.succeed();
                    }
                });
    }

    /** A spider shrunk to half size. */
    @GameTest(template = "walker_arena", timeoutTicks = 700, batch = "pocketShrunk")
    public static void spiderShrunkByPocket(GameTestHelper h) {
        pocketResized(h, "built_spider/pocket_shrunk", 150, 0.5);
    }

    /** A spider grown to three times its size. */
    @GameTest(template = "walker_arena", timeoutTicks = 700, batch = "pocketGrown")
    public static void spiderGrownByPocket(GameTestHelper h) {
        pocketResized(h, "built_spider/pocket_grown", 152, 3.0);
    }

    /** A spider grown to eight times its size. */
    @GameTest(template = "walker_arena", timeoutTicks = 900, batch = "pocketHuge")
    public static void spiderHugeByPocket(GameTestHelper h) {
        pocketResized(h, "built_spider/pocket_huge", 154, 8.0);
    }

    /**
     * Resizes a built spider with Create: Pocket Sized, reached by reflection (the test passes
     * when it is absent), then drives it and checks its scale, its hull's height above the
     * floor against the height before the resize times the scale, and how far it walked.
     */
    private static void pocketResized(GameTestHelper h, String id, int slot, double scale) {
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !id.contains(filter)) {
            h.succeed();
            return;
        }
        Object holder;
        try {
            // The API is reached only by reflection. If the class or method is absent, the test
            // passes after logging that it was skipped.
            holder = Class.forName("com.misterblusky9.pym.api.Pym").getMethod("resize").invoke(null);
        } catch (ReflectiveOperationException e) {
            TorbeVia.LOGGER.info("[gametest] {}: skipped (no Create: Pocket Sized; run with -PtestWithMods=true)", id);
            h.succeed();
            return;
        }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, slot);
        // Only the eightfold spider gets this treatment.
        if (scale > 3.0) {
            // A big walker reaches far: load the chunks around the pad and lay a stone floor
            // 90 blocks out on every side.
            BlockPos quad = pad.offset(-90, 0, -90);
            // Offsets 0 to 176 in steps of 16 give 12 by 12 chunk loads, covering the square from
            // pad-90 to pad+90.
            for (int x = 0; x <= 180; x += 16) for (int z = 0; z <= 180; z += 16) level.getChunkAt(quad.offset(x, 0, z));
            // This lays 181 x 181 = 32,761 stone blocks at the pad's height. Flag 2 sends each
            // change to clients without neighbour updates.
            for (int x = -90; x <= 90; x++) for (int z = -90; z <= 90; z++)
                level.setBlock(pad.offset(x, 0, z), net.minecraft.world.level.block.Blocks.STONE.defaultBlockState(), 2);
        }
        String prepared = DemoWalkers.build(level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();
        // The top face of the pad block. All heights below are measured from here.
        double floorY = pad.getY() + 1;
        SubLevel[] sub = new SubLevel[1];
        // free[0] is the hull's height above the floor before the resize, free[1] the height after
        // it, and free[2] the lowest planted foot.
        double[] free = new double[3];
        net.minecraft.world.phys.Vec3[] anchor = new net.minecraft.world.phys.Vec3[1];
        int[] tick = new int[1];
        String[] result = {"not asked"};
        h.startSequence()
                .thenIdle(80)
                .thenExecute(() -> {
                    SubLevel s = find(h, pad);
                    // Anything other than a server sub-level leaves sub empty, and the final step
                    // then fails with "no walker".
                    if (!(s instanceof ServerSubLevel server)) return;
                    sub[0] = s;
                    net.minecraft.world.phys.Vec3 p = position(s);
                    free[0] = p.y - floorY;
                    try {
                        // Each builder call returns the next request object. Methods are looked up
                        // on that object's runtime class, and submit's result is kept only as text
                        // for the log.
                        Object request = holder.getClass().getMethod("request", ServerSubLevel.class).invoke(holder, server);
                        request = request.getClass().getMethod("scaleTo", double.class).invoke(request, scale);
                        request = request.getClass().getMethod("propagate", boolean.class).invoke(request, true);
                        request = request.getClass().getMethod("unsupported").invoke(request);
                        result[0] = String.valueOf(request.getClass().getMethod("submit").invoke(request));
                    } catch (ReflectiveOperationException e) {
                        result[0] = "failed: " + e;
                    }
                })
                .thenIdle(160)
                .thenExecuteFor(200, () -> {
                    WalkerCoreBlockEntity core = sub[0] == null ? null : core(level, sub[0]);
                    if (core == null || core.legs.isEmpty()) return;
                    // The measurements are taken on the first tick that finds a core, 160 ticks
                    // after the resize was submitted.
                    if (tick[0]++ == 0) {
                        // Measured once, after the resize: start position, hull height and lowest foot.
                        anchor[0] = position(sub[0]);
                        free[1] = anchor[0].y - floorY;
                        double low = Double.MAX_VALUE;
                        // If no walking leg has a foot, low stays at Double.MAX_VALUE.
                        for (LegRuntime leg : core.walking()) {
                            if (leg.actualFoot != null) low = Math.min(low, leg.actualFoot.y * core.frameScale - floorY);
                        }
                        free[2] = low;
                        var container = dev.ryanhcode.sable.api.sublevel.SubLevelContainer.getContainer(level);
                        StringBuilder perLeg = new StringBuilder();
                        for (LegRuntime leg : core.legs) {
                            SubLevel piece = container == null ? null : container.getSubLevel(leg.built.segments.get(0));
                            perLeg.append(piece == null ? " -" : " " + fmt(piece.logicalPose().scale().x()));
                        }
                        TorbeVia.LOGGER.info("[gametest] {}: resize {}; hull scale {}, legs{}; hull {} above the floor (was {}), lowest foot {}; shaft {} rpm, powered {}, {} feet planted, mass {}",
                                id, result[0], fmt(sub[0].logicalPose().scale().x()), perLeg, fmt(free[1]), fmt(free[0]),
                                fmt(free[2]), fmt(kinetic(level, core).getSpeed()), core.isPowered(), core.stanceCount, fmt(core.totalMass));
                    }
                    startMotor(level, core);
                    core.receiveInput(1 | 0x100, level.getGameTime());
                })
                .thenExecute(() -> {
                    forceChunks(level, pad, false);
                    WalkerCoreBlockEntity core = sub[0] == null ? null : core(level, sub[0]);
                    if (core == null || anchor[0] == null) {
                        h.fail(id + ": no walker (" + prepared + "; shrink " + result[0] + ")");
                        return;
                    }
                    double now = sub[0].logicalPose().scale().x();
                    double dist = position(sub[0]).subtract(anchor[0]).horizontalDistance();
                    double nowFree = position(sub[0]).y - floorY;
                    TorbeVia.LOGGER.info("[gametest] {}: scale {}, walked {} blocks, hull {} above the floor at the end, {} feet planted",
                            id, fmt(now), fmt(dist), fmt(nowFree), core.stanceCount);
                    // The scale must be within 10% of the target; for 8.0 that is 7.2 to 8.8.
                    if (Math.abs(now - scale) > 0.1 * scale) {
                        h.fail(id + ": not resized (scale " + fmt(now) + ", " + result[0] + ")");
                    } else if (Math.abs(nowFree - free[0] * now) > 1.0 + 0.15 * free[0] * now) {
                        h.fail(id + ": hull " + fmt(nowFree) + " above the floor, " + fmt(free[0] * now) + " expected at scale " + fmt(now));
                    } else if (dist < 2.0 * Math.min(1.0, now)) {
                        h.fail(id + ": walked only " + fmt(dist) + " blocks at scale " + fmt(now));
                    } else {
                        h.succeed();
                    }
                });
    }

}
