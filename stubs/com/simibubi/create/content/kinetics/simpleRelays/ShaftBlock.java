// Stand-in for Create: the shaft, which carries rotation along its axis.
package com.simibubi.create.content.kinetics.simpleRelays;

import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.base.RotatedPillarKineticBlock;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.world.level.block.entity.BlockEntityType;

public class ShaftBlock extends RotatedPillarKineticBlock implements IBE<KineticBlockEntity> {
    public ShaftBlock(Properties properties) {
        super(properties);
    }

    @Override public Class<KineticBlockEntity> getBlockEntityClass() { return KineticBlockEntity.class; }

    /**
     * Create uses its bracketed kinetic block entity type for shafts.
     */
    @Override public BlockEntityType<? extends KineticBlockEntity> getBlockEntityType() { return AllBlockEntityTypes.KINETIC; }
}
