/*
 * One container screen class is shared by three frequency menus: the pilot controls, the remote
 * controller and the panel station. The static factories fix the menu type for each kind while the
 * constructor stays private. The screen draws a fixed background texture, the standard labels plus
 * one translated key name centred over each pair of slots, and tooltips for hovered slots.
 */
package dev.torbevia.client;

import dev.torbevia.content.FrequencyMenu;
import dev.torbevia.content.PilotControlsMenu;
import dev.torbevia.content.RemoteControllerMenu;
import dev.torbevia.content.StationMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/**
 * The frequency screen of a pilot station (the Pilot Controls, the remote, a panel station): a pair
 * of frequency slots under each redstone key's name, above the player's inventory.
 */
public class PilotControlsScreen<M extends FrequencyMenu> extends AbstractContainerScreen<M> {

    /**
     * Drawn from its top-left corner at the image size, so the texture's layout has to line up
     * with the menu's slot positions.
     */
    public static final ResourceLocation BACKGROUND =
            ResourceLocation.fromNamespaceAndPath("let_it_walk", "textures/gui/pilot_controls.png");

    /** The keys' names, in the order of PilotControlsBlockEntity.REDSTONE_KEYS; the wire channels use them too. */
    private static final String[] KEYS = {"let_it_walk.wire.right_click", "let_it_walk.wire.left_click",
            "let_it_walk.wire.drop", "let_it_walk.wire.inventory"};

    private PilotControlsScreen(M menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The inventory label sits just above the inventory rows.
        inventoryLabelY = FrequencyMenu.INVENTORY_Y - 11;
    }

    public static PilotControlsScreen<PilotControlsMenu> controls(PilotControlsMenu menu, Inventory inventory, Component title) {
        return new PilotControlsScreen<>(menu, inventory, title);
    }

    public static PilotControlsScreen<RemoteControllerMenu> remote(RemoteControllerMenu menu, Inventory inventory, Component title) {
        return new PilotControlsScreen<>(menu, inventory, title);
    }

    public static PilotControlsScreen<StationMenu> station(StationMenu menu, Inventory inventory, Component title) {
        return new PilotControlsScreen<>(menu, inventory, title);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        // Called after super.render, so tooltips are drawn over the slots and labels.
        renderTooltip(g, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        // Copies the region from u, v 0, 0, imageWidth by imageHeight, to the screen's left and
        // top.
        g.blit(BACKGROUND, leftPos, topPos, 0, 0, imageWidth, imageHeight);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        super.renderLabels(g, mouseX, mouseY);
        // Labels are drawn relative to the screen's left and top, in the same coordinates as
        // FrequencyMenu's slot positions.
        for (int k = 0; k < KEYS.length; k++) {
            // Centred over the pair: two 18 px cells from the first slot's x.
            int x = FrequencyMenu.slotX(2 * k) + 17;
            // Eleven pixels above the slot row, in white.
            g.drawCenteredString(font, Component.translatable(KEYS[k]), x, FrequencyMenu.SLOT_Y - 11, 0xFFFFFF);
        }
    }
}
