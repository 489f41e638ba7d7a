// Stand-in for Minecraft 1.21.1: kinds of slot clicks in a container screen (ClickType).
package net.minecraft.world.inventory;

/**
 * Only two of the game's click kinds exist here.
 */
public enum ClickType { PICKUP, QUICK_MOVE }
