// Stand-in for Minecraft 1.21.1: sound categories (SoundSource).
package net.minecraft.sounds;

public enum SoundSource {
    /**
     * Fewer categories than Minecraft's, so ordinals differ.
     */
    BLOCKS, NEUTRAL, PLAYERS
}
