// Stand-in for Minecraft 1.21.1: NBT helpers for UUIDs and block states (NbtUtils).
package net.minecraft.nbt;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

public final class NbtUtils {
    private NbtUtils() {}

    public static IntArrayTag createUUID(UUID id) {
        long hi = id.getMostSignificantBits(), lo = id.getLeastSignificantBits();
        return new IntArrayTag(new int[] { (int) (hi >> 32), (int) hi, (int) (lo >> 32), (int) lo });
    }
    public static UUID loadUUID(Tag tag) {
        if (!(tag instanceof IntArrayTag a) || a.size() != 4)
            throw new IllegalArgumentException("Expected UUID-Tag to be of type int array of length 4, but found " + tag);
        int[] v = a.getAsArray();
        return new UUID((long) v[0] << 32 | v[1] & 0xFFFFFFFFL, (long) v[2] << 32 | v[3] & 0xFFFFFFFFL);
    }

    // {Name: "ns:path", Properties: {name: value}}, as the game stores block states.
    public static CompoundTag writeBlockState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        Map<Property<?>, Comparable<?>> values = state.getValues();
        if (!values.isEmpty()) {
            CompoundTag props = new CompoundTag();
            values.forEach((p, v) -> props.putString(p.getName(), valueName(p, v)));
            tag.put("Properties", props);
        }
        return tag;
    }

    // Unknown names give air; unknown or invalid properties keep the default value.
    public static BlockState readBlockState(HolderGetter<Block> blocks, CompoundTag tag) {
        if (!tag.contains("Name", Tag.TAG_STRING)) return Blocks.AIR.defaultBlockState();
        ResourceLocation id = ResourceLocation.parse(tag.getString("Name"));
        Optional<? extends Holder<Block>> block = blocks.get(ResourceKey.create(Registries.BLOCK, id));
        if (block.isEmpty()) return Blocks.AIR.defaultBlockState();
        BlockState state = block.get().value().defaultBlockState();
        if (tag.contains("Properties", Tag.TAG_COMPOUND)) {
            CompoundTag props = tag.getCompound("Properties");
            StateDefinition<Block, BlockState> def = block.get().value().getStateDefinition();
            for (String key : props.getAllKeys()) {
                Property<?> p = def.getProperty(key);
                if (p != null) state = withValue(state, p, props.getString(key));
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> String valueName(Property<T> p, Comparable<?> v) { return p.getName(p.getValueClass().cast(v)); }
    private static <T extends Comparable<T>> BlockState withValue(BlockState s, Property<T> p, String text) {
        // A value the property can't parse silently keeps the state; the game also logs a warning
        // naming the property, the value and the block state.
        return p.getValue(text).map(v -> s.setValue(p, v)).orElse(s);
    }
}
