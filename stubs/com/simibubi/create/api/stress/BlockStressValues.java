// Stand-in for Create: registered stress impacts and capacities per block.
package com.simibubi.create.api.stress;

import com.simibubi.create.api.registry.SimpleRegistry;

import java.util.function.DoubleSupplier;

import net.minecraft.world.level.block.Block;

public final class BlockStressValues {
    public static final SimpleRegistry<Block, DoubleSupplier> IMPACTS = SimpleRegistry.create();
    public static final SimpleRegistry<Block, DoubleSupplier> CAPACITIES = SimpleRegistry.create();

    private BlockStressValues() {}

    public static double getImpact(Block block) {
        DoubleSupplier v = IMPACTS.get(block);
        return v == null ? 0 : v.getAsDouble();
    }

    public static double getCapacity(Block block) {
        DoubleSupplier v = CAPACITIES.get(block);
        return v == null ? 0 : v.getAsDouble();
    }
}
