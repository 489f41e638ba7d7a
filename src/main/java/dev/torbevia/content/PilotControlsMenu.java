/*
 * Binds the shared frequency menu to one PilotControlsBlockEntity. Both public constructors lead
 * to the private one, which hands the block entity's ItemStackHandler to FrequencyMenu as its get
 * and set callbacks. The client constructor finds the block entity at the position read from the
 * opening buffer.
 */
package dev.torbevia.content;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

/** The Pilot Controls' frequency menu, backed by {@link PilotControlsBlockEntity#frequencies}. */
public class PilotControlsMenu extends FrequencyMenu {
    private final @Nullable PilotControlsBlockEntity controls;

    /** Client: the opening data holds the controls' position. */
    public PilotControlsMenu(MenuType<?> type, int id, Inventory inventory, RegistryFriendlyByteBuf buf) {
        // If the block entity there is missing or of another type, controls becomes null.
        this(type, id, inventory, inventory.player.level().getBlockEntity(buf.readBlockPos())
                instanceof PilotControlsBlockEntity be ? be : null);
    }

    public PilotControlsMenu(MenuType<?> type, int id, Inventory inventory, @Nullable PilotControlsBlockEntity controls) {
        // Without controls the menu writes to a new empty handler of SLOTS slots that nothing else
        // holds, and stillValid returns false.
        this(type, id, inventory, controls, controls != null ? controls.frequencies : new ItemStackHandler(SLOTS));
    }

    private PilotControlsMenu(MenuType<?> type, int id, Inventory inventory, @Nullable PilotControlsBlockEntity controls,
                              ItemStackHandler frequencies) {
        // The argument order is swapped: ObjIntConsumer passes (stack, index), while
        // setStackInSlot takes (index, stack).
        super(type, id, inventory, frequencies::getStackInSlot, (stack, i) -> frequencies.setStackInSlot(i, stack));
        this.controls = controls;
    }

    @Override
    public boolean stillValid(Player player) {
        // A null controls always answers false; otherwise the block entity's canPlayerUse decides.
        return controls != null && controls.canPlayerUse(player);
    }
}
