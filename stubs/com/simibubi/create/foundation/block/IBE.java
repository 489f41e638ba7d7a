// Stand-in for Create: a block that owns one block entity type and ticks it.
package com.simibubi.create.foundation.block;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public interface IBE<T extends BlockEntity> extends EntityBlock {
    Class<T> getBlockEntityClass();

    BlockEntityType<? extends T> getBlockEntityType();

    @Override
    default BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return getBlockEntityType().create(pos, state);
    }

    @Override
    default <S extends BlockEntity> BlockEntityTicker<S> getTicker(Level level, BlockState state, BlockEntityType<S> type) {
        return (l, p, s, be) -> { if (be instanceof SmartBlockEntity smart) smart.tick(); };
    }

    /** Call from a block's onRemove: a broken or replaced block destroys its block entity. */
    static void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState) {
        if (state.getBlock() == newState.getBlock()) return;
        // Create also removes the block entity from the level after destroying it; this stub does
        // not.
        if (level.getBlockEntity(pos) instanceof SmartBlockEntity be) be.destroy();
    }
}
