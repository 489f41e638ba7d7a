// Stand-in for Minecraft 1.21.1: a container menu holding its slots (AbstractContainerMenu).
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {}

    protected Slot addSlot(Slot slot) { slots.add(slot); return slot; }
    public Slot getSlot(int index) { return slots.get(index); }
    public ItemStack getCarried() { return carried; }
    public abstract ItemStack quickMoveStack(Player player, int index);
    public abstract boolean stillValid(Player player);
    /**
     * Empty here; the game hands a still-carried stack back to the player or drops it.
     */
    public void removed(Player player) {}

    // A plain pickup/place click; the mod's menus override this for their own slots.
    public void clicked(int slotId, int button, ClickType type, Player player) {
        // Clicks outside slots do nothing here, where the game throws the carried stack, and
        // quick-move runs once instead of repeating.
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
}
