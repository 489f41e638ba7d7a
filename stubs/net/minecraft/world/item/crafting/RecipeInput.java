// Stand-in for Minecraft 1.21.1: the inputs a recipe is matched against (RecipeInput).
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

public interface RecipeInput {
    ItemStack getItem(int index);
    int size();
}
