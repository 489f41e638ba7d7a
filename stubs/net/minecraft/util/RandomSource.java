// Stand-in for Minecraft 1.21.1: the game's random source (RandomSource), backed by java.util.Random.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource create() { return new Impl(new Random()); }

    void setSeed(long seed);
    int nextInt();
    int nextInt(int bound);
    float nextFloat();
    double nextDouble();
    boolean nextBoolean();

    record Impl(Random r) implements RandomSource {
        public void setSeed(long seed) { r.setSeed(seed); }
        public int nextInt() { return r.nextInt(); }
        public int nextInt(int bound) { return r.nextInt(bound); }
        public float nextFloat() { return r.nextFloat(); }
        public double nextDouble() { return r.nextDouble(); }
        public boolean nextBoolean() { return r.nextBoolean(); }
    }
}
