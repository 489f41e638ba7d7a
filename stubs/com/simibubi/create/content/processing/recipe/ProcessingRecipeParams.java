// Stand-in for Create: the parameters a processing recipe is built from.
package com.simibubi.create.content.processing.recipe;

import java.util.ArrayList;
import java.util.List;

public class ProcessingRecipeParams {
    public final List<ProcessingOutput> results = new ArrayList<>();
}
