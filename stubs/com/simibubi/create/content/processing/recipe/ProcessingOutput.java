// Stand-in for Create: one result of a processing recipe.
package com.simibubi.create.content.processing.recipe;

import net.minecraft.world.item.ItemStack;

public class ProcessingOutput {
    private final ItemStack stack;

    public ProcessingOutput(ItemStack stack, float chance) {
        // The chance is dropped; Create keeps it to roll outputs.
        this.stack = stack;
    }

    public ItemStack getStack() { return stack; }
}
