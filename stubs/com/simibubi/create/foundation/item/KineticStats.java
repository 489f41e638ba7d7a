// Stand-in for Create: the stress lines of a kinetic block's item.
package com.simibubi.create.foundation.item;

import com.simibubi.create.api.stress.BlockStressValues;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

public class KineticStats implements TooltipModifier {
    protected final Block block;

    public KineticStats(Block block) {
        this.block = block;
    }

    /** Stats for a block item whose block has a stress impact or capacity, else null. */
    @Nullable
    public static KineticStats create(Item item) {
        if (!(item instanceof BlockItem blockItem)) return null;
        Block block = blockItem.getBlock();
        return BlockStressValues.getImpact(block) != 0 || BlockStressValues.getCapacity(block) != 0 ? new KineticStats(block) : null;
    }

    @Override
    public void modify(ItemStack stack, List<Component> tooltip) {
        // This stub prints fixed English lines with raw numbers; Create's tooltip uses translated
        // text and a low/medium/high bar, and shows exact values only while goggles are worn.
        double impact = BlockStressValues.getImpact(block), capacity = BlockStressValues.getCapacity(block);
        if (impact != 0) tooltip.add(Component.literal("Stress impact: " + impact + "x RPM").withStyle(ChatFormatting.GRAY));
        if (capacity != 0) tooltip.add(Component.literal("Stress capacity: " + capacity + "x RPM").withStyle(ChatFormatting.GRAY));
    }
}
