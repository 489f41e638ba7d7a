// Stand-in for Minecraft 1.21.1: baked models by location (ModelManager).
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModelManager {
    /** Drawn for any location that has no model: no quads. */
    private static final BakedModel MISSING = (state, side, random) -> List.of();

    /** Glue: the baked models, filled by whoever bakes them. */
    public final Map<ModelResourceLocation, BakedModel> models = new HashMap<>();

    /**
     * Unknown locations get an empty model; the game's missing model draws a cube.
     */
    public BakedModel getModel(ModelResourceLocation location) { return models.getOrDefault(location, MISSING); }
}
