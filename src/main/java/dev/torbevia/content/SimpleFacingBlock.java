/*
 * A block facing one of the four horizontal directions. Placement turns its front toward the
 * player, and rotation and mirroring carry FACING along when the block is rotated or mirrored.
 */
package dev.torbevia.content;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * A block that faces one of the four horizontal directions: the walker core, the connector, the
 * allay vessel, the control board and the pilot controls.
 */
public class SimpleFacingBlock extends Block {

    /**
     * One property for all of them, the Create walker core included (it is also Create's horizontal
     * facing), so any core's state can be read with SimpleFacingBlock.FACING.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public SimpleFacingBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // NORTH is used only for states made without a placement context.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Only FACING is registered; a subclass that adds properties must call this and then add
        // its own.
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front faces back toward the placing player.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Rotation always maps a horizontal direction to another horizontal one, so the value
        // stays valid for HORIZONTAL_FACING.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring likewise keeps the facing horizontal, swapping only the mirrored pair.
        return state.setValue(FACING, mirror.mirror(state.getValue(FACING)));
    }
}
