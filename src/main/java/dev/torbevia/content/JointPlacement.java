/*
 * Listens on the server for blocks that entities place and turns neighbouring LegJointBlocks so
 * their FACING points at the new block. turnJointsTowards checks all six sides of the placed
 * block. It skips any joint that already faces it, is locked, has a child, has a block in front,
 * or hangs on the new block's side. Each turned joint is written with a full block update and
 * followed by BuiltLegAssembler.markEdited.
 */
package dev.torbevia.content;

import dev.torbevia.walker.BuiltLegAssembler;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * A free joint turns toward a block placed beside it, so a limb can be built by placing its next
 * segment: the joint's facing points toward its child.
 */
@EventBusSubscriber(modid = "let_it_walk")
public final class JointPlacement {

    private JointPlacement() {}

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.getLevel() instanceof Level level && !level.isClientSide) turnJointsTowards(level, event.getPos());
    }

    /**
     * Turns each joint beside {@code placed} toward it, if the joint is free: not locked, not built
     * into a walker, nothing in front of it, and the new block is not what it is mounted on.
     */
    public static void turnJointsTowards(Level level, BlockPos placed) {
        // d points from the placed block to the neighbour, so the neighbour must face
        // d.getOpposite to point back: a joint east of the new block turns to face west.
        for (Direction d : Direction.values()) {
            BlockPos at = placed.relative(d);
            BlockState state = level.getBlockState(at);
            if (!(state.getBlock() instanceof LegJointBlock)) continue;
            Direction facing = state.getValue(LegJointBlock.FACING);
            Direction toward = d.getOpposite();
            if (facing == toward) continue;
            if (!(level.getBlockEntity(at) instanceof LegJointBlockEntity joint)
                    || joint.locked() != null || joint.child() != null) continue;
            // A block already in front is the joint's child.
            if (!level.getBlockState(at.relative(facing)).canBeReplaced()) continue;
            // The new block may be what the joint hangs on (a parent joint facing into it, or its support).
            Direction mount = joint.mount() != null ? joint.mount() : LegJointBlock.mountSide(level, at, facing);
            if (mount == toward) continue;
            // UPDATE_ALL sends the new facing to clients and notifies neighbouring blocks.
            level.setBlock(at, state.setValue(LegJointBlock.FACING, toward), Block.UPDATE_ALL);
            BuiltLegAssembler.markEdited();
        }
    }
}
