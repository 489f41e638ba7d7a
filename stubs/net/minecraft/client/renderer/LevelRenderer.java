// Stand-in for Minecraft 1.21.1: the world renderer's light look-up (LevelRenderer).
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

public class LevelRenderer {
    /** The stand-in levels keep no light, so every block is lit fully. */
    public static int getLightColor(BlockGetter level, BlockPos pos) { return LightTexture.FULL_BRIGHT; }
}
