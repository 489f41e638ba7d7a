// Stand-in for Create: an item's hover card from its "<descriptionId>.tooltip.summary" text.
package com.simibubi.create.foundation.item;

import java.util.List;

import net.createmod.catnip.lang.FontHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class ItemDescription {
    private ItemDescription() {}

    public static class Modifier implements TooltipModifier {
        protected final Item item;
        protected final FontHelper.Palette palette;

        public Modifier(Item item, FontHelper.Palette palette) {
            this.item = item;
            this.palette = palette;
        }

        /** Adds the summary when the language has one. */
        @Override
        public void modify(ItemStack stack, List<Component> tooltip) {
            String key = item.getDescriptionId() + ".tooltip.summary";
            Component summary = Component.translatable(key);
            // This stub appends the summary line at once; Create instead shows a hold-Shift hint
            // and adds the summary, behaviour and control lines only while Shift is held.
            if (!summary.getString().equals(key)) tooltip.add(summary.copy().withStyle(palette.primary()));
        }
    }
}
