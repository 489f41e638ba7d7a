// Stand-in for Minecraft 1.21.1: a 16x16 column view onto the level's maps (LevelChunk).
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;

    public LevelChunk(Level level, ChunkPos pos) { this.level = level; this.pos = pos; }

    /** The block entities standing in this column, by position. */
    public Map<BlockPos, BlockEntity> getBlockEntities() {
        // A fresh copy on each call, while Minecraft returns the chunk's own live map.
        Map<BlockPos, BlockEntity> out = new LinkedHashMap<>();
        for (BlockEntity be : level.blockEntities()) {
            BlockPos p = be.getBlockPos();
            if (p.getX() >> 4 == pos.x && p.getZ() >> 4 == pos.z) out.put(p, be);
        }
        return out;
    }
}
