/*
 * A Create kinetic block for the walker. It takes rotation through one shaft at its horizontal
 * front, ties itself to its kinetic block entity type, and hands item and empty-hand clicks to
 * WalkerCores. Its facing is the same property object as SimpleFacingBlock.FACING, so one key
 * reads the state of any core.
 */
package dev.torbevia.content;

import com.simibubi.create.content.kinetics.base.HorizontalKineticBlock;
import com.simibubi.create.foundation.block.IBE;

import dev.torbevia.ModContent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The Walker Core: a Create kinetic block that powers the walker while the shaft at its front turns.
 * Its facing is the walker's front and is the same property as SimpleFacingBlock.FACING.
 */
public class WalkerCoreBlock extends HorizontalKineticBlock implements IBE<KineticWalkerCoreBlockEntity> {

    public WalkerCoreBlock(Properties properties) {
        super(properties);
        // The parent registers this very property, so setting it here is accepted.
        registerDefaultState(defaultBlockState().setValue(SimpleFacingBlock.FACING, Direction.NORTH));
    }

    /**
     * Overrides the parent's placement rule outright.
     */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front faces back toward the placing player, as the other cores do.
        return defaultBlockState().setValue(SimpleFacingBlock.FACING, context.getHorizontalDirection().getOpposite());
    }

    /** The shaft comes in at the front only. */
    @Override
    public boolean hasShaftTowards(LevelReader world, BlockPos pos, BlockState state, Direction face) {
        // The back and the sides take no shaft.
        return face == state.getValue(SimpleFacingBlock.FACING);
    }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        // North and south give the Z axis, east and west the X axis, so the axis always runs
        // through the front shaft.
        return state.getValue(SimpleFacingBlock.FACING).getAxis();
    }

    @Override
    public Class<KineticWalkerCoreBlockEntity> getBlockEntityClass() {
        // IBE needs both the class and the registered type, and the two must match.
        return KineticWalkerCoreBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends KineticWalkerCoreBlockEntity> getBlockEntityType() {
        return ModContent.WALKER_CORE_BE.get();
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // One model shape, turned to the facing.
        return BlockShapes.get("walker_core", 0, state.getValue(SimpleFacingBlock.FACING));
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // If WalkerCores returns PASS_TO_DEFAULT_BLOCK_INTERACTION, the game goes on to
        // useWithoutItem, so the empty-hand path can also run while an item is held.
        return WalkerCores.useItem(stack, level, pos, player);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // Runs for a click with nothing in hand, or after an item click passed to the default
        // interaction.
        return WalkerCores.useEmpty(level, pos, player);
    }
}
