/*
 * Draws the pilot's HUD each frame, after the hotbar layer, reading everything from PilotInput. It
 * shows the chosen gear over the allowed top gear, a status line picked by priority, an optional
 * lean-mode line above, and a jump-charge bar below. Nothing is kept between frames; all state
 * comes from PilotInput and its status payload.
 */
package dev.torbevia.client;

import dev.torbevia.WalkersConfig;
import dev.torbevia.network.PilotStatusPayload;
import dev.torbevia.walker.WalkerBrain;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * The pilot's readout above the hotbar: the gear chosen against the highest the walker's drive speed
 * and the server allow, the walker's state, and the jump's charge while it is held.
 */
public final class GearHud {

    private GearHud() {}

    private static final int WHITE = 0xFFFFFF, GREY = 0xAAAAAA, RED = 0xFF5555, GOLD = 0xFFAA00;
    /** The charge bar's width, in GUI pixels. */
    private static final int BAR = 60;

    /** Drawn after the hotbar layer, so it sits over the hotbar's own drawing. */
    public static void onRenderLayer(RenderGuiLayerEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Returns early unless the player is piloting with the GUI shown, and acts only on the
        // hotbar layer, so the readout is drawn once per frame rather than after every layer.
        if (!PilotInput.piloting() || mc.options.hideGui || mc.player == null
                || !event.getName().equals(VanillaGuiLayers.HOTBAR)) return;
        GuiGraphics g = event.getGuiGraphics();
        int x = g.guiWidth() / 2;
        // Above the hotbar, the experience bar and the held item's name.
        int y = g.guiHeight() - 72;
        PilotStatusPayload status = PilotInput.status();
        int gear = PilotInput.gear();
        // Gear 0 is always allowed; higher ones need drive speed, and the server may cap them.
        int top = status.found() ? Math.min(WalkerBrain.maxGear(status.rpm()), WalkersConfig.maxGear()) : gear;
        g.drawCenteredString(mc.font, Component.translatable("let_it_walk.hud.gear", gear + 1, top + 1), x, y,
                gear > top ? RED : WHITE);
        Component state;
        int colour = GREY;
        // The status priority is no walker, then unpowered, then jet jump; only otherwise is the
        // rpm shown, in grey.
        if (!status.found()) {
            state = Component.translatable("let_it_walk.hud.no_walker");
            colour = RED;
        } else if (!status.powered()) {
            state = Component.translatable("let_it_walk.hud.unpowered");
            colour = RED;
        } else if (status.jetJump()) {
            state = Component.translatable("let_it_walk.hud.jet_jump");
            colour = GOLD;
        } else {
            state = Component.translatable("let_it_walk.hud.rpm", status.rpm());
        }
        g.drawCenteredString(mc.font, state, x, y + 10, colour);
        if (PilotInput.leanMode()) {
            g.drawCenteredString(mc.font, Component.translatable("let_it_walk.hud.lean_mode"), x, y - 10, GREY);
        }
        float charge = PilotInput.jumpCharge();
        if (charge > 0) {
            int left = x - BAR / 2, barY = y + 20;
            // A translucent black backing, one pixel larger than the bar on every side.
            g.fill(left - 1, barY - 1, left + BAR + 1, barY + 3, 0xA0000000);
            // The fill is BAR times the charge wide, so a charge of 0.5 fills 30 px; the bar turns
            // gold once the charge reaches 1.
            g.fill(left, barY, left + Math.round(BAR * charge), barY + 2, charge >= 1f ? 0xFFFFAA00 : 0xFFFFFFFF);
        }
    }
}
