// Stand-in for Minecraft 1.21.1: a sound's event, place, volume and pitch (AbstractSoundInstance).
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    protected final SoundEvent sound;
    protected double x, y, z;
    protected float volume = 1f, pitch = 1f;
    protected boolean looping;

    protected AbstractSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) {
        // Source and random are dropped; the game keeps both.
        this.sound = sound;
    }

    @Override public ResourceLocation getLocation() { return sound.getLocation(); }
    @Override public double getX() { return x; }
    @Override public double getY() { return y; }
    @Override public double getZ() { return z; }
}
