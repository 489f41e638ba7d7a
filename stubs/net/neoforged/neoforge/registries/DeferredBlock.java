// Stand-in for NeoForge: a deferred holder of a block (DeferredBlock).
package net.neoforged.neoforge.registries;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;

public class DeferredBlock<B extends Block> extends DeferredHolder<Block, B> implements ItemLike {
    protected DeferredBlock(ResourceLocation id) { super(Registries.BLOCK, id); }

    public static <B extends Block> DeferredBlock<B> createBlock(ResourceLocation id) { return new DeferredBlock<>(id); }

    @Override
    public Item asItem() { return get().asItem(); }
}
