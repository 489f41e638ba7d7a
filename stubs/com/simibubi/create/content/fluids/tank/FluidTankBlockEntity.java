// Stand-in for Create: a single-block fluid tank of 8 buckets that fills and drains for real.
package com.simibubi.create.content.fluids.tank;

import com.simibubi.create.content.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

public class FluidTankBlockEntity extends SmartBlockEntity implements IHaveGoggleInformation {
    /**
     * Fixed here; Create takes the per-block capacity from its config and scales it by the tank's
     * size.
     */
    public static final int CAPACITY = 8000;

    public final FluidTank tankInventory = new FluidTank(CAPACITY) {
        @Override protected void onContentsChanged() { setChanged(); }
    };

    public FluidTankBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.put("TankContent", tankInventory.writeToNBT(registries, new CompoundTag()));
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        tankInventory.readFromNBT(registries, tag.getCompound("TankContent"));
    }
}
