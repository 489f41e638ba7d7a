package dev.torbevia.walker;

import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Remembers which physics sub-level is a Walker, and where its core is.
 *
 * <p>Two indexes: {@code CORES} maps sub-level ids to core positions, and
 * {@code BY_ID} maps walker ids to the dimension and position of their core.
 */
public final class WalkerTracker {

    private static final Map<UUID, BlockPos> CORES = new ConcurrentHashMap<>();
    /** Walker id -> dimension and position of its core. */
    private static final Map<UUID, Located> BY_ID = new ConcurrentHashMap<>();

    /** A walker's address: which dimension, which core position. */
    public record Located(ResourceKey<Level> level, BlockPos pos) {
    }

    public static void trackId(UUID walkerId, Level level, BlockPos corePos) {
        // Stored as an immutable copy so a reused mutable position cannot change the entry later.
        BY_ID.put(walkerId, new Located(level.dimension(), corePos.immutable()));
    }

    @Nullable
    public static Located find(UUID walkerId) {
        return BY_ID.get(walkerId);
    }

    private WalkerTracker() {
    }

    public static void track(SubLevel subLevel, BlockPos corePos) {
        CORES.put(subLevel.getUniqueId(), corePos.immutable());
    }

    /** Drops every entry that points at the given core. */
    public static void forget(BlockPos corePos) {
        // Matches by value across all entries. In BY_ID only the position is compared, so an entry
        // at the same position in another dimension is dropped too.
        CORES.values().removeIf(corePos::equals);
        BY_ID.values().removeIf(located -> located.pos.equals(corePos));
    }

    @Nullable
    public static BlockPos coreOf(SubLevel subLevel) {
        return CORES.get(subLevel.getUniqueId());
    }

    /**
     * Hull ids are checked first, then the leg segments of every tracked core. Cores in unloaded
     * chunks are skipped, so their segments report false. The HashSet copy iterates each core
     * position once, over a snapshot of the map.
     */
    public static boolean isWalkerBody(Level level, UUID body) {
        if (CORES.containsKey(body)) return true;
        for (BlockPos core : new HashSet<>(CORES.values())) {
            WalkerCoreBlockEntity be = level.isLoaded(core)
                    ? WalkerCoreBlockEntity.at(level, core) : null;
            if (be == null) continue;
            for (LegRuntime leg : be.legs) {
                if (leg.built.segments.contains(body)) return true;
            }
        }
        return false;
    }

    public static String debug() {
        return CORES.toString();
    }

    public static void clear() {
        CORES.clear();
        BY_ID.clear();
    }
}
