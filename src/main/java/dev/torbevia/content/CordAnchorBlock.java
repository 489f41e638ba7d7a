/*
 * Defines the cord anchor block: a small part that points along the face it was placed on, shows
 * only what its block entity renders, and has a hit outline but no collision. The outline is built
 * from the block entity's pixel offset and spin, so the outline moves with the anchor inside the
 * block.
 */
package dev.torbevia.content;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class CordAnchorBlock extends Block implements EntityBlock {
  public static final EnumProperty<net.minecraft.core.Direction> FACING = DirectionalBlock.FACING;

  public CordAnchorBlock(Properties properties) {
    super(properties);
    // A new anchor points up until placement sets its facing.
    registerDefaultState(stateDefinition.any().setValue(FACING, net.minecraft.core.Direction.UP));
  }

  @Override
  protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    builder.add(FACING);
  }

  @Nullable
  @Override
  public BlockState getStateForPlacement(BlockPlaceContext context) {
    // The anchor points out of the face that was clicked, so any of the six directions is
    // possible.
    return defaultBlockState().setValue(FACING, context.getClickedFace());
  }

  @Override
  protected RenderShape getRenderShape(BlockState state) {
    // No baked block model is drawn; the anchor is drawn only by its block entity renderer.
    return RenderShape.ENTITYBLOCK_ANIMATED;
  }

  // The outline follows the anchor's offset and spin inside the block.
  @Override
  protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
    // Before the block entity exists, or if another one sits here, the outline uses zero offset
    // and zero spin.
    AABB bounds = level.getBlockEntity(pos) instanceof CordAnchorBlockEntity anchor
        ? CordAnchorBlockEntity.bounds(state.getValue(FACING), anchor.offsetU(), anchor.offsetV(), anchor.spin())
        : CordAnchorBlockEntity.bounds(state.getValue(FACING), 0, 0, 0);
    return Shapes.create(bounds);
  }

  @Override
  protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
    // An empty collision shape lets entities pass through the anchor, while the outline above can
    // still be targeted.
    return Shapes.empty();
  }

  @Override
  public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
    return new CordAnchorBlockEntity(pos, state);
  }
}
