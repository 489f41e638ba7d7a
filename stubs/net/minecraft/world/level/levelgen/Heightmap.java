// Stand-in for Minecraft 1.21.1: the kinds of height maps (Heightmap); heights come from Level#getHeight.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public enum Types { WORLD_SURFACE, OCEAN_FLOOR, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES }
}
