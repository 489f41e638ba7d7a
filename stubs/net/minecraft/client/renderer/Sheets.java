// Stand-in for Minecraft 1.21.1: the atlas-sheet render types (Sheets).
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.texture.TextureAtlas;

public final class Sheets {
    private Sheets() {}

    /**
     * Uses the no-cull cutout type here, where the game's cutout block sheet uses the culled
     * entity cutout.
     */
    public static RenderType cutoutBlockSheet() { return RenderType.entityCutoutNoCull(TextureAtlas.LOCATION_BLOCKS); }

    public static RenderType translucentItemSheet() { return RenderType.entityTranslucent(TextureAtlas.LOCATION_BLOCKS); }
}
