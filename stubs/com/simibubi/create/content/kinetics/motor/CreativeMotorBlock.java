// Stand-in for Create: the creative motor block.
package com.simibubi.create.content.kinetics.motor;

import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Unlike Create's motor, no shape of its own and no shaft-facing placement are given here.
 */
public class CreativeMotorBlock extends DirectionalKineticBlock implements IBE<CreativeMotorBlockEntity> {
    public CreativeMotorBlock(Properties properties) {
        super(properties);
    }

    @Override public Class<CreativeMotorBlockEntity> getBlockEntityClass() { return CreativeMotorBlockEntity.class; }

    @Override public BlockEntityType<? extends CreativeMotorBlockEntity> getBlockEntityType() { return AllBlockEntityTypes.MOTOR; }
}
