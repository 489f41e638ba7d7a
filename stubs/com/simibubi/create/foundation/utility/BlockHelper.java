// Stand-in for Create: block helpers (here the block entity data a schematic places).
package com.simibubi.create.foundation.utility;

import com.simibubi.create.api.schematic.nbt.SafeNbtWriterRegistry;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class BlockHelper {
    private BlockHelper() {}

    /** The block entity's data as a schematic keeps it: through its registered safe writer if it
     *  has one, else its full save. Null without a block entity. */
    @Nullable
    public static CompoundTag prepareBlockEntityData(Level level, BlockState state, @Nullable BlockEntity be) {
        if (be == null) return null;
        SafeNbtWriterRegistry.SafeNbtWriter writer = SafeNbtWriterRegistry.REGISTRY.get(be.getType());
        // This stub returns the data as saved; Create then passes it through its NBT processors,
        // which can strip fields or drop the data.
        if (writer == null) return be.saveWithFullMetadata(level.registryAccess());
        CompoundTag tag = new CompoundTag();
        writer.writeSafe(be, tag, level.registryAccess());
        return tag;
    }
}
