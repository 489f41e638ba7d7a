// Stand-in for Minecraft 1.21.1: the kinds of height maps (Heightmap); heights come from Level#getHeight.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    /**
     * Minecraft defines several more types.
     */
    public enum Types { MOTION_BLOCKING_NO_LEAVES }
}
