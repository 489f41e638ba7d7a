// Stand-in for Minecraft 1.21.1: the creative inventory screen, a mixin target (CreativeModeInventoryScreen).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;

import org.jetbrains.annotations.Nullable;

public class CreativeModeInventoryScreen extends Screen {
    public CreativeModeInventoryScreen(Component title) { super(title); }

    /**
     * Does nothing here, where the game's screen acts on the click.
     */
    protected void slotClicked(@Nullable Slot slot, int slotId, int button, ClickType type) {}
}
