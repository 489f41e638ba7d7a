// Stand-in for Minecraft 1.21.1: how pistons treat a block (PushReaction).
package net.minecraft.world.level.material;

/**
 * Minecraft also has NORMAL, BLOCK, IGNORE and PUSH_ONLY.
 */
public enum PushReaction { DESTROY }
