// Stand-in for Minecraft 1.21.1: a block's sound group (SoundType).
package net.minecraft.world.level.block;

public class SoundType {
    public static final SoundType COPPER = new SoundType(1.0F, 1.0F);
    public static final SoundType NETHERITE_BLOCK = new SoundType(1.0F, 1.0F);

    /**
     * Both values are ignored and no sounds are held, unlike Minecraft's SoundType.
     */
    public SoundType(float volume, float pitch) {}
}
