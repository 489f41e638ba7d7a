// Stand-in for Create: extra tooltip lines for an item, registered per item.
package com.simibubi.create.foundation.item;

import com.simibubi.create.api.registry.SimpleRegistry;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface TooltipModifier {
    SimpleRegistry<Item, TooltipModifier> REGISTRY = SimpleRegistry.create();

    void modify(ItemStack stack, List<Component> tooltip);

    default TooltipModifier andThen(TooltipModifier after) {
        return (stack, tooltip) -> { modify(stack, tooltip); after.modify(stack, tooltip); };
    }

    /** A modifier that adds nothing when none is given. */
    static TooltipModifier mapNull(@Nullable TooltipModifier modifier) {
        return modifier == null ? (stack, tooltip) -> {} : modifier;
    }
}
