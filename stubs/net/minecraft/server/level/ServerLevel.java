// Stand-in for Minecraft 1.21.1: the server's overworld on a superflat floor (ServerLevel).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    /** The floor covers |x| and |z| below this; sub-level plots live beyond it. */
    private static final int FLOOR_LIMIT = 1_000_000;
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final Set<ChunkPos> forcedChunks = new HashSet<>();

    public ServerLevel(MinecraftServer server) {
        super(false, OVERWORLD);
        this.server = server;
    }

    @Override public MinecraftServer getServer() { return server; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    public BlockPos getSharedSpawnPos() { return new BlockPos(0, -60, 0); }

    /** Superflat: bedrock at y=-64, dirt at -63..-62, grass at -61. */
    @Override
    protected BlockState baseState(int x, int y, int z) {
        if (y < -64 || y > -61 || Math.abs(x) >= FLOOR_LIMIT || Math.abs(z) >= FLOOR_LIMIT) return Blocks.AIR.defaultBlockState();
        return (y == -64 ? Blocks.BEDROCK : y == -61 ? Blocks.GRASS_BLOCK : Blocks.DIRT).defaultBlockState();
    }

    @Override
    protected int baseTop(int x, int z) { return Math.abs(x) >= FLOOR_LIMIT || Math.abs(z) >= FLOOR_LIMIT ? getMinBuildHeight() - 1 : -61; }

    /** Game time + 1, then block entities (onLoad and tickers), then entities. */
    public void tick(BooleanSupplier hasTimeLeft) {
        gameTime++;
        tickBlockEntities();
        tickEntities();
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<ServerPlayer> players() { return (List<ServerPlayer>) (List<?>) new ArrayList<>(super.players()); }

    public boolean setChunkForced(int x, int z, boolean forced) {
        // Only the set changes here, while the game also adds or removes a ticket that keeps the
        // chunk loaded.
        return forced ? forcedChunks.add(new ChunkPos(x, z)) : forcedChunks.remove(new ChunkPos(x, z));
    }
}
