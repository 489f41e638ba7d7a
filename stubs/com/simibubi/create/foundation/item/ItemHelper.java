// Stand-in for Create: copying between item handlers and item container components.
package com.simibubi.create.foundation.item;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

public final class ItemHelper {
    private ItemHelper() {}

    /** Fills the handler's slots from the contents, slot by slot; missing slots become empty. */
    public static void fillItemStackHandler(ItemContainerContents contents, ItemStackHandler handler) {
        for (int i = 0; i < handler.getSlots(); i++) handler.setStackInSlot(i, contents.getStackInSlot(i));
    }

    public static ItemContainerContents containerContentsFromHandler(IItemHandler handler) {
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < handler.getSlots(); i++) items.add(handler.getStackInSlot(i));
        return ItemContainerContents.fromItems(items);
    }
}
