// Stand-in for Create: base of Create's machine recipes (mixing, pressing, ...).
package com.simibubi.create.content.processing.recipe;

import java.util.List;

import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;

/**
 * Only results here; Create's recipes also hold ingredients and durations.
 */
public abstract class ProcessingRecipe<I extends RecipeInput, P extends ProcessingRecipeParams> implements Recipe<I> {
    protected final P params;

    protected ProcessingRecipe(P params) {
        this.params = params;
    }

    public List<ProcessingOutput> getRollableResults() { return params.results; }
}
