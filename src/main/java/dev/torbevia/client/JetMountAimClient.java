/*
 * Turns mouse motion into jet-mount aim while use is held with the positioner. onInteraction
 * starts a drag on a filled mount and records the cursor. onClientTick adds up cursor travel,
 * spends it in whole steps sent to the server, and shows the mount's angles on the action bar.
 * onPlayerTurn freezes the view for the length of the drag. All three handlers share the static
 * fields below, and a null aiming means no drag is running.
 */
package dev.torbevia.client;

import dev.torbevia.content.JetMountBlockEntity;
import dev.torbevia.network.JetMountAimPayload;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.CalculatePlayerTurnEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Aiming a jet mount with the Leg Positioner: use on a mount with something in it grabs it, and while
 * use is held the mouse swings it in {@link JetMountBlockEntity#STEP} steps, sideways for yaw and up
 * and down for pitch. The view holds still meanwhile.
 */
public final class JetMountAimClient {

    private JetMountAimClient() {}

    /** Mouse travel for one step, in pixels. */
    private static final double PIXELS_PER_STEP = 40;

    /** The mount being aimed; null when none is. */
    private static @Nullable BlockPos aiming;
    /** Mouse travel not yet spent on a step, and the cursor at the last tick. */
    private static double yawTravel, pitchTravel, lastX, lastY;

    /** The aimed mount, if it is still there with an engine or spike in it. */
    private static @Nullable JetMountBlockEntity mount(Minecraft mc, BlockPos pos) {
        // Null when there is no level, the block entity is not a mount, or the mount is empty;
        // callers treat all three cases alike.
        return mc.level != null && mc.level.getBlockEntity(pos) instanceof JetMountBlockEntity m
                && m.attachment() != JetMountBlockEntity.Attachment.NONE ? m : null;
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (aiming == null) return;
        JetMountBlockEntity mount = mount(mc, aiming);
        // Letting go of use, opening a screen or losing the positioner or the mount ends the drag.
        if (mount == null || !mc.options.keyUse.isDown() || mc.screen != null || !LegPositionerClient.holding(mc)) {
            aiming = null;
            return;
        }
        double x = mc.mouseHandler.xpos(), y = mc.mouseHandler.ypos();
        // The travel added is the cursor's change in position since the last tick, on top of
        // whatever earlier ticks left unspent.
        yawTravel += x - lastX;
        pitchTravel += y - lastY;
        lastX = x;
        lastY = y;
        // Mouse right swings the engine right (negative yaw), mouse up pitches it up. The server
        // caps the steps a packet takes.
        int yawSteps = -(int) (yawTravel / PIXELS_PER_STEP);
        int pitchSteps = -(int) (pitchTravel / PIXELS_PER_STEP);
        if (yawSteps != 0 || pitchSteps != 0) {
            yawTravel += yawSteps * PIXELS_PER_STEP;
            pitchTravel += pitchSteps * PIXELS_PER_STEP;
            PacketDistributor.sendToServer(new JetMountAimPayload(aiming, yawSteps, pitchSteps));
        }
        // Shown on every tick of the drag, on the action bar (the true flag), using the client's
        // copy of the mount's angles.
        mc.player.displayClientMessage(Component.translatable(
                "let_it_walk.positioner.jet_aim", mount.yaw(), mount.pitch()).withStyle(ChatFormatting.GRAY), true);
    }

    /** The view holds still while the mouse aims the mount. */
    public static void onPlayerTurn(CalculatePlayerTurnEvent event) {
        // The game scales mouse motion by (s * 0.6 + 0.2) cubed, which is zero at s = -1/3.
        if (aiming != null) event.setMouseSensitivity(-1.0 / 3.0);
    }

    /** Use with the positioner on a filled mount grabs it; while aiming, every click is swallowed. */
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.getInstance();
        // While a drag runs, every attack or use click is cancelled without a hand swing.
        if (aiming != null) {
            event.setCanceled(true);
            event.setSwingHand(false);
            return;
        }
        // A drag starts only on a use click at a filled mount block with the positioner held;
        // every other click is left to the game.
        if (!event.isUseItem() || !LegPositionerClient.holding(mc) || !(mc.hitResult instanceof BlockHitResult hit)
                || hit.getType() != HitResult.Type.BLOCK || mount(mc, hit.getBlockPos()) == null) return;
        aiming = hit.getBlockPos().immutable();
        // Travel and the cursor baseline are reset, so the first tick measures from this click.
        yawTravel = pitchTravel = 0;
        lastX = mc.mouseHandler.xpos();
        lastY = mc.mouseHandler.ypos();
        // Cancelled so the positioner's own use does not also fire on this click.
        event.setCanceled(true);
        event.setSwingHand(false);
    }
}
