// Stand-in for Minecraft 1.21.1: a region of a texture atlas (TextureAtlasSprite).
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlasSprite {
    private final float u0, u1, v0, v1;

    public TextureAtlasSprite(ResourceLocation atlas, ResourceLocation name, float u0, float u1, float v0, float v1) {
        this.u0 = u0;
        this.u1 = u1;
        this.v0 = v0;
        this.v1 = v1;
    }

    /** u and v run 0..1 across the sprite. */
    public float getU(float u) { return u0 + (u1 - u0) * u; }
    public float getV(float v) { return v0 + (v1 - v0) * v; }
}
