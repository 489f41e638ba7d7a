// Stand-in for Minecraft 1.21.1: a player's inventory (Inventory).
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public final List<ItemStack> items = new ArrayList<>(Collections.nCopies(INVENTORY_SIZE, ItemStack.EMPTY));
    public final List<ItemStack> armor = new ArrayList<>(Collections.nCopies(4, ItemStack.EMPTY));
    public final List<ItemStack> offhand = new ArrayList<>(Collections.nCopies(1, ItemStack.EMPTY));
    public int selected;
    public final Player player;

    public Inventory(Player player) { this.player = player; }

    public net.minecraft.network.chat.Component getDisplayName() { return net.minecraft.network.chat.Component.translatable("container.inventory"); }
    public static boolean isHotbarSlot(int slot) { return slot >= 0 && slot < 9; }
    public ItemStack getSelected() { return isHotbarSlot(selected) ? items.get(selected) : ItemStack.EMPTY; }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i;
        return -1;
    }

    // Merges into matching stacks (selected slot and offhand first), then fills free slots; true if any was taken.
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        int before = stack.getCount();
        List<ItemStack> order = new ArrayList<>();
        order.add(getSelected());
        order.add(offhand.get(0));
        order.addAll(items);
        for (ItemStack in : order) {
            if (stack.isEmpty()) break;
            if (!in.isEmpty() && ItemStack.isSameItemSameComponents(in, stack)) {
                int n = Math.min(stack.getCount(), in.getMaxStackSize() - in.getCount());
                if (n > 0) { in.grow(n); stack.shrink(n); }
            }
        }
        while (!stack.isEmpty()) {
            int free = getFreeSlot();
            if (free < 0) break;
            items.set(free, stack.split(Math.min(stack.getCount(), stack.getMaxStackSize())));
        }
        // Here a partial fit returns true and keeps the rest; the game returns false for a partial
        // fit, or empties the stack and returns true for a player with infinite materials.
        if (stack.getCount() == before && player.hasInfiniteMaterials()) { stack.setCount(0); return true; }
        return stack.getCount() < before;
    }

    public boolean contains(ItemStack stack) {
        for (List<ItemStack> list : List.of(items, armor, offhand)) {
            for (ItemStack s : list) if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack)) return true;
        }
        return false;
    }

    private List<ItemStack> listFor(int slot) { return slot < INVENTORY_SIZE ? items : slot < 40 ? armor : offhand; }
    private int indexFor(int slot) { return slot < INVENTORY_SIZE ? slot : slot < 40 ? slot - INVENTORY_SIZE : slot - 40; }
    @Override public int getContainerSize() { return 41; }
    @Override public boolean isEmpty() {
        for (List<ItemStack> list : List.of(items, armor, offhand)) for (ItemStack s : list) if (!s.isEmpty()) return false;
        return true;
    }
    @Override public ItemStack getItem(int slot) { return slot >= 0 && slot < 41 ? listFor(slot).get(indexFor(slot)) : ItemStack.EMPTY; }
    @Override public ItemStack removeItem(int slot, int amount) {
        ItemStack in = getItem(slot);
        ItemStack out = in.split(amount);
        if (in.isEmpty() && slot >= 0 && slot < 41) listFor(slot).set(indexFor(slot), ItemStack.EMPTY);
        return out;
    }
    @Override public ItemStack removeItemNoUpdate(int slot) { ItemStack s = getItem(slot); setItem(slot, ItemStack.EMPTY); return s; }
    @Override public void setItem(int slot, ItemStack stack) { if (slot >= 0 && slot < 41) listFor(slot).set(indexFor(slot), stack); }
    /**
     * Empty here; the game counts each change in a counter.
     */
    @Override public void setChanged() {}
    @Override public void clearContent() { for (List<ItemStack> list : List.of(items, armor, offhand)) Collections.fill(list, ItemStack.EMPTY); }
}
