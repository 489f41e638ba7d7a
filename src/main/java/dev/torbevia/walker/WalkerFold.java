/*
 * Packs a walker's legs into its hull and later splits them out again. fold releases every leg
 * hold and collects each leg's joint positions from its rest pivots. It then copies each distinct
 * segment body's non-air blocks into the hull and drops the emptied bodies. Last it clears the
 * joints' children, empties core.legs and sets core.folded. splitIfFolded runs from the actor tick
 * and never splits there; it queues splitNow through WalkerDeferred.later, guarded by
 * core.rebuildQueued and core.splitSignature. fold itself is checked against running inside the
 * actor tick.
 */
package dev.torbevia.walker;

import dev.torbevia.content.LegJointBlockEntity;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Folding packs a walker's legs back into its hull, every block where it was built, so the whole
 * walker is one body that can be moved or copied as such. A folded hull splits back into legs on
 * its own.
 */
public final class WalkerFold {
    private WalkerFold() {}

    /** Moves every leg body's blocks into the hull's plot at their built places, and drops the legs. */
    public static void fold(WalkerCoreBlockEntity core, ServerLevel level, ServerSubLevel hull) {
        WalkerDeferred.checkNotInActorTick("Folding a walker");
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        // Without a container it returns before releasing anything, so legs and holds stay as they
        // were.
        if (container == null) return;
        Vec3 corner = Vec3.atLowerCornerOf(core.getBlockPos());
        BuiltLegDriver.releaseAll(core);
        BuiltLegDriver.releaseParkWelds(core);
        BuiltLegDriver.releaseWorldHolds(core);
        // Seeded with the hull's id, so a segment that is the hull itself, or an id listed twice,
        // is moved at most once.
        Set<UUID> moved = new HashSet<>();
        moved.add(hull.getUniqueId());
        List<BlockPos> joints = new ArrayList<>();
        for (LegRuntime leg : core.legs) {
            BuiltLeg built = leg.built;
            // Joint positions are taken from the rest pivots now, because setLegs below drops the
            // legs they come from.
            for (double[] pivot : built.restPivots) joints.add(BlockPos.containing(corner.add(pivot[0], pivot[1], pivot[2])));
            // Bounded by both lengths, so if segments and segmentOffsets differ in size only their
            // shared prefix is folded.
            for (int k = 0; k < built.segments.size() && k < built.segmentOffsets.length; k++) {
                UUID id = built.segments.get(k);
                ServerSubLevel body = BuiltLegDriver.sub(container, id);
                // The id is marked even when its body is missing, so a later leg naming it skips
                // it too.
                if (!moved.add(id) || body == null) continue;
                // The segment's blocks in the hull's plot frame, as rescan reads them.
                Vec3 off = built.segmentOffsets[k].add(corner);
                // Rounds each axis to the nearest block: offset (2.4, -1.5, 0.6) plus corner (10,
                // 64, 5) gives (12.4, 62.5, 5.6), which becomes (12, 63, 6).
                BlockPos from = BlockPos.containing(Math.round(off.x), Math.round(off.y), Math.round(off.z));
                BoundingBox3ic box = body.getPlot().getBoundingBox();
                List<BlockPos> blocks = new ArrayList<>();
                // Every cell of the plot's bounding box is read, so the cost grows with the box's
                // volume, not the block count.
                for (int x = box.minX(); x <= box.maxX(); x++) {
                    for (int y = box.minY(); y <= box.maxY(); y++) {
                        for (int z = box.minZ(); z <= box.maxZ(); z++) {
                            BlockPos p = new BlockPos(x, y, z);
                            if (!level.getBlockState(p).isAir()) blocks.add(p);
                        }
                    }
                }
                BuiltLegAssembler.moveBetween(level, blocks, from, BlockPos.ZERO);
                // Dropped only after its blocks have been moved out.
                WalkerCargo.dropEmptied(body);
            }
        }
        // The joints are all in the hull now, and carry no leg until the walker splits again.
        for (BlockPos at : joints) {
            // Only positions that still hold a joint are cleared; each keeps its own mount.
            if (level.getBlockEntity(at) instanceof LegJointBlockEntity joint) joint.setChild(null, null, joint.mount());
        }
        // An empty leg list with folded set makes the next splitIfFolded queue a split whatever
        // the signature is.
        core.setLegs(List.of());
        core.folded = true;
        core.syncToClients();
    }

    /**
     * The actor tick's check of a core with no legs: true once it has legs. A hull that holds legs
     * (folded here, or a folded walker placed whole) is split after the tick; a hull that could
     * not be split is tried again only once its blocks change.
     */
    public static boolean splitIfFolded(WalkerCoreBlockEntity core, ServerLevel level, ServerSubLevel hull) {
        // A core that already has legs needs no split.
        if (!core.legs.isEmpty()) return true;
        // A split is already queued; this stops a second one being queued before it runs.
        if (core.rebuildQueued) return false;
        long signature = BuiltLegDriver.signature(core, level, hull);
        // An unfolded hull whose blocks read the same as at the last try is not tried again.
        if (!core.folded && signature == core.splitSignature) return false;
        // Stored before the preview, so a hull that fails the preview waits for its signature to
        // change.
        core.splitSignature = signature;
        // A folded hull skips the preview and is always queued.
        if (!core.folded && BuiltLegAssembler.preview(level, core.getBlockPos()).problem() != null) return false;
        core.rebuildQueued = true;
        WalkerDeferred.later(() -> {
            // Cleared first, so a removed core or hull still leaves the flag free.
            core.rebuildQueued = false;
            if (!core.isRemoved() && !hull.isRemoved()) splitNow(core, level, hull);
        });
        return false;
    }

    /** Splits the hull into its legs now. True when the walker has legs afterwards. */
    public static boolean splitNow(WalkerCoreBlockEntity core, ServerLevel level, ServerSubLevel hull) {
        // With no legs to keep, the rescan plans from the hull's blocks alone and gives every
        // segment a body of its own.
        if (!BuiltLegAssembler.rescan(core, level, hull)) return false;
        // Read is read: a hull that holds no legs is not folded, and waits for its blocks to change.
        core.folded = false;
        // folded is already false here, so an empty hull waits in splitIfFolded for its signature
        // to change.
        if (core.legs.isEmpty()) return false;
        // Records the structure and edit count as they stand right after the split.
        core.structureSignature = BuiltLegDriver.signature(core, level, hull);
        core.seenEdits = BuiltLegAssembler.edits();
        return true;
    }
}
