// Stand-in for Minecraft 1.21.1: read and write access to a level (LevelAccessor).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelAccessor extends LevelReader {
    boolean setBlock(BlockPos pos, BlockState state, int flags);
    long getGameTime();
}
