// Stand-in for Minecraft 1.21.1: a numbered set of item slots (Container).
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public interface Container {
    int getContainerSize();
    boolean isEmpty();
    ItemStack getItem(int slot);
    ItemStack removeItem(int slot, int amount);
    ItemStack removeItemNoUpdate(int slot);
    void setItem(int slot, ItemStack stack);
    default int getMaxStackSize() { return 99; }
    void setChanged();
    /**
     * Defaults to true here; Minecraft's Container leaves it abstract.
     */
    default boolean stillValid(Player player) { return true; }
    void clearContent();
}
