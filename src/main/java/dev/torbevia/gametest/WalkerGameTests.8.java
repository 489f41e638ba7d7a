package dev.torbevia.gametest;

import com.mojang.authlib.GameProfile;
import com.simibubi.create.AllDataComponents;
import com.simibubi.create.content.schematics.SchematicExport;
import com.simibubi.create.content.schematics.SchematicItem;
import com.simibubi.create.content.schematics.packet.SchematicPlacePacket;
import com.simibubi.create.foundation.utility.BlockHelper;

import dev.torbevia.TorbeVia;
import dev.torbevia.content.LegFootBlock;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.demo.DemoWalkers;
import dev.torbevia.demo.StandaloneWalkers;
import dev.torbevia.walker.LegRuntime;
import dev.torbevia.walker.WalkerAssembler;
import dev.torbevia.walker.WalkerFold;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import org.joml.Vector3d;

/**
 * Each test has its own batch, so the tests run apart from each other. Each also builds on its own
 * pad slot. The template is looked up as plain "walker_arena" because class-name prefixing is
 * turned off.
 */
@GameTestHolder("let_it_walk")
@PrefixGameTestTemplate(false)
public final class WalkerGameTests {

    // ------------------------------------------------------------- terrain blocks

    /**
     * Dirt set on a spider's hull and stone set on one of its shins must still be there a while
     * later, and every leg must keep the bodies it had.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 300, batch = "terrainOnWalker")
    public static void spiderKeepsTerrainBlocksPutOnIt(GameTestHelper h) {
        String case_ = "built_spider/terrain_blocks";
        // When the let_it_walk.testFilter property is empty, every case runs. A case whose name
        // lacks the filter text passes at once, so filtered runs never fail on the skipped cases.
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !case_.contains(filter)) {
            h.succeed();
            return;
        }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, 135);
        String built = DemoWalkers.build(level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();

        // Single-slot arrays let the sequence lambdas write results that later steps read.
        // Captured locals must be effectively final.
        final BlockPos[] dirtAt = new BlockPos[2]; // [0] dirt on the hull, [1] stone on a shin
        final List<List<UUID>> legsBefore = new ArrayList<>();
        final SubLevel[] spider = new SubLevel[1];

        h.startSequence()
                .thenIdle(80)
                .thenExecute(() -> {
                    SubLevel sub = find(h, pad);
                    WalkerCoreBlockEntity core = sub == null ? null : core(level, sub);
                    // Returning here leaves spider[0] and dirtAt null. The last step then reports
                    // "no walker" instead of throwing.
                    if (core == null || core.legs.isEmpty()) return;
                    spider[0] = sub;
                    for (LegRuntime leg : core.legs) legsBefore.add(new ArrayList<>(leg.built.segments));

                    dirtAt[0] = core.getBlockPos().above();
                    // Flag 3 both notifies neighbours and sends the change to clients.
                    level.setBlock(dirtAt[0], Blocks.DIRT.defaultBlockState(), 3);
                    // The last segment of the first leg is used as its shin.
                    SubLevel shin = SubLevelContainer.getContainer(level).getSubLevel(
                            core.legs.get(0).built.segments.get(core.legs.get(0).built.segments.size() - 1));
                    if (shin == null) return;
                    // the first free side of a shin block that isn't the foot
                    BoundingBox3ic box = shin.getPlot().getBoundingBox();
                    // The labelled break leaves all three loops after the first placement, so
                    // exactly one stone goes on the shin. If no spot is found, dirtAt[1] stays
                    // null and the final step fails.
                    outer:
                    for (int x = box.minX(); x <= box.maxX(); x++)
                        for (int y = box.minY(); y <= box.maxY(); y++)
                            for (int z = box.minZ(); z <= box.maxZ(); z++) {
                                BlockPos p = new BlockPos(x, y, z);
                                // Air and the foot are skipped. Only the four horizontal sides are
                                // tried, so the stone never lands above or below the shin block.
                                if (level.getBlockState(p).isAir() || level.getBlockState(p).getBlock() instanceof LegFootBlock) continue;
                                for (Direction d : new Direction[] {Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST}) {
                                    if (level.getBlockState(p.relative(d)).isAir()) {
                                        dirtAt[1] = p.relative(d);
                                        level.setBlock(dirtAt[1], Blocks.STONE.defaultBlockState(), 3);
                                        break outer;
                                    }
                                }
                            }
                })
                .thenIdle(60)
                .thenExecute(() -> {
                    // This runs before any verdict, so it happens whether the test passes or
                    // fails.
                    forceChunks(level, pad, false);
                    WalkerCoreBlockEntity core = spider[0] == null ? null : core(level, spider[0]);
                    if (core == null || dirtAt[0] == null || dirtAt[1] == null) {
                        h.fail(case_ + ": no walker or nowhere to put the blocks (" + built + ")");
                        return;
                    }
                    boolean dirt = level.getBlockState(dirtAt[0]).is(Blocks.DIRT);
                    boolean stone = level.getBlockState(dirtAt[1]).is(Blocks.STONE);
                    int kept = 0;
                    for (LegRuntime leg : core.legs)
                        if (legsBefore.contains(leg.built.segments)) kept++;
                    TorbeVia.LOGGER.info("[gametest] {}: dirt on the hull stayed {}, stone on a shin stayed {}; {} of {} legs kept their bodies ({} legs now)",
                            case_, dirt, stone, kept, legsBefore.size(), core.legs.size());
                    if (!dirt) h.fail(case_ + ": the dirt fell off the hull");
                    else if (!stone) h.fail(case_ + ": the stone fell off the leg");
                    else if (core.legs.size() != legsBefore.size() || kept != legsBefore.size())
                        h.fail(case_ + ": legs came off or were rebuilt (" + kept + " of " + legsBefore.size() + " kept)");
                    else h.succeed();
                });
    }

    // ------------------------------------------------------ fold, assemble, walk

    /**
     * A spider is folded, its blocks are moved out into the world and assembled again, either from
     * its core or as one body of all its blocks. It must come back with six legs and walk.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 500, batch = "foldBackByCore")
    public static void spiderFoldsAndIsAssembledByItsCore(GameTestHelper h) {
        // Each case gets a different pad slot, so the two fold tests never share ground.
        foldAndBack(h, 136, false);
    }

    @GameTest(template = "walker_arena", timeoutTicks = 500, batch = "foldBackWhole")
    public static void spiderFoldsAndSplitsItselfWhenAssembledWhole(GameTestHelper h) {
        foldAndBack(h, 137, true);
    }

    private static void foldAndBack(GameTestHelper h, int slot, boolean whole) {
        String case_ = "built_spider/fold_" + (whole ? "whole" : "core");
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !case_.contains(filter)) {
            h.succeed();
            return;
        }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, slot);
        String built = DemoWalkers.build(level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();

        // The array holds the folded block count, the unpacked count, the legs after reassembly,
        // and a tick counter for the walk stage.
        final int[] folded = new int[4]; // [0] right after the fold, [1] after the unpack, [2] legs back, [3] ticks
        final BlockPos[] coreAt = new BlockPos[1];
        final Set<BlockPos> bodyPlots = new HashSet<>();
        final String[] second = new String[1];
        final SubLevel[] spider = new SubLevel[1];
        final Vec3[] walkingStart = new Vec3[1];

        h.startSequence()
                .thenIdle(80)
                .thenExecute(() -> {
                    SubLevel piece = find(h, pad);
                    WalkerCoreBlockEntity core = piece == null ? null : core(level, piece);
                    if (core == null || core.legs.isEmpty()) return;
                    WalkerFold.fold(core, level, (ServerSubLevel) piece);
                    BoundingBox3ic box = piece.getPlot().getBoundingBox();
                    List<BlockPos> children = new ArrayList<>();
                    for (int x = box.minX(); x <= box.maxX(); x++)
                        for (int y = box.minY(); y <= box.maxY(); y++)
                            for (int z = box.minZ(); z <= box.maxZ(); z++) {
                                BlockPos p = new BlockPos(x, y, z);
                                if (!level.getBlockState(p).isAir()) children.add(p);
                            }
                    folded[0] = children.size();
                    BlockPos plot = core.getBlockPos();
                    // The core's block centre (+0.5 on each axis) is mapped from plot space to
                    // world space through the hull's pose. BlockPos.containing then floors it to
                    // the block the core is moved into.
                    Vector3d w = piece.logicalPose().transformPosition(
                            new Vector3d(plot.getX() + 0.5, plot.getY() + 0.5, plot.getZ() + 0.5), new Vector3d());
                    BlockPos far = BlockPos.containing(w.x, w.y, w.z);
                    SubLevelAssemblyHelper.moveBlocks(level, new SubLevelAssemblyHelper.AssemblyTransform(plot, far, 0,
                            Rotation.NONE, level), children);
                    coreAt[0] = far;
                    Set<BlockPos> same = new HashSet<>();
                    // The same translation moveBlocks applies is used to find where each block
                    // ended up. For example, with plot (1000,64,1000), far (10,70,5) and a child
                    // at (1001,65,1000), the block lands at (11,71,5).
                    for (BlockPos p : children) same.add(p.subtract(plot).offset(far));
                    bodyPlots.addAll(same);
                    // The translation is one-to-one, so this equals folded[0] unless two children
                    // collide.
                    folded[1] = same.size();
                })
                .thenIdle(20)
                .thenExecute(() -> {
                    // If the fold step found no walker, nothing was moved. The walk finds no legs
                    // and the check at line 233 fails on 0 folded blocks.
                    if (coreAt[0] == null) return;
                    if (!whole) {
                        second[0] = WalkerAssembler.assemble(level, coreAt[0]).getString();
                    } else {
                        // assemble all the moved blocks as one body, bounded by their box
                        int x0 = Integer.MAX_VALUE, y0 = x0, z0 = x0, x1 = Integer.MIN_VALUE, y1 = x1, z1 = x1;
                        for (BlockPos p : bodyPlots) {
                            x0 = Math.min(x0, p.getX()); y0 = Math.min(y0, p.getY()); z0 = Math.min(z0, p.getZ());
                            x1 = Math.max(x1, p.getX()); y1 = Math.max(y1, p.getY()); z1 = Math.max(z1, p.getZ());
                        }
                        SubLevelAssemblyHelper.assembleBlocks(level, coreAt[0], bodyPlots,
                                new BoundingBox3i(x0, y0, z0, x1, y1, z1));
                        second[0] = "one body of " + bodyPlots.size();
                    }
                })
                .thenExecuteFor(200, () -> {
                    int t = folded[3]++;
                    // The first piece found with legs is kept for the rest of the run. folded[2]
                    // records its leg count at that moment only.
                    SubLevel piece = spider[0] != null ? spider[0] : find(h, pad);
                    WalkerCoreBlockEntity core = piece == null ? null : core(level, piece);
                    if (core == null || core.legs.isEmpty()) return;
                    if (spider[0] == null) {
                        spider[0] = piece;
                        folded[2] = core.legs.size();
                    }
                    startMotor(level, core);
                    // The input switches after tick 60, and the start position is sampled at tick
                    // 60. The distance therefore counts only from the switch onwards.
                    core.receiveInput(t > 60 ? 257 : 256, level.getGameTime());
                    if (t == 60) walkingStart[0] = position(piece);
                })
                .thenExecute(() -> {
                    forceChunks(level, pad, false);
                    // Without a found walker or a sampled start, the distance is 0. Horizontal
                    // distance ignores any rise or fall.
                    double moved = spider[0] == null || walkingStart[0] == null ? 0 : position(spider[0]).subtract(walkingStart[0]).horizontalDistance();
                    TorbeVia.LOGGER.info("[gametest] {}: folded {} blocks into the hull, {} into the world; assembled again ({}): {} legs, walked {} blocks",
                            case_, folded[0], folded[1], second[0], folded[2], fmt(moved));
                    // A pass needs at least 100 folded blocks, exactly 6 legs and 3 blocks walked,
                    // checked in that order.
                    if (folded[0] < 100) h.fail(case_ + ": only " + folded[0] + " blocks in the folded hull (" + built + ")");
                    else if (folded[2] != 6) h.fail(case_ + ": " + folded[2] + " legs after assembling again (" + second[0] + ")");
                    else if (moved < 3) h.fail(case_ + ": walked only " + fmt(moved) + " blocks after assembling again");
                    else h.succeed();
                });
    }

    // ----------------------------------------------------------------- schematics

    /**
     * A spider saved to a schematic: the file must hold exactly one core, and every leg body that
     * core names must be one of the schematic's bodies. The core's data prepared for placing must
     * carry all its legs and no lava.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 200, batch = "schematicSave")
    public static void spiderSavedToASchematicNamesItsLegs(GameTestHelper h) {
        String case_ = "built_spider/schematic";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !case_.contains(filter)) {
            h.succeed();
            return;
        }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, 138);
        String built = DemoWalkers.build(level, pad.above(), Direction.SOUTH, DemoWalkers.Type.BUILT_SPIDER, pad.getY() + 1).getString();

        h.runAfterDelay(80, () -> {
            forceChunks(level, pad, false);
            try {
                // A fresh temp directory keeps runs from reading each other's files.
                Path dir = Files.createTempDirectory("let_it_walk_schematic");
                SchematicExport.SchematicExportResult saved = SchematicExport.saveSchematic(
                        dir, "walker", true, level, pad.offset(-12, 1, -12), pad.offset(12, 16, 12));
                if (saved == null) {
                    h.fail(case_ + ": the schematic was not saved (" + built + ")");
                    return;
                }
                CompoundTag file = NbtIo.readCompressed(saved.file(), NbtAccounter.unlimitedHeap());
                Set<UUID> saveds = new HashSet<>();
                // 10 is the NBT type id for compound tags. Entries of any other type are not
                // returned.
                for (Tag t : file.getList("sub_levels", 10)) {
                    CompoundTag c = (CompoundTag) t;
                    if (c.hasUUID("uuid")) saveds.add(c.getUUID("uuid"));
                }
                // what the core names, and which cores there are
                List<UUID> named = new ArrayList<>();
                int[] cores = new int[1];
                walk(file, tag -> {
                    // A tag counts as a core's data only when it has both "legs" and "lava".
                    if (!tag.contains("legs") || !tag.contains("lava")) return;
                    cores[0]++;
                    for (Tag l : tag.getList("legs", 10))
                        for (Tag s : ((CompoundTag) l).getCompound("built").getList("segments", 10))
                            named.add(((CompoundTag) s).getUUID("id"));
                });
                // Duplicate UUIDs are counted each time, to match named.size().
                long matched = named.stream().filter(saveds::contains).count();

                SubLevel piece = find(h, pad);
                WalkerCoreBlockEntity core = piece == null ? null : core(level, piece);
                CompoundTag placed = core == null ? null : BlockHelper.prepareBlockEntityData(level, core.getBlockState(), core);
                // -1 marks "no core". A missing core fails the check at line 295 before placed is
                // read.
                int placedLegs = placed == null ? -1 : placed.getList("legs", 10).size();
                TorbeVia.LOGGER.info("[gametest] {}: the schematic holds {} bodies and {} core(s); the core names {} leg bodies, {} of them the schematic's; placing carries {} legs (lava {})",
                        case_, saveds.size(), cores[0], named.size(), matched, placedLegs, placed != null && placed.contains("lava"));
                if (cores[0] != 1) h.fail(case_ + ": " + cores[0] + " cores in the schematic");
                else if (named.isEmpty() || matched != named.size()) h.fail(case_ + ": the core names " + (named.size() - matched) + " leg bodies the schematic does not hold");
                else if (core == null || placedLegs != core.legs.size()) h.fail(case_ + ": placing carries " + placedLegs + " legs of the core's " + (core == null ? "?" : core.legs.size()));
                else if (placed.contains("lava")) h.fail(case_ + ": placing copies the core's lava");
                else h.succeed();
            } catch (Exception e) {
                h.fail(case_ + ": " + e);
            }
        });
    }

    /**
     * A connector spider saved to a schematic and pasted on another pad: the copy must have as
     * many legs as the original, none of its leg bodies may be the original's, and all of them
     * must be there and close to the copy's hull.
     */
    @GameTest(template = "walker_arena", timeoutTicks = 600, batch = "schematicPaste")
    public static void connectorWalkerPastedFromASchematicKeepsItsLegs(GameTestHelper h) {
        String case_ = "connector_spider/schematic_paste";
        String filter = System.getProperty("let_it_walk.testFilter", "");
        if (!filter.isEmpty() && !case_.contains(filter)) {
            h.succeed();
            return;
        }
        ServerLevel level = h.getLevel();
        BlockPos pad = flatPad(level, 205);
        BlockPos pad2 = flatPad(level, 206);
        BlockPos core = StandaloneWalkers.placeSpider(level, pad.above(), Direction.SOUTH, false, false, StandaloneWalkers.Core.CONNECTOR);
        String built = WalkerAssembler.assemble(level, core).getString();

        // save the walker and place the schematic on the second pad as a creative fake player
        final String[] fail = new String[1];
        h.runAfterDelay(100, () -> {
            try {
                // The folder's last name, "lw_test", is passed again to SchematicItem.create
                // together with the file name.
                Path dir = Paths.get("schematics", "uploaded", "lw_test");
                Files.createDirectories(dir);
                SchematicExport.SchematicExportResult saved = SchematicExport.saveSchematic(
                        dir, "walker_copy", true, level, pad.offset(-16, 1, -16), pad.offset(16, 20, 16));
                if (saved == null) { fail[0] = "the schematic was not saved"; return; }
                ItemStack item = SchematicItem.create(level, saved.file().getFileName().toString(), "lw_test");
                item.set(AllDataComponents.SCHEMATIC_DEPLOYED, true);
                // The anchor uses the same offset as the saved box's low corner, so the copy sits
                // on pad2 just as the original sits on its pad.
                item.set(AllDataComponents.SCHEMATIC_ANCHOR, pad2.offset(-16, 1, -16));
                item.set(AllDataComponents.SCHEMATIC_ROTATION, Rotation.NONE);
                item.set(AllDataComponents.SCHEMATIC_MIRROR, Mirror.NONE);
                ServerPlayer player = FakePlayerFactory.get(
                        level, new GameProfile(UUID.nameUUIDFromBytes("lw_test".getBytes()), "lw_test"));
                player.gameMode.changeGameModeForPlayer(GameType.CREATIVE);
                new SchematicPlacePacket(item).handle(player);
            } catch (Exception e) { fail[0] = String.valueOf(e); }
        });
        // The check comes 160 ticks after the paste, giving the copy time to build and settle.
        h.runAfterDelay(260, () -> {
            SubLevel firstPiece = find(h, pad);
            SubLevel pastedPiece = find(h, pad2);
            WalkerCoreBlockEntity original = firstPiece == null ? null : core(level, firstPiece);
            WalkerCoreBlockEntity copied = pastedPiece == null ? null : core(level, pastedPiece);
            // of a core and its hub, take the one with more legs
            if (original != null && original.legs.size() < hubOf(original).legs.size()) original = hubOf(original);
            if (copied != null && copied.legs.size() < hubOf(copied).legs.size()) copied = hubOf(copied);
            forceChunks(level, pad, false);
            forceChunks(level, pad2, false);
            if (fail[0] != null) { h.fail(case_ + ": " + fail[0] + " (" + built + ")"); return; }
            // pastedPiece is non-null past this point, because copied comes from it.
            if (original == null || copied == null) {
                h.fail(case_ + ": original " + (original != null) + ", copy " + (copied != null) + " (" + built + ")");
                return;
            }
            // which of the copy's leg bodies are the original's, missing, or far from the copy's hull
            Set<UUID> originals = new HashSet<>();
            for (LegRuntime leg : original.legs) originals.addAll(leg.built.segments);
            ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            org.joml.Vector3dc hullPose = pastedPiece.logicalPose().position();
            Vec3 hull = hullPose == null ? null : new Vec3(hullPose.x(), hullPose.y(), hullPose.z());
            int shared = 0, stranded = 0, farOff = 0, segments = 0;
            double reach = 0, lowest = Double.MAX_VALUE;
            for (LegRuntime leg : copied.legs)
                for (UUID id : leg.built.segments) {
                    segments++;
                    // A segment can count both as the original's and as missing. The two counters
                    // are not exclusive.
                    if (originals.contains(id)) shared++;
                    SubLevel sub = container == null ? null : container.getSubLevel(id);
                    if (sub == null) { stranded++; continue; }
                    Vec3 pos = new Vec3(sub.logicalPose().position().x(), sub.logicalPose().position().y(), sub.logicalPose().position().z());
                    reach = Math.max(reach, pos.distanceTo(hull));
                    lowest = Math.min(lowest, pos.y);
                    // A leg body counts as fallen off when it is more than 12 blocks from the hull
                    // or more than 2 below pad2. For example, with pad2 at y 64, anything below y
                    // 62 counts.
                    if (pos.distanceTo(hull) > 12 || pos.y < pad2.getY() - 2) farOff++;
                }
            TorbeVia.LOGGER.info("[gametest] {}: original {} legs, copy {} legs; copy segments {}: {} the original's, {} missing, {} fallen off (farthest {} from its hull, lowest y {}, floor {}); hull y {} ({})",
                    case_, original.legs.size(), copied.legs.size(), segments, shared, stranded, farOff, fmt(reach), fmt(lowest), pad2.getY(), fmt(hull.y), built);
            // The isEmpty check fails the case even when both walkers have zero legs.
            if (copied.legs.size() != original.legs.size() || copied.legs.isEmpty()) h.fail(case_ + ": the copy has " + copied.legs.size() + " legs of the original's " + original.legs.size());
            else if (shared > 0) h.fail(case_ + ": " + shared + " of the copy's leg bodies are the original's");
            else if (stranded > 0) h.fail(case_ + ": " + stranded + " of the copy's leg bodies are not there");
            else if (farOff > 0) h.fail(case_ + ": " + farOff + " of the copy's leg bodies fell off it");
            else h.succeed();
        });
    }

}
