// Stand-in for Create: a basin holding 9 item slots and one 1000 mB tank (no processing here).
package com.simibubi.create.content.processing.basin;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import net.neoforged.neoforge.items.ItemStackHandler;

public class BasinBlockEntity extends SmartBlockEntity {
    public final ItemStackHandler inputInventory = new ItemStackHandler(9) {
        @Override protected void onContentsChanged(int slot) { setChanged(); }
    };
    /**
     * Create's basin has two input tanks and separate outputs; this stub keeps one tank.
     */
    public final FluidTank inputTank = new FluidTank(1000) {
        @Override protected void onContentsChanged() { setChanged(); }
    };

    public BasinBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.put("InputItems", inputInventory.serializeNBT(registries));
        tag.put("InputTank", inputTank.writeToNBT(registries, new CompoundTag()));
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        inputInventory.deserializeNBT(registries, tag.getCompound("InputItems"));
        inputTank.readFromNBT(registries, tag.getCompound("InputTank"));
    }
}
