/*
 * Draws a label in white, centred 10 GUI pixels below the screen centre, after the GUI renders,
 * and only while no screen is open and the GUI is not hidden. A signal lever comes first: either
 * the lever that SignalLeverClient.shown() returns, or a lever under the crosshair; its POWER
 * value is shown. Otherwise, if the crosshair is on a CordEnd block entity, the hit point is
 * carried into the ports' frame and the first port whose box contains it supplies the label.
 */
package dev.torbevia.client;

import dev.torbevia.content.CordEnd;
import dev.torbevia.content.CordItem;
import dev.torbevia.content.CordLinks;
import dev.torbevia.content.SignalLeverBlock;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Draws the name of the cord port under the crosshair, or the power of a signal lever, just below
 * the crosshair.
 */
public final class PortLabels {

    private PortLabels() {}

    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen != null || mc.options.hideGui || mc.level == null) return;

        Component label = looked(mc);
        if (label == null) return;

        GuiGraphics g = event.getGuiGraphics();
        g.drawCenteredString(mc.font, label, g.guiWidth() / 2, g.guiHeight() / 2 + 10, 0xFFFFFF);
    }

    private static @Nullable Component looked(Minecraft mc) {
        SignalLeverBlock.SignalLeverBlockEntity lever = SignalLeverClient.shown();
        // The lever from SignalLeverClient.shown() wins over whatever the crosshair is on.
        BlockPos leverAt = lever != null ? lever.getBlockPos()
                : mc.hitResult instanceof BlockHitResult h
                        && h.getType() == HitResult.Type.BLOCK
                        && mc.level.getBlockState(h.getBlockPos()).getBlock()
                                instanceof SignalLeverBlock
                        ? h.getBlockPos() : null;
        if (leverAt != null) {
            // The lever's output power.
            BlockState state = mc.level.getBlockState(leverAt);
            // The state is checked again; if the block there is no longer a lever, the lookup
            // falls through to cord ports.
            if (state.getBlock() instanceof SignalLeverBlock) {
                int power = state.getValue(SignalLeverBlock.POWER);
                // For example, POWER 7 gives the translated text followed by " 7".
                return Component.translatable("let_it_walk.signal_lever.power")
                        .append(" " + power);
            }
        }
        if (!(mc.hitResult instanceof BlockHitResult hit)
                || hit.getType() != HitResult.Type.BLOCK) return null;
        if (!(mc.level.getBlockEntity(hit.getBlockPos())
                instanceof CordEnd end)) return null;

        // Undo the port turn about the block centre so the hit point is in the ports' frame.
        Vec3 local = CordItem.local(
                mc.level, hit.getBlockPos(), hit.getLocation());
        // Points are shifted to the block centre before rotating and shifted back after, so the
        // rotation is about the centre.
        Vector3f l = end.portTurn().conjugate().transform(new Vector3f(
                (float) local.x - 0.5f, (float) local.y - 0.5f, (float) local.z - 0.5f))
                .add(0.5f, 0.5f, 0.5f);
        // i counts null slots too, so it stays aligned with the index portLabel expects.
        int i = 0;
        for (CordLinks.Port p : end.cordPorts()) {
            // Each box is grown by 0.0375 on every side, so a hit on a port's surface still
            // counts; the first match wins.
            if (p != null && p.box().inflate(0.0375).contains(l.x, l.y, l.z)) {
                Component label = end.portLabel(i);
                // A port with an empty label shows nothing, and later ports are not tried.
                return label.getString().isEmpty() ? null : label;
            }
            i++;
        }
        return null;
    }
}
