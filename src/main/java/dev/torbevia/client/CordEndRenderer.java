package dev.torbevia.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.torbevia.content.CordEnd;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

/** Draws the cord ends, cords and held cord of a {@link CordEnd}. */
public class CordEndRenderer<T extends BlockEntity & CordEnd> implements BlockEntityRenderer<T> {

    /**
     * Passed to drawEnds; the no-argument constructor sets it true.
     */
    private final boolean plugs;

    public CordEndRenderer() {
        this(true);
    }

    public CordEndRenderer(boolean plugs) {
        this.plugs = plugs;
    }

    @Override
    public void render(T be, float partialTick, PoseStack ps, MultiBufferSource buffers,
                       int light, int overlay) {
        var ports = be.cordPorts();
        CordRenderer.drawEnds(be, ports, be.portTurn(), ps, buffers, light, overlay, plugs);
        CordRenderer.drawCords(be, ports, ps, buffers, partialTick);
        CordRenderer.drawHeld(be, ports, ps, buffers, partialTick);
    }

    /**
     * Drawn off screen and with a box inflated 48 blocks, so cords that stretch away
     * from the block stay visible when the block itself is out of view.
     */
    @Override public boolean shouldRenderOffScreen(T be) { return true; }

    @Override
    public int getViewDistance() { return 128; }

    @Override
    public AABB getRenderBoundingBox(T be) {
        return new AABB(be.getBlockPos()).inflate(48);
    }
}
