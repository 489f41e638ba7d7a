// Stand-in for Minecraft 1.21.1: read access to a level (LevelReader).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelReader extends BlockGetter {
    boolean isClientSide();
    int getHeight(Heightmap.Types type, int x, int z);
    /**
     * Always true in this stub, while Minecraft answers false where the chunk is not loaded.
     */
    default boolean hasChunkAt(BlockPos pos) { return true; }
    default int getMinBuildHeight() { return -64; }
}
