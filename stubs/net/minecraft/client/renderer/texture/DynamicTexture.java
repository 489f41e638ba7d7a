// Stand-in for Minecraft 1.21.1: a texture made from an image in memory (DynamicTexture).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    /**
     * The pixels are ignored; the game uploads them.
     */
    public DynamicTexture(NativeImage pixels) {}

}
