// Stand-in for Sable: moves blocks (states and block entity data) into new sub-levels or between places of one level.
package dev.ryanhcode.sable.api;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.UnaryOperator;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import org.joml.Vector3d;

public final class SubLevelAssemblyHelper {
    /** setBlock flags for a move: clients (2), known shape (16), moved (64): no drops, no neighbour updates. */
    public static final int MOVE_FLAGS = 2 | 16 | 64;

    private SubLevelAssemblyHelper() {
    }

    /** Blocks at {@code anchor + d} go to {@code target + rotation(d)}; {@code flags} is held as given. */
    public record AssemblyTransform(BlockPos anchor, BlockPos target, int flags, Rotation rotation, Level level) {
        public BlockPos apply(BlockPos p) {
            int dx = p.getX() - anchor.getX(), dy = p.getY() - anchor.getY(), dz = p.getZ() - anchor.getZ();
            int rx = dx, rz = dz;
            switch (rotation) {
                case CLOCKWISE_90 -> { rx = -dz; rz = dx; }
                case CLOCKWISE_180 -> { rx = -dx; rz = -dz; }
                case COUNTERCLOCKWISE_90 -> { rx = dz; rz = -dx; }
                default -> { }
            }
            return new BlockPos(target.getX() + rx, target.getY() + dy, target.getZ() + rz);
        }
    }

    /**
     * Moves {@code blocks} into a fresh plot and registers a new sub-level there whose pose puts them where they
     * stood (through the pose of the sub-level they came from, if any).
     */
    public static ServerSubLevel assembleBlocks(ServerLevel level, BlockPos anchor, Collection<BlockPos> blocks, BoundingBox3ic bounds) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        BoundingBox3i box = new BoundingBox3i(bounds);
        for (BlockPos p : blocks) box.expandTo(p.getX(), p.getY(), p.getZ());
        SubLevel from = container.getContaining(anchor.getX(), anchor.getZ());
        LevelPlot plot = container.newPlot(box);
        BoundingBox3ic pb = plot.getBoundingBox();
        int dx = pb.minX() - box.minX(), dz = pb.minZ() - box.minZ();
        ServerSubLevel sub = new ServerSubLevel(UUID.randomUUID(), level, plot);
        Vector3d centre = new Vector3d((box.minX() + box.maxX() + 1) / 2.0, (box.minY() + box.maxY() + 1) / 2.0, (box.minZ() + box.maxZ() + 1) / 2.0);
        Pose3d pose = sub.logicalPose();
        if (from != null) {
            pose.set(from.logicalPose());
            from.logicalPose().transformPosition(centre, pose.position());
        } else {
            pose.position().set(centre);
        }
        pose.rotationPoint().set(centre.x + dx, centre.y, centre.z + dz);
        sub.lastPose().set(pose);
        container.addSubLevel(sub);
        move(level, blocks, p -> p.offset(dx, 0, dz), Rotation.NONE);
        return sub;
    }

    /** Moves {@code blocks} as {@code transform} says (within the level, plots included). */
    public static void moveBlocks(ServerLevel level, AssemblyTransform transform, Collection<BlockPos> blocks) {
        move(level, blocks, transform::apply, transform.rotation());
    }

    private record Moved(BlockPos to, BlockState state, CompoundTag data) {
    }

    private static void move(ServerLevel level, Collection<BlockPos> blocks, UnaryOperator<BlockPos> where, Rotation rotation) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        Map<BlockPos, Moved> moves = new LinkedHashMap<>();
        for (BlockPos p : blocks) {
            BlockPos from = p.immutable();
            BlockState state = level.getBlockState(from);
            if (state.isAir() || moves.containsKey(from)) continue;
            BlockEntity be = level.getBlockEntity(from);
            moves.put(from, new Moved(where.apply(from), state.rotate(rotation),
                    be == null ? null : be.saveWithFullMetadata(level.registryAccess())));
        }
        // every source is cleared before anything is placed, so overlapping moves do not clobber each other
        for (BlockPos from : moves.keySet()) level.setBlock(from, Blocks.AIR.defaultBlockState(), MOVE_FLAGS);
        List<SubLevel> touched = new ArrayList<>();
        for (Moved m : moves.values()) {
            level.setBlock(m.to, m.state, MOVE_FLAGS);
            SubLevel s = container.getContaining(m.to.getX(), m.to.getZ());
            if (s != null) {
                s.getPlot().expandTo(m.to);
                if (!touched.contains(s)) touched.add(s);
            }
        }
        for (Moved m : moves.values()) {
            if (m.data == null) continue;
            BlockEntity be = level.getBlockEntity(m.to);
            if (be == null) continue;
            CompoundTag tag = m.data.copy();
            tag.putInt("x", m.to.getX());
            tag.putInt("y", m.to.getY());
            tag.putInt("z", m.to.getZ());
            be.loadWithComponents(tag, level.registryAccess());
            be.setChanged();
        }
        for (BlockPos from : moves.keySet()) {
            SubLevel s = container.getContaining(from.getX(), from.getZ());
            if (s != null && !touched.contains(s)) touched.add(s);
        }
        for (SubLevel s : touched) if (s instanceof ServerSubLevel ss) ss.getMassTracker().markDirty();
    }
}
