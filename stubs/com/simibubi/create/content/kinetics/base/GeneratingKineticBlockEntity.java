// Stand-in for Create: a rotating block entity that makes its own speed and stress capacity.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class GeneratingKineticBlockEntity extends KineticBlockEntity {
    public GeneratingKineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public float getGeneratedSpeed() { return 0; }

    /** Takes on the generated speed and offers this generator's capacity to its own network. */
    public void updateGeneratedRotation() {
        // Neighbours are not updated here; Create's version reattaches the block and spreads the
        // new speed.
        float previous = speed;
        speed = getGeneratedSpeed();
        getOrCreateNetwork().updateCapacityFor(this, calculateAddedStressCapacity());
        if (previous != speed) onSpeedChanged(previous);
        setChanged();
    }
}
