// Stand-in for Minecraft 1.21.1: a block's sound group, volume and pitch only (SoundType).
package net.minecraft.world.level.block;

public class SoundType {
    public static final SoundType STONE = new SoundType(1.0F, 1.0F);
    public static final SoundType COPPER = new SoundType(1.0F, 1.0F);
    public static final SoundType NETHERITE_BLOCK = new SoundType(1.0F, 1.0F);

    public final float volume, pitch;

    public SoundType(float volume, float pitch) { this.volume = volume; this.pitch = pitch; }

    public float getVolume() { return volume; }
    public float getPitch() { return pitch; }
}
