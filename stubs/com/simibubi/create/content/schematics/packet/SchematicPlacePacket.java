// Stand-in for Create: a creative player's request to place a deployed schematic at once.
package com.simibubi.create.content.schematics.packet;

import com.simibubi.create.AllDataComponents;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class SchematicPlacePacket {
    private final ItemStack stack;

    public SchematicPlacePacket(ItemStack stack) {
        this.stack = stack;
    }

    /** Places the schematic file named by the stack at its anchor, mirrored then rotated within its box. */
    public void handle(ServerPlayer player) {
        if (!player.isCreative() || !Boolean.TRUE.equals(stack.get(AllDataComponents.SCHEMATIC_DEPLOYED))) return;
        String file = stack.get(AllDataComponents.SCHEMATIC_FILE), owner = stack.get(AllDataComponents.SCHEMATIC_OWNER);
        BlockPos anchor = stack.get(AllDataComponents.SCHEMATIC_ANCHOR);
        if (file == null || owner == null || anchor == null) return;
        Rotation rotation = stack.getOrDefault(AllDataComponents.SCHEMATIC_ROTATION, Rotation.NONE);
        Mirror mirror = stack.getOrDefault(AllDataComponents.SCHEMATIC_MIRROR, Mirror.NONE);
        Path path = Paths.get("schematics", "uploaded", owner, file);
        CompoundTag tag;
        try {
            // Create places through its schematic printer from a structure template, entities
            // included; this stub reads only the size-and-blocks file that SchematicExport writes.
            tag = NbtIo.readCompressed(path, NbtAccounter.unlimitedHeap());
        } catch (IOException e) {
            return;
        }
        Level level = player.level();
        ListTag size = tag.getList("size", Tag.TAG_INT);
        int sx = size.getInt(0), sz = size.getInt(2);
        for (Tag t : tag.getList("blocks", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) t;
            ListTag p = entry.getList("pos", Tag.TAG_INT);
            int x = p.getInt(0), y = p.getInt(1), z = p.getInt(2);
            if (mirror == Mirror.FRONT_BACK) x = sx - 1 - x;
            else if (mirror == Mirror.LEFT_RIGHT) z = sz - 1 - z;
            int rx = x, rz = z;
            switch (rotation) {
                case CLOCKWISE_90 -> { rx = sz - 1 - z; rz = x; }
                case CLOCKWISE_180 -> { rx = sx - 1 - x; rz = sz - 1 - z; }
                case COUNTERCLOCKWISE_90 -> { rx = z; rz = sx - 1 - x; }
                default -> {}
            }
            BlockPos at = anchor.offset(rx, y, rz);
            BlockState state = NbtUtils.readBlockState(level.holderLookup(Registries.BLOCK), entry.getCompound("state"))
                    .mirror(mirror).rotate(rotation);
            level.setBlock(at, state, Block.UPDATE_ALL);
            BlockEntity be = level.getBlockEntity(at);
            if (be != null && entry.contains("nbt")) {
                CompoundTag data = entry.getCompound("nbt").copy();
                data.putInt("x", at.getX());
                data.putInt("y", at.getY());
                data.putInt("z", at.getZ());
                be.loadWithComponents(data, level.registryAccess());
                be.setChanged();
            }
        }
    }
}
