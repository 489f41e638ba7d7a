/*
 * Adds Create-style hover tooltips to the mod's items: a description line plus kinetic stats. It
 * goes through every registered item once and registers a tooltip modifier for each block item,
 * the leg positioner and the remote controller, skipping ten excluded items.
 */
package dev.torbevia.client;

import com.simibubi.create.foundation.item.ItemDescription;
import com.simibubi.create.foundation.item.KineticStats;
import com.simibubi.create.foundation.item.TooltipModifier;

import dev.torbevia.ModContent;

import net.createmod.catnip.lang.FontHelper;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Create-style hover cards (description plus kinetic stats) for our block items, the leg positioner
 * and the remote controller, except for the items excluded below.
 */
final class ItemTooltips {
    private ItemTooltips() {}

    static void register() {
        for (DeferredHolder<Item, ? extends Item> item : ModContent.ITEMS.getEntries()) {
            // An item qualifies if it is a block item, the leg positioner or the remote
            // controller, and is not one of the ten excluded items listed after them. mapNull
            // covers the case where KineticStats.create returns null for an item with no kinetic
            // stats, so the description alone is shown.
            if ((item.get() instanceof BlockItem || item.get() == ModContent.LEG_POSITIONER.get()
                    || item.get() == ModContent.REMOTE_CONTROLLER.get()) && item.get() != ModContent.KLAXIUM_CASING_ITEM.get()
                    && item.get() != ModContent.TEST_BLOCK_ITEM.get()
                    && item.get() != ModContent.CONNECTOR_BLOCK_ITEM.get()
                    && item.get() != ModContent.CLAW_FOOT_ITEM.get()
                    && item.get() != ModContent.CORD_ANCHOR_ITEM.get()
                    && item.get() != ModContent.SIGNAL_LEVER_ITEM.get()
                    && item.get() != ModContent.ALLAY_VESSEL_ITEM.get()
                    && item.get() != ModContent.CONTROL_BOARD_ITEM.get()
                    && item.get() != ModContent.CONTROL_DESK_ITEM.get()
                    && item.get() != ModContent.REDSTONE_PLUNGER_ITEM.get())
                TooltipModifier.REGISTRY.register(item.get(),
                        new ItemDescription.Modifier(item.get(), FontHelper.Palette.STANDARD_CREATE)
                                .andThen(TooltipModifier.mapNull(KineticStats.create(item.get()))));
        }
    }
}
