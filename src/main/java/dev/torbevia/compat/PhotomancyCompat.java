package dev.torbevia.compat;

import dev.torbevia.TorbeVia;
import dev.torbevia.ModContent;
import dev.torbevia.walker.WalkerCopy;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockPlaceContext;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockSaveContext;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintBlockMapper;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintMapperRegistry;
import dev.rew1nd.sableschematicapi.api.blueprint.SubLevelSaveFrame;
import dev.rew1nd.sableschematicapi.blueprint.SableBlueprint;
import dev.rew1nd.sableschematicapi.blueprint.SableBlueprintExporter;
import dev.rew1nd.sableschematicapi.blueprint.SableBlueprintPlacer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.Vec3;

/**
 * Photomancy (Sable Schematic API) bridge: a walker can be saved as a
 * blueprint and pasted elsewhere.
 */
public final class PhotomancyCompat {

    /**
     * Namespaced so it cannot clash with the block entity's own keys. It is removed again before
     * the entity loads.
     */
    private static final String FRAMES = "let_it_walk:blueprint_frames";

    private PhotomancyCompat() {
    }

    public static void register() {
        // Reference the Core only under Create.
        if (ModContent.CREATE) register(ModContent.WALKER_CORE_BE.get());
        register(ModContent.CONNECTOR_BLOCK_BE.get());
        registerJoints();
    }

    /**
     * Saves the frames of the session's sub-levels with the block, so that on
     * paste the block can work out how far each one moved.
     */
    private static void register(BlockEntityType<?> type) {
        SableBlueprintMapperRegistry.register(type, new SableBlueprintBlockMapper() {
            // Saves every frame of the save session, not only the ones this block refers to. Each
            // frame keeps its source id, its blueprint id and its block origin.
            public CompoundTag save(BlueprintBlockSaveContext ctx, CompoundTag tag) {
                ListTag frames = new ListTag();
                for (SubLevelSaveFrame f : ctx.session().frames()) {
                    CompoundTag t = new CompoundTag();
                    t.putUUID("uuid", f.sourceUuid());
                    t.putInt("id", f.blueprintId());
                    // Packed with asLong and read back with BlockPos.of when pasting.
                    t.putLong("origin", f.blocksOrigin().asLong());
                    frames.add(t);
                }
                tag.put(FRAMES, frames);
                return tag;
            }

            public void beforeLoadBlockEntity(BlueprintBlockPlaceContext ctx, CompoundTag tag) {
                remapCore(ctx, tag);
            }
        });
    }

    /** Remaps a joint's child sub-level to its pasted copy, or drops it if there is none. */
    private static void registerJoints() {
        SableBlueprintMapperRegistry.register(ModContent.LEG_JOINT_BE.get(), new SableBlueprintBlockMapper() {
            public void beforeLoadBlockEntity(BlueprintBlockPlaceContext ctx, CompoundTag tag) {
                if (!tag.hasUUID("child")) return;
                // Returns null when the child sub-level was not pasted. In that case the key is
                // dropped so the joint does not point at the source.
                UUID child = ctx.mapSubLevel(tag.getUUID("child"));
                if (child != null) tag.putUUID("child", child);
                else tag.remove("child");
            }
        });
        TorbeVia.LOGGER.info("Sable Photomancy found: walkers can be saved and pasted as blueprints");
    }

    /**
     * Exports a blueprint of the area around {@code from} and places it at
     * {@code to}; returns the number of placed sub-levels.
     */
    public static int copy(ServerLevel level, Vec3 from, double radius, Vec3 to) {
        SableBlueprint blueprint = SableBlueprintExporter.export(level, from, radius);
        return SableBlueprintPlacer.place(level, blueprint, to).placedSubLevels();
    }

    private static void remapCore(BlueprintBlockPlaceContext ctx, CompoundTag tag) {
        // Frames the Core was holding: where each one sits in the new structure,
        // measured from where it sat in the old one.
        Map<UUID, Vec3> shift = new HashMap<>();
        // A missing key gives an empty list, which leaves the shift map empty.
        for (net.minecraft.nbt.Tag element : tag.getList(FRAMES, Tag.TAG_COMPOUND)) {
            CompoundTag f = (CompoundTag) element;
            BlockPos now = ctx.session().placedBlockOrigin(f.getInt("id"));
            if (now == null) continue; // that structure did not come along
            BlockPos was = BlockPos.of(f.getLong("origin"));
            // Example: origin was (10, 64, 10) and is now (110, 64, -20), so the shift is (100, 0,
            // -30).
            shift.put(f.getUUID("uuid"), Vec3.atLowerCornerOf(now.subtract(was)));
        }
        // Removed before loading so the key does not stay in the pasted entity's data.
        tag.remove(FRAMES);

        // Lookups for frames that were not pasted return null from the map.
        WalkerCopy.remapCore(tag, shift::get, ctx::mapSubLevel);
        WalkerCopy.freshCopy(tag);
    }
}
