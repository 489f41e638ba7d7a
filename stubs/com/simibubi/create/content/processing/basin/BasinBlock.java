// Stand-in for Create: the basin block.
package com.simibubi.create.content.processing.basin;

import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Links only the block entity; Create's basin block also handles use and shape.
 */
public class BasinBlock extends Block implements IBE<BasinBlockEntity> {
    public BasinBlock(Properties properties) {
        super(properties);
    }

    @Override public Class<BasinBlockEntity> getBlockEntityClass() { return BasinBlockEntity.class; }

    @Override public BlockEntityType<? extends BasinBlockEntity> getBlockEntityType() { return AllBlockEntityTypes.BASIN; }
}
