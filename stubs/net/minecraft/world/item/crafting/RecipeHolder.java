// Stand-in for Minecraft 1.21.1: a recipe with its id (RecipeHolder).
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;

public record RecipeHolder<T extends Recipe<?>>(ResourceLocation id, T value) {
    @Override public String toString() { return id.toString(); }
}
