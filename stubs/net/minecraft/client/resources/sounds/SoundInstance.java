// Stand-in for Minecraft 1.21.1: a playing sound (SoundInstance).
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public interface SoundInstance {
    ResourceLocation getLocation();
    double getX();
    double getY();
    double getZ();
}
