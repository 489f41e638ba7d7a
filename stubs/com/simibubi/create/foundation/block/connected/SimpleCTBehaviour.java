// Stand-in for Create: one connected-texture entry on every face.
package com.simibubi.create.foundation.block.connected;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public class SimpleCTBehaviour extends ConnectedTextureBehaviour {
    protected final CTSpriteShiftEntry shift;

    public SimpleCTBehaviour(CTSpriteShiftEntry shift) {
        this.shift = shift;
    }

    @Override
    public CTSpriteShiftEntry getShift(BlockState state, Direction direction) {
        return shift;
    }
}
