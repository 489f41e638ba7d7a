package dev.torbevia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.torbevia.content.SignalLeverBlock;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.phys.Vec3;

/**
 * The signal lever's handle, animated: the pose eased frame by frame toward the power's lean, with the knob's
 * highlight while it is hovered or held.
 */
public class SignalLeverRenderer implements BlockEntityRenderer<SignalLeverBlock.SignalLeverBlockEntity> {

    public static final ModelResourceLocation HANDLE = ModelResourceLocation.standalone(
        ResourceLocation.fromNamespaceAndPath("let_it_walk", "block/signal_lever_handle"));

    @Override
    public void render(SignalLeverBlock.SignalLeverBlockEntity be, float partialTick, PoseStack ps, MultiBufferSource buffers, int light, int overlay) {
        BlockState state = be.getBlockState();
        if (!(state.getBlock() instanceof SignalLeverBlock)) return;
        // Power 0 gives -45°, 15 gives +45°, 6°·power in between.
        float target = -45f + 90 * state.getValue(SignalLeverBlock.POWER) / 15f;
        // Frame time, not game time, so the ease runs at the same pace whatever the frame rate.
        long now = System.nanoTime();
        // The first frame uses 1 s, and gaps are capped at 0.25 s, so after a stall the ease moves
        // about 97% of the way rather than overshooting.
        float dt = be.lastFrameNanos == 0 ? 1f : Math.min(0.25f, (now - be.lastFrameNanos) / 1e9f);
        be.lastFrameNanos = now;
        // NaN, the state before any frame, snaps straight to the target.
        be.shownLean = Float.isNaN(be.shownLean) ? target
            : be.shownLean + (target - be.shownLean) * (1f - (float) Math.exp(-14f * dt)); // ~0.2 s
        ps.pushPose();
        AttachFace face = state.getValue(SignalLeverBlock.FACE);
        Direction facing = state.getValue(SignalLeverBlock.FACING);
        int x = face == AttachFace.FLOOR ? 0 : face == AttachFace.WALL ? 90 : 180;
        int y = ModelParts.variantY(facing);
        if (face == AttachFace.CEILING) y = (y + 180) % 360;
        // The same placement turn as SignalLeverClient.blockTurn; change both together.
        ps.translate(0.5, 0.5, 0.5);
        ps.mulPose(Axis.YP.rotationDegrees(-y));
        ps.mulPose(Axis.XP.rotationDegrees(-x));
        ps.translate(-0.5, -0.5, -0.5);
        // The handle, swung about the pivot: the model is authored resting, the pose lifts it.
        ps.translate(0.5, 1.5 / 16.0, 0.5);
        ps.mulPose(Axis.XP.rotationDegrees(be.shownLean));
        ps.translate(-0.5, -1.5 / 16.0, -0.5);
        ModelParts.draw(ps, buffers, light, overlay, HANDLE);
        // The knob's highlight box, over the posed handle.
        boolean held = SignalLeverClient.held(be);
        if (held || SignalLeverClient.hovered(be)) {
            Vec3[] corners = Overlay.corners(SignalLeverClient.head().inflate(0.01));
            VertexConsumer vc = buffers.getBuffer(Overlay.SHELL);
            // A held knob takes the pick colour over hover.
            float[] colour = held ? Overlay.PICK : Overlay.HOVER;
            for (int[] face4 : new int[][]{{0, 2, 6, 4}, {1, 3, 7, 5}, {0, 1, 5, 4}, {2, 3, 7, 6}, {0, 1, 3, 2}, {4, 5, 7, 6}}) {
                Overlay.quad(vc, ps.last(), corners[face4[0]], corners[face4[1]], corners[face4[2]], corners[face4[3]], colour);
            }
        }
        ps.popPose();
    }

}
