// Stand-in for Minecraft 1.21.1: a particle with no options of its own (SimpleParticleType).
package net.minecraft.core.particles;

public class SimpleParticleType implements ParticleOptions {
    private final String name;

    public SimpleParticleType(String name) { this.name = name; }

    @Override public String toString() { return "minecraft:" + name; }
}
