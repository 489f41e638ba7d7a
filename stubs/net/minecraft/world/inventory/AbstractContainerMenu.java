// Stand-in for Minecraft 1.21.1: a container menu holding its slots (AbstractContainerMenu).
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    @Nullable private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) { this.menuType = menuType; this.containerId = containerId; }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }
    protected Slot addSlot(Slot slot) { slot.index = slots.size(); slots.add(slot); return slot; }
    public Slot getSlot(int index) { return slots.get(index); }
    public ItemStack getCarried() { return carried; }
    public void setCarried(ItemStack stack) { carried = stack; }
    public abstract ItemStack quickMoveStack(Player player, int index);
    public abstract boolean stillValid(Player player);
    public void removed(Player player) {}
    public void broadcastChanges() {}

    // A plain pickup/place click; the mod's menus override this for their own slots.
    public void clicked(int slotId, int button, ClickType type, Player player) {
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        if (type == ClickType.QUICK_MOVE) { quickMoveStack(player, slotId); return; }
        ItemStack inSlot = slot.getItem();
        if (carried.isEmpty()) {
            if (!inSlot.isEmpty() && slot.mayPickup(player)) carried = slot.remove(button == 1 ? (inSlot.getCount() + 1) / 2 : inSlot.getCount());
        } else if (slot.mayPlace(carried)) {
            if (inSlot.isEmpty()) {
                int n = Math.min(button == 1 ? 1 : carried.getCount(), slot.getMaxStackSize(carried));
                slot.set(carried.split(n));
            } else if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                int n = Math.min(button == 1 ? 1 : carried.getCount(), slot.getMaxStackSize(carried) - inSlot.getCount());
                if (n > 0) { inSlot.grow(n); carried.shrink(n); slot.setChanged(); }
            } else {
                ItemStack old = inSlot;
                slot.set(carried);
                carried = old;
            }
        }
    }

    // Moves a stack into slots [start, end), first merging, then into empty slots; true if anything moved.
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
                Slot slot = slots.get(reverse ? end - 1 - k : start + k);
                ItemStack in = slot.getItem();
                if (pass == 0 && !in.isEmpty() && ItemStack.isSameItemSameComponents(in, stack)) {
                    int n = Math.min(stack.getCount(), slot.getMaxStackSize(stack) - in.getCount());
                    if (n > 0) { in.grow(n); stack.shrink(n); slot.setChanged(); moved = true; }
                } else if (pass == 1 && in.isEmpty() && slot.mayPlace(stack)) {
                    slot.set(stack.split(Math.min(stack.getCount(), slot.getMaxStackSize(stack))));
                    moved = true;
                }
            }
        }
        return moved;
    }
}
