package dev.torbevia.content;

import moth.boxxed.panels.api.module.ModuleType;
import moth.boxxed.panels.api.panel.AbstractPanelBlock;
import moth.boxxed.panels.index.PanelTags;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A panel block whose modules drive walker controls through cords. Desks facing the same way side by side join into
 * one run.
 */
public class ControlDeskBlock extends AbstractPanelBlock {
    /**
     * Each shape is 13 pixels tall and 12 deep, leaving the 4 pixels on the facing side empty.
     */
    private static final VoxelShape NORTH = Block.box(0, 0, 4, 16, 13, 16);
    private static final VoxelShape SOUTH = Block.box(0, 0, 0, 16, 13, 12);
    private static final VoxelShape EAST  = Block.box(0, 0, 0, 12, 13, 16);
    private static final VoxelShape WEST  = Block.box(4, 0, 0, 16, 13, 16);

    public ControlDeskBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH)
            .setValue(SHAPE, Shape.SINGLE));
    }

    /** Connects to a same-facing desk on either side. */
    public boolean isConnecting(LevelReader level, BlockPos pos, BlockState state, Direction face) {
        Direction f = state.getValue(FACING);
        // Only the two sideways neighbours count; desks in front or behind never join.
        return (face == f.getClockWise() || face == f.getCounterClockWise())
            && joins(level.getBlockState(pos.relative(face)), f);
    }

    /** Whether the other block is a desk facing the same way. */
    private static boolean joins(BlockState other, Direction facing) {
        return other.getBlock() instanceof ControlDeskBlock && other.getValue(FACING) == facing;
    }

    /** Which part of a run this block is: a center between two desks, an end beside one, a single otherwise. */
    private static Shape shape(LevelReader level, BlockPos pos, Direction facing) {
        boolean left = joins(level.getBlockState(pos.relative(facing.getClockWise())), facing);
        boolean right = joins(level.getBlockState(pos.relative(facing.getCounterClockWise())), facing);
        // A neighbour only on the clockwise side makes a RIGHT end, only on the counter-clockwise
        // side a LEFT end.
        return left && right ? Shape.CENTER : left ? Shape.RIGHT : right ? Shape.LEFT : Shape.SINGLE;
    }

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Any facing other than these three uses the north shape.
        return switch (state.getValue(FACING)) { case SOUTH -> SOUTH; case EAST -> EAST; case WEST -> WEST; default -> NORTH; };
    }

    @Nullable public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The desk faces back toward the placing player.
        Direction facing = context.getHorizontalDirection().getOpposite();
        return defaultBlockState().setValue(FACING, facing)
            .setValue(SHAPE, shape(context.getLevel(), context.getClickedPos(), facing));
    }

    /** Recomputes the shape when a horizontal neighbour changes. */
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbour,
                                               LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        // Vertical neighbours never change the shape, and the shape is read from the level rather
        // than from the neighbour state passed in.
        return direction.getAxis().isHorizontal()
            ? state.setValue(SHAPE, shape(level, pos, state.getValue(FACING))) : state;
    }

    @Nullable public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ControlDeskBlockEntity(pos, state);
    }

    // Breaking the desk cuts every cord attached to it.
    @Override public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player, boolean willHarvest, FluidState fluid) {
        // With a wrench or a panel module in the main hand the player is editing the panel, so the cords stay.
        var hand = player.getMainHandItem();
        boolean module = hand.is(PanelTags.Items.WRENCH) || ModuleType.isRegisteredModule(hand.getItem());
        // Cords are cut only on the server, and only when the player is not editing the panel.
        if (!module && !level.isClientSide) CordLinks.cutAll(level.getBlockEntity(pos), player);
        return super.onDestroyedByPlayer(state, level, pos, player, willHarvest, fluid);
    }
}
