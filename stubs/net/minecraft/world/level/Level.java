// Stand-in for Minecraft 1.21.1: a level holding blocks, block entities and entities in maps (Level).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.BlockCapability;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    /** Vanilla's order for neighbour updates and shape updates. */
    private static final Direction[] UPDATE_ORDER = {Direction.WEST, Direction.EAST, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH};

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    protected final Map<BlockPos, BlockState> blocks = new HashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    /** Block entities whose onLoad runs at the start of the next block entity tick, as NeoForge does. */
    protected final Set<BlockEntity> freshBlockEntities = new LinkedHashSet<>();
    protected final List<Entity> entities = new ArrayList<>();
    protected long gameTime;

    protected Level(boolean clientSide) { this(clientSide, OVERWORLD); }

    protected Level(boolean clientSide, ResourceKey<Level> dimension) {
        this.isClientSide = clientSide;
        this.dimension = dimension;
    }

    @Override public boolean isClientSide() { return isClientSide; }
    public ResourceKey<Level> dimension() { return dimension; }
    public MinecraftServer getServer() { return null; }
    @Override public long getGameTime() { return gameTime; }
    public RegistryAccess registryAccess() { return RegistryAccess.BUILTIN; }
    public <T> HolderLookup<T> holderLookup(ResourceKey<? extends Registry<? extends T>> key) { return registryAccess().lookupOrThrow(key); }
    public RecipeManager getRecipeManager() { return getServer() == null ? null : getServer().getRecipeManager(); }

    /** NeoForge's ILevelExtension: asks the capability's providers for the block entity at pos. */
    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, C context) {
        return capability.getCapability(this, pos, null, null, context);
    }

    // ---- blocks

    /** The state of a position nothing was stored at: air, or a generated floor in subclasses. */
    protected BlockState baseState(int x, int y, int z) { return Blocks.AIR.defaultBlockState(); }
    /** The highest y whose base state is not air, or below the build height if none. */
    protected int baseTop(int x, int z) { return getMinBuildHeight() - 1; }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState s = blocks.get(pos);
        return s != null ? s : baseState(pos.getX(), pos.getY(), pos.getZ());
    }

    @Override public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }
    /**
     * Every position counts as loaded here, even outside the build height; Minecraft checks the
     * build limits and whether the chunk is loaded.
     */
    public boolean isLoaded(BlockPos pos) { return true; }
    /**
     * A new chunk object is made on each call here, so two calls never return the same instance,
     * while Minecraft hands back the loaded chunk.
     */
    public LevelChunk getChunkAt(BlockPos pos) { return new LevelChunk(this, new ChunkPos(pos)); }
    public LevelChunk getChunk(int x, int z) { return new LevelChunk(this, new ChunkPos(x, z)); }

    /**
     * The heightmap type is ignored here and every non-air block counts, whereas Minecraft's types
     * differ: MOTION_BLOCKING, for one, passes over blocks that neither block motion nor hold
     * fluid.
     */
    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        int top = getMinBuildHeight();
        for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
            BlockPos p = e.getKey();
            if (p.getX() == x && p.getZ() == z && p.getY() >= top && !e.getValue().isAir()) top = p.getY() + 1;
        }
        for (int y = baseTop(x, z); y >= top; y--)
            if (!getBlockState(new BlockPos(x, y, z)).isAir()) return y + 1;
        return top;
    }

    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags, 512); }

    /**
     * No build-height check happens here, so a block can be stored at any y; Minecraft refuses
     * positions outside the build height and returns false.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        if (state == baseState(pos.getX(), pos.getY(), pos.getZ())) blocks.remove(pos);
        else blocks.put(pos, state);
        // Sable: a sub-level's plot grows to take in a block placed on it
        var on = state.isAir() ? null : dev.ryanhcode.sable.api.sublevel.SubLevelContainer.getContainer(this).getContaining(pos.getX(), pos.getZ());
        if (on != null) on.getPlot().expandTo(pos);
        boolean moving = (flags & Block.UPDATE_MOVE_BY_PISTON) != 0;
        if (!isClientSide) old.onRemove(this, pos, state, moving);
        else if (!old.is(state.getBlock()) && old.hasBlockEntity()) removeBlockEntity(pos);
        if (getBlockState(pos) != state) return false;
        if (!isClientSide) state.onPlace(this, pos, old, moving);
        if (state.hasBlockEntity() && getBlockState(pos) == state) {
            BlockEntity be = blockEntities.get(pos);
            if (be != null && !old.is(state.getBlock()) && !be.getType().isValid(state)) {
                removeBlockEntity(pos);
                be = null;
            }
            if (be == null) {
                be = ((EntityBlock) state.getBlock()).newBlockEntity(pos, state);
                if (be != null) setBlockEntity(be);
            } else be.setBlockState(state);
        }
        if ((flags & Block.UPDATE_CLIENTS) != 0) sendBlockUpdated(pos, old, state, flags);
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) updateNeighborsAt(pos, old.getBlock());
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
            int next = flags & ~(Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS);
            // Shape updates reuse UPDATE_ORDER here, while Minecraft sends them west, east, north,
            // south, down, up, and no indirect neighbour shape updates are made here either.
            for (Direction d : UPDATE_ORDER) {
                BlockPos np = pos.relative(d);
                BlockState n = getBlockState(np);
                BlockState updated = n.updateShape(d.getOpposite(), state, this, np, pos);
                if (updated == n) continue;
                if (updated.isAir()) {
                    if (!isClientSide) destroyBlock(np, (next & Block.UPDATE_SUPPRESS_DROPS) == 0, null, recursionLeft - 1);
                } else setBlock(np, updated, next, recursionLeft - 1);
            }
        }
        return true;
    }

    public boolean removeBlock(BlockPos pos, boolean moving) {
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL | (moving ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    public boolean destroyBlock(BlockPos pos, boolean drop) { return destroyBlock(pos, drop, null); }
    public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker) { return destroyBlock(pos, drop, breaker, 512); }

    /** Drops are the block's own item (the stand-in has no loot tables). */
    public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (drop && !state.getBlock().properties().noLootTable)
            Block.popResource(this, pos, new ItemStack(state.getBlock().asItem()));
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL, recursionLeft);
    }

    /** Client sync: nothing to send in the stand-in. */
    public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState now, int flags) {}

    public void updateNeighborsAt(BlockPos pos, Block source) {
        for (Direction d : UPDATE_ORDER) neighborChanged(pos.relative(d), source, pos);
    }

    public void neighborChanged(BlockPos pos, Block source, BlockPos from) {
        getBlockState(pos).handleNeighborChanged(this, pos, source, from, false);
    }

    // ---- block entities

    @Override public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    public void setBlockEntity(BlockEntity be) {
        BlockPos pos = be.getBlockPos();
        if (!getBlockState(pos).hasBlockEntity()) return;
        be.setLevel(this);
        be.clearRemoved();
        BlockEntity old = blockEntities.put(pos, be);
        if (old != null && old != be) {
            old.setRemoved();
            freshBlockEntities.remove(old);
        }
        freshBlockEntities.add(be);
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos);
        if (be != null) {
            be.setRemoved();
            freshBlockEntities.remove(be);
        }
    }

    /** Glue: a snapshot of the loaded block entities. */
    public List<BlockEntity> blockEntities() { return new ArrayList<>(blockEntities.values()); }

    /** Runs pending onLoad calls, then every block entity's ticker from its block's getTicker. */
    public void tickBlockEntities() {
        List<BlockEntity> fresh = new ArrayList<>(freshBlockEntities);
        freshBlockEntities.clear();
        for (BlockEntity be : fresh) if (!be.isRemoved()) be.onLoad();
        for (BlockEntity be : blockEntities()) {
            if (be.isRemoved() || blockEntities.get(be.getBlockPos()) != be) continue;
            BlockState state = getBlockState(be.getBlockPos());
            if (state.getBlock() instanceof EntityBlock eb) tick(eb, state, be);
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tick(EntityBlock block, BlockState state, BlockEntity be) {
        BlockEntityTicker<T> ticker = block.getTicker(this, state, (net.minecraft.world.level.block.entity.BlockEntityType<T>) be.getType());
        if (ticker != null) ticker.tick(this, be.getBlockPos(), state, (T) be);
    }

    // ---- redstone

    /** Glue: signals a stood-in mod feeds into block faces (Drive-by-Wire's wires); null when none. */
    public static SignalHook signalHook;

    public interface SignalHook { int signal(Level level, BlockPos pos, Direction dir); }

    public int getDirectSignal(BlockPos pos, Direction dir) { return getBlockState(pos).getDirectSignal(this, pos, dir); }

    public int getDirectSignalTo(BlockPos pos) {
        int best = 0;
        for (Direction d : Direction.values()) {
            best = Math.max(best, getDirectSignal(pos.relative(d), d));
            if (best >= 15) break;
        }
        return best;
    }

    public int getSignal(BlockPos pos, Direction dir) {
        BlockState state = getBlockState(pos);
        int signal = state.getSignal(this, pos, dir);
        if (signalHook != null) signal = Math.max(signal, signalHook.signal(this, pos, dir));
        return state.isRedstoneConductor(this, pos) ? Math.max(signal, getDirectSignalTo(pos)) : signal;
    }

    public boolean hasNeighborSignal(BlockPos pos) {
        for (Direction d : Direction.values()) if (getSignal(pos.relative(d), d) > 0) return true;
        return false;
    }

    public int getBestNeighborSignal(BlockPos pos) {
        int best = 0;
        for (Direction d : Direction.values()) {
            best = Math.max(best, getSignal(pos.relative(d), d));
            if (best >= 15) break;
        }
        return best;
    }

    // ---- entities

    public boolean addFreshEntity(Entity entity) {
        // Always true here, even for an entity already in the list; on the server Minecraft
        // refuses an entity whose UUID is already present and returns false.
        if (!entities.contains(entity)) entities.add(entity);
        return true;
    }

    /** The live entities of this level, players included. */
    public List<Entity> getAllEntities() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) if (!e.isRemoved()) out.add(e);
        return out;
    }

    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof Player p && !p.isRemoved()) out.add(p);
        return out;
    }

    /**
     * Spectators are included here; Minecraft's two-argument form filters them out with
     * EntitySelector.NO_SPECTATORS.
     */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : getAllEntities())
            if (type.isInstance(e) && e.getBoundingBox().intersects(box) && filter.test(type.cast(e))) out.add(type.cast(e));
        return out;
    }

    public Player getNearestPlayer(double x, double y, double z, double distance, Predicate<Entity> filter) {
        Player best = null;
        double bestSq = -1;
        for (Player p : players()) {
            if (filter != null && !filter.test(p)) continue;
            double d = p.distanceToSqr(x, y, z);
            if ((distance < 0 || d < distance * distance) && (bestSq < 0 || d < bestSq)) {
                best = p;
                bestSq = d;
            }
        }
        return best;
    }

    /** Ticks every live entity, then forgets the removed ones. */
    protected void tickEntities() {
        for (Entity e : new ArrayList<>(entities)) if (!e.isRemoved()) e.tick();
        entities.removeIf(Entity::isRemoved);
    }

    // ---- sounds and particles: dropped, nothing is heard or drawn

    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void addParticle(net.minecraft.core.particles.ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}
}
