package dev.torbevia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.torbevia.content.ControlDeskBlockEntity;

import moth.boxxed.panels.api.panel.AbstractPanelRenderer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.AABB;

/**
 * Control desk: renders the panel modules turned with the desk, then the cord ends, cords and the
 * held cord in the block's own frame.
 */
public class ControlDeskRenderer extends AbstractPanelRenderer<ControlDeskBlockEntity> {
    @Override
    public void render(ControlDeskBlockEntity be, float partialTick, PoseStack ps,
                       MultiBufferSource buffers, int light, int overlay) {
        // The desk turn is pushed and popped around the modules only, so the cords drawn below
        // stay in the unturned block frame.
        ps.pushPose();
        // Turns about the vertical line through the block centre (0.5, 0.5 in x and z), so the
        // turned modules stay inside their own block.
        ps.rotateAround(Axis.YP.rotationDegrees(be.turnDegrees()), 0.5f, 0f, 0.5f);
        renderModules(be, partialTick, ps, buffers, light, overlay);
        ps.popPose();
        // Cords in the block's own frame; the ports get their own turn.
        var ports = be.cordPorts();
        CordRenderer.drawEnds(be, ports, be.portTurn(), ps, buffers, light, overlay);
        CordRenderer.drawCords(be, ports, ps, buffers, partialTick);
        CordRenderer.drawHeld(be, ports, ps, buffers, partialTick);
    }

    @Override public boolean shouldRenderOffScreen(ControlDeskBlockEntity be) { return true; }

    @Override public int getViewDistance() { return 128; }

    @Override
    public AABB getRenderBoundingBox(ControlDeskBlockEntity be) {
        // Inflated 48 blocks so that cords reaching away from the desk are not culled while the
        // desk block itself is off screen.
        return new AABB(be.getBlockPos()).inflate(48);
    }
}
