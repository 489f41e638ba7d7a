// Stand-in for Create: the mechanical pump (a rotating block facing FACING; moves no fluid here).
package com.simibubi.create.content.fluids.pump;

import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class PumpBlock extends DirectionalKineticBlock implements IBE<KineticBlockEntity> {
    public PumpBlock(Properties properties) {
        super(properties);
    }

    /** The shaft enters from the side, across the flow. */
    @Override
    public boolean hasShaftTowards(LevelReader world, BlockPos pos, BlockState state, Direction face) {
        return face.getAxis() != state.getValue(FACING).getAxis();
    }

    @Override public Class<KineticBlockEntity> getBlockEntityClass() { return KineticBlockEntity.class; }

    /**
     * Uses the shared kinetic type here; Create's pump has its own block entity that moves fluid.
     */
    @Override public BlockEntityType<? extends KineticBlockEntity> getBlockEntityType() { return AllBlockEntityTypes.KINETIC; }
}
