/*
 * A container menu whose first SLOTS slots are ghost copies of frequency items and whose other 36
 * slots are the player's inventory. The ghost slots read and write through get and set callbacks,
 * so each station keeps its frequencies in its own storage. clicked handles the ghost slots itself
 * instead of using the normal item transfer. quickMoveStack turns a shift-click in the inventory
 * into a one-item copy placed in the first free ghost slot. Subclasses supply the menu type, the
 * callbacks and stillValid.
 */
package dev.torbevia.content;

import java.util.function.IntFunction;
import java.util.function.ObjIntConsumer;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The frequency menu of a {@link PilotStation}, shared by the Pilot Controls, the remote and a
 * panel station: two ghost slots per redstone key (in the order of
 * {@link PilotControlsBlockEntity#REDSTONE_KEYS}), side by side in one row, above the player's
 * inventory. A ghost slot takes a copy of one of the clicked item and gives nothing back, as the
 * frequency slots of a redstone link do.
 */
public abstract class FrequencyMenu extends AbstractContainerMenu {
    /** The frequency slots come first, then the 36 inventory slots. */
    public static final int SLOTS = PilotControlsBlockEntity.REDSTONE_KEYS.length * 2;
    /** Layout for the screen: the row of frequency slots and the top of the inventory. */
    public static final int SLOT_Y = 36, INVENTORY_Y = 84;

    protected FrequencyMenu(MenuType<?> type, int id, Inventory inventory, IntFunction<ItemStack> get,
                            ObjIntConsumer<ItemStack> set) {
        super(type, id);
        // Frequencies wraps the two callbacks as a Container, so the vanilla slots and menu
        // syncing read and write the station's storage directly.
        Container frequencies = new Frequencies(get, set);
        for (int i = 0; i < SLOTS; i++) {
            // Slot index and container index are both i, so menu slots 2i and 2i + 1 are the pair
            // of key i.
            addSlot(new Slot(frequencies, i, slotX(i), SLOT_Y) {
                // Only clicked() edits these, so drags and pickups leave them alone.
                @Override public boolean mayPlace(ItemStack stack) { return false; }
                @Override public boolean mayPickup(Player player) { return false; }
            });
        }
        // The main inventory uses indices 9 to 35, in three rows of nine at 18 px steps: row 1,
        // column 2 is index 20 at x 44, y 102.
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(inventory, 9 + row * 9 + col, 8 + col * 18, INVENTORY_Y + row * 18));
        // The hotbar, indices 0 to 8, sits 58 px below the top inventory row, at y 142, leaving a
        // gap below the three rows.
        for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col, 8 + col * 18, INVENTORY_Y + 58));
    }

    /** The x of frequency slot {@code i}: the pairs 40 px apart, the two of a pair side by side. */
    public static int slotX(int i) {
        // For example i = 3 is the second slot of pair 1: 11 + 40 + 18 = 69; i = 0 sits at 11.
        return 11 + i / 2 * 40 + i % 2 * 18;
    }

    @Override
    public void clicked(int slotId, int button, ClickType type, Player player) {
        // Negative ids, such as a click outside the window, and all inventory slots use the normal
        // handling.
        if (slotId < 0 || slotId >= SLOTS) {
            super.clicked(slotId, button, type, player);
            return;
        }
        // A click sets the ghost to one of the carried item; an empty hand or a shift-click clears it.
        if (type == ClickType.PICKUP || type == ClickType.QUICK_MOVE) {
            ItemStack carried = getCarried();
            // The carried stack is only copied, never shrunk, so the item stays on the cursor; a
            // left and a right PICKUP act the same.
            getSlot(slotId).set(type == ClickType.PICKUP && !carried.isEmpty()
                    ? carried.copyWithCount(1) : ItemStack.EMPTY);
        }
    }

    /** Shift-clicking an inventory item copies it into the first empty frequency slot. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        ItemStack stack = getSlot(index).getItem();
        // Indices below SLOTS are ghost slots, which never move anything anywhere.
        if (index < SLOTS || stack.isEmpty()) return ItemStack.EMPTY;
        for (int i = 0; i < SLOTS; i++) {
            // Filled ghost slots are skipped, so when all SLOTS are set the shift-click does
            // nothing; the same item may still be copied into several slots.
            if (!getSlot(i).hasItem()) {
                getSlot(i).set(stack.copyWithCount(1));
                break;
            }
        }
        // Nothing moves out of the inventory, so the shift-click ends here.
        return ItemStack.EMPTY;
    }

    /** The frequency slots as a container reading and writing the station's own storage. */
    private record Frequencies(IntFunction<ItemStack> get, ObjIntConsumer<ItemStack> set) implements Container {
        @Override public int getContainerSize() { return SLOTS; }
        @Override public boolean isEmpty() {
            for (int i = 0; i < SLOTS; i++) if (!get.apply(i).isEmpty()) return false;
            return true;
        }
        @Override public ItemStack getItem(int slot) { return get.apply(slot); }
        /**
         * amount is ignored: any removal clears the whole ghost slot and returns what it held.
         */
        @Override public ItemStack removeItem(int slot, int amount) { return removeItemNoUpdate(slot); }
        @Override public ItemStack removeItemNoUpdate(int slot) {
            ItemStack old = get.apply(slot);
            set.accept(ItemStack.EMPTY, slot);
            return old;
        }
        @Override public void setItem(int slot, ItemStack stack) { set.accept(stack, slot); }
        /**
         * Nothing is tracked here; keeping a change is left to the set callback.
         */
        @Override public void setChanged() {}
        /**
         * Always true: whether the menu stays open is decided by the menu's own stillValid.
         */
        @Override public boolean stillValid(Player player) { return true; }
        @Override public void clearContent() { for (int i = 0; i < SLOTS; i++) set.accept(ItemStack.EMPTY, i); }
    }
}
