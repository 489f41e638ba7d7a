// Stand-in for Minecraft 1.21.1: a texture atlas and its sprites (TextureAtlas).
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlas extends AbstractTexture {
    public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");

    private final ResourceLocation location;
    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new HashMap<>();

    public TextureAtlas(ResourceLocation location) { this.location = location; }

    /** Nothing is stitched here, so each sprite spans the whole atlas. */
    public TextureAtlasSprite getSprite(ResourceLocation name) {
        // Any name gets a sprite; the game gives its missing sprite for names never stitched.
        return sprites.computeIfAbsent(name, n -> new TextureAtlasSprite(location, n, 0f, 1f, 0f, 1f));
    }
}
