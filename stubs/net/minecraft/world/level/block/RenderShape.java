// Stand-in for Minecraft 1.21.1: how a block is drawn (RenderShape).
package net.minecraft.world.level.block;

public enum RenderShape { ENTITYBLOCK_ANIMATED, MODEL }
