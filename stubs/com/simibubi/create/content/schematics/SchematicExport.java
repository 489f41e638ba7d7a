// Stand-in for Create: saves the blocks of a box (states and safe block entity data) to a schematic file.
package com.simibubi.create.content.schematics;

import com.simibubi.create.foundation.utility.BlockHelper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class SchematicExport {
    private SchematicExport() {}

    public record SchematicExportResult(Path file, Path dir, String fileName, boolean overwritten, BlockPos origin, BlockPos bounds) {}

    /** Writes dir/fileName.nbt; null if it exists and overwrite is false, or on an I/O error. */
    @Nullable
    public static SchematicExportResult saveSchematic(Path dir, String fileName, boolean overwrite, Level level, BlockPos first, BlockPos second) {
        BlockPos min = new BlockPos(Math.min(first.getX(), second.getX()), Math.min(first.getY(), second.getY()), Math.min(first.getZ(), second.getZ()));
        BlockPos max = new BlockPos(Math.max(first.getX(), second.getX()), Math.max(first.getY(), second.getY()), Math.max(first.getZ(), second.getZ()));
        BlockPos size = max.subtract(min).offset(1, 1, 1);
        if (!fileName.endsWith(".nbt")) fileName += ".nbt";
        Path file = dir.resolve(fileName);
        boolean exists = Files.exists(file);
        if (exists && !overwrite) return null;
        // Create builds a structure template here, with a palette and entities; this stub writes
        // only the size and a flat block list.
        ListTag blocks = new ListTag();
        for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) continue;
            CompoundTag entry = new CompoundTag();
            entry.put("pos", intList(pos.getX() - min.getX(), pos.getY() - min.getY(), pos.getZ() - min.getZ()));
            entry.put("state", NbtUtils.writeBlockState(state));
            CompoundTag data = BlockHelper.prepareBlockEntityData(level, state, level.getBlockEntity(pos));
            if (data != null) entry.put("nbt", data);
            blocks.add(entry);
        }
        CompoundTag tag = new CompoundTag();
        tag.put("size", intList(size.getX(), size.getY(), size.getZ()));
        tag.put("blocks", blocks);
        try {
            Files.createDirectories(dir);
            NbtIo.writeCompressed(tag, file);
        } catch (IOException e) {
            return null;
        }
        return new SchematicExportResult(file, dir, fileName, exists, min, size);
    }

    static ListTag intList(int... values) {
        ListTag list = new ListTag();
        for (int v : values) list.add(IntTag.valueOf(v));
        return list;
    }
}
