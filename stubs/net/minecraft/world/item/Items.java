// Stand-in for Minecraft 1.21.1: the vanilla items this mod names, registered as minecraft:<name> (Items).
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Only these items and the dyes are registered here; Minecraft's Items registers every vanilla
 * item.
 */
public final class Items {
    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item AMETHYST_SHARD = register("amethyst_shard", new Item(new Item.Properties()));
    public static final Item COPPER_INGOT = register("copper_ingot", new Item(new Item.Properties()));
    public static final Item IRON_INGOT = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item LEAD = register("lead", new Item(new Item.Properties()));
    public static final Item SOUL_SAND = block("soul_sand", Blocks.SOUL_SAND);

    static {
        for (DyeColor color : DyeColor.values()) register(color.getName() + "_dye", new DyeItem(color, new Item.Properties()));
    }

    private Items() {}

    private static Item block(String name, Block block) { return register(name, new BlockItem(block, new Item.Properties())); }
    private static <T extends Item> T register(String name, T item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name), item);
    }
}
