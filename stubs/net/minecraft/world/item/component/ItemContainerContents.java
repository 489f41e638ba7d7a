// Stand-in for Minecraft 1.21.1 (with NeoForge's slot accessors): item stacks kept as a data component (ItemContainerContents).
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.world.item.ItemStack;

public final class ItemContainerContents {
    public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());
    private final List<ItemStack> items;

    private ItemContainerContents(List<ItemStack> items) { this.items = items; }
    public static ItemContainerContents fromItems(List<ItemStack> items) {
        List<ItemStack> copy = new ArrayList<>();
        for (ItemStack s : items) copy.add(s.copy());
        int n = copy.size();
        while (n > 0 && copy.get(n - 1).isEmpty()) n--;
        return new ItemContainerContents(List.copyOf(copy.subList(0, n)));
    }
    public Stream<ItemStack> stream() { return items.stream().map(ItemStack::copy); }
    public ItemStack getStackInSlot(int slot) { return slot < items.size() ? items.get(slot).copy() : ItemStack.EMPTY; }

    @Override public boolean equals(Object o) {
        if (!(o instanceof ItemContainerContents c) || c.items.size() != items.size()) return false;
        for (int i = 0; i < items.size(); i++) if (!ItemStack.matches(items.get(i), c.items.get(i))) return false;
        return true;
    }
    /**
     * Hashes by size alone here; Minecraft hashes the stacks.
     */
    @Override public int hashCode() { return items.size(); }
}
