// Stand-in for Create: the redstone link networks, here only their frequency items (RedstoneLinkNetworkHandler.Frequency).
package com.simibubi.create.content.redstone.link;

import net.minecraft.world.item.ItemStack;

public class RedstoneLinkNetworkHandler {
    /** One frequency slot's item; equal when item and components match. */
    public static class Frequency {
        private final ItemStack stack;

        private Frequency(ItemStack stack) { this.stack = stack; }
        public static Frequency of(ItemStack stack) { return new Frequency(stack.copyWithCount(1)); }
        @Override public boolean equals(Object o) { return o instanceof Frequency f && ItemStack.isSameItemSameComponents(stack, f.stack); }
        @Override public int hashCode() { return stack.getItem().hashCode(); }
        @Override public String toString() { return stack.toString(); }
    }
}
