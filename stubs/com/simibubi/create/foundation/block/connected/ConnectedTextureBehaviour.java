// Stand-in for Create: decides which connected-texture entry a face uses.
package com.simibubi.create.foundation.block.connected;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public abstract class ConnectedTextureBehaviour {
    @Nullable
    public abstract CTSpriteShiftEntry getShift(BlockState state, Direction direction);
}
