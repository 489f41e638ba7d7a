// Stand-in for Create: the mechanical mixer (a rotating block turning about Y; mixes nothing here).
package com.simibubi.create.content.kinetics.mixer;

import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.content.kinetics.base.KineticBlock;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class MechanicalMixerBlock extends KineticBlock implements IBE<KineticBlockEntity> {
    public MechanicalMixerBlock(Properties properties) {
        super(properties);
    }

    @Override public Direction.Axis getRotationAxis(BlockState state) { return Direction.Axis.Y; }

    @Override public Class<KineticBlockEntity> getBlockEntityClass() { return KineticBlockEntity.class; }

    /**
     * Create gives the mixer its own mixing block entity type; this stub uses the plain kinetic
     * one.
     */
    @Override public BlockEntityType<? extends KineticBlockEntity> getBlockEntityType() { return AllBlockEntityTypes.KINETIC; }
}
