// Stand-in for Minecraft 1.21.1: the game's registries (BuiltInRegistries); registry(key) finds one by its key.
package net.minecraft.core.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;

public final class BuiltInRegistries {
    private static final Map<ResourceLocation, Registry<?>> ALL = new LinkedHashMap<>();
    private static final ResourceLocation AIR = ResourceLocation.withDefaultNamespace("air");

    public static final Registry<Block> BLOCK = add(new MappedRegistry<>(Registries.BLOCK, AIR));
    public static final Registry<Item> ITEM = add(new MappedRegistry<>(Registries.ITEM, AIR));
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = add(new MappedRegistry<>(Registries.BLOCK_ENTITY_TYPE));
    public static final Registry<MenuType<?>> MENU = add(new MappedRegistry<>(Registries.MENU));
    public static final Registry<SoundEvent> SOUND_EVENT = add(new MappedRegistry<>(Registries.SOUND_EVENT));
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = add(new MappedRegistry<>(Registries.CREATIVE_MODE_TAB));
    public static final Registry<EntityType<?>> ENTITY_TYPE = add(new MappedRegistry<>(Registries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace("pig")));
    public static final Registry<Fluid> FLUID = add(new MappedRegistry<>(Registries.FLUID, ResourceLocation.withDefaultNamespace("empty")));
    public static final Registry<RecipeType<?>> RECIPE_TYPE = add(new MappedRegistry<>(Registries.RECIPE_TYPE));
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = add(new MappedRegistry<>(Registries.DATA_COMPONENT_TYPE));

    private BuiltInRegistries() {}

    private static <T> Registry<T> add(Registry<T> registry) {
        ALL.put(registry.key().location(), registry);
        return registry;
    }

    // Glue for the loader: the registry with this key, made empty on first use when it is not a built-in one.
    @SuppressWarnings("unchecked")
    public static synchronized <T> Registry<T> registry(ResourceKey<? extends Registry<? extends T>> key) {
        return (Registry<T>) ALL.computeIfAbsent(key.location(), k -> new MappedRegistry<>((ResourceKey<Registry<Object>>) (Object) key));
    }
}
