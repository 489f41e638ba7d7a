// Stand-in for Minecraft 1.21.1: how tooltips are shown (TooltipFlag).
package net.minecraft.world.item;

public interface TooltipFlag {
    /**
     * Minecraft also has ADVANCED.
     */
    TooltipFlag NORMAL = new TooltipFlag() {};
}
