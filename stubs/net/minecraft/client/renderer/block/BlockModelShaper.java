// Stand-in for Minecraft 1.21.1: block state to model location (BlockModelShaper).
package net.minecraft.client.renderer.block;

import java.util.Comparator;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockModelShaper {
    /** The block's id with its properties as "name=value", sorted by name and joined by commas. */
    public static ModelResourceLocation stateToModelLocation(BlockState state) {
        String variant = state.getValues().entrySet().stream()
                .sorted(Comparator.comparing((Map.Entry<Property<?>, Comparable<?>> e) -> e.getKey().getName()))
                .map(e -> e.getKey().getName() + "=" + name(e.getKey(), e.getValue()))
                .collect(Collectors.joining(","));
        return new ModelResourceLocation(BuiltInRegistries.BLOCK.getKey(state.getBlock()), variant);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }
}
