// Stand-in for Minecraft 1.21.1: registered textures by id (TextureManager).
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();

    /**
     * Only stores it; the game also loads it and closes the texture it replaces.
     */
    public void register(ResourceLocation id, AbstractTexture texture) { textures.put(id, texture); }

}
