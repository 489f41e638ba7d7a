// Stand-in for Minecraft 1.21.1: the server level's chunks, every one loaded (ServerChunkCache).
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level) { this.level = level; }

    public LevelChunk getChunkNow(int x, int z) { return level.getChunk(x, z); }
}
