// Stand-in for Minecraft 1.21.1: a texture (AbstractTexture).
package net.minecraft.client.renderer.texture;

/**
 * Empty here; the game's texture holds a GPU id.
 */
public abstract class AbstractTexture {
}
