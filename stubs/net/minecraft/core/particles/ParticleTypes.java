// Stand-in for Minecraft 1.21.1: the game's particle types, those the mod spawns (ParticleTypes).
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final SimpleParticleType FLAME = new SimpleParticleType("flame");
    public static final SimpleParticleType SMOKE = new SimpleParticleType("smoke");

    private ParticleTypes() {}
}
