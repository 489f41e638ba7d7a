/*
 * A frequency menu backed by a remote item stack. The remote's frequencies are read into one
 * handler when the menu opens. The menu reads slots from that handler, and each write updates the
 * slot and then stores the whole handler back on the remote. Server and client build the menu the
 * same way, the client from a decoded copy of the stack.
 */
package dev.torbevia.content;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * The remote's frequency menu. Each edit is written straight back into the remote's container
 * component; the menu is opened with the remote in the main hand and lasts while it stays there.
 */
public class RemoteControllerMenu extends FrequencyMenu {
    /**
     * Compared by identity in stillValid.
     */
    private final ItemStack remote;

    /** Client: the opening data holds a copy of the remote. */
    public RemoteControllerMenu(MenuType<?> type, int id, Inventory inventory, RegistryFriendlyByteBuf buf) {
        // Decoding must match the stack the server wrote into the opening data.
        this(type, id, inventory, ItemStack.STREAM_CODEC.decode(buf));
    }

    public RemoteControllerMenu(MenuType<?> type, int id, Inventory inventory, ItemStack remote) {
        // Frequencies are read once at opening; the same handler then serves both the getter and
        // the setter below.
        this(type, id, inventory, remote, RemoteControllerItem.frequencies(remote));
    }

    private RemoteControllerMenu(MenuType<?> type, int id, Inventory inventory, ItemStack remote,
                                 ItemStackHandler frequencies) {
        super(type, id, inventory, frequencies::getStackInSlot, (stack, i) -> {
            // The slot is changed first, then the whole handler is saved, so the remote always
            // holds every edit.
            frequencies.setStackInSlot(i, stack);
            RemoteControllerItem.setFrequencies(remote, frequencies);
        });
        this.remote = remote;
    }

    @Override
    public boolean stillValid(Player player) {
        // The server's remote is the held stack itself; the client's is a copy from the opening
        // data, so there a remote in the main hand is enough.
        ItemStack held = player.getMainHandItem();
        // On the server, switching to another remote of the same item closes the menu, because
        // only the same stack instance passes.
        return held == remote || player.level().isClientSide && held.getItem() instanceof RemoteControllerItem;
    }
}
