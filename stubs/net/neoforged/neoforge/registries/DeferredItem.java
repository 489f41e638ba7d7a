// Stand-in for NeoForge: a deferred holder of an item (DeferredItem).
package net.neoforged.neoforge.registries;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

public class DeferredItem<I extends Item> extends DeferredHolder<Item, I> implements ItemLike {
    protected DeferredItem(ResourceLocation id) { super(Registries.ITEM, id); }

    public static <I extends Item> DeferredItem<I> createItem(ResourceLocation id) { return new DeferredItem<>(id); }

    @Override
    public Item asItem() { return get(); }
}
