// Stand-in for Create: the Create items this mod hands out, registered under create:<name>.
package com.simibubi.create;

import com.simibubi.create.content.schematics.SchematicItem;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class AllItems {
    public static final SchematicItem SCHEMATIC = Registry.register(BuiltInRegistries.ITEM,
            ResourceLocation.fromNamespaceAndPath("create", "schematic"), new SchematicItem(new Item.Properties().stacksTo(1)));

    private AllItems() {}
}
