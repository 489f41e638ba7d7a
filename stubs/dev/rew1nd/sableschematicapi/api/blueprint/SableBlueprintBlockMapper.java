// Stand-in for the Sable schematic API: per block entity type hooks into blueprint save and place.
package dev.rew1nd.sableschematicapi.api.blueprint;

import net.minecraft.nbt.CompoundTag;

public interface SableBlueprintBlockMapper {
    default CompoundTag save(BlueprintBlockSaveContext ctx, CompoundTag tag) {
        return tag;
    }

    default void beforeLoadBlockEntity(BlueprintBlockPlaceContext ctx, CompoundTag tag) {
    }
}
