// Stand-in for Minecraft 1.21.1: a saved structure, holding its size and block palette (StructureTemplate).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderGetter;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class StructureTemplate {
    private Vec3i size = Vec3i.ZERO;
    private final List<BlockState> palette = new ArrayList<>();

    public Vec3i getSize() { return size; }

    public void load(HolderGetter<Block> blocks, CompoundTag tag) {
        ListTag s = tag.getList("size", Tag.TAG_INT);
        size = s.size() == 3 ? new Vec3i(s.getInt(0), s.getInt(1), s.getInt(2)) : Vec3i.ZERO;
        palette.clear();
        ListTag p = tag.getList("palette", Tag.TAG_COMPOUND);
        // Only size and one palette are read; Minecraft also reads the palettes list, block
        // positions and entities.
        for (int i = 0; i < p.size(); i++) palette.add(NbtUtils.readBlockState(blocks, p.getCompound(i)));
    }
}
