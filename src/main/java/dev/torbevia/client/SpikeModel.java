/*
 * Draws the climbing-spike part models: the housing stays fixed and every spike is shifted by one
 * offset worked out from spikeTime. The pose is pushed and popped around the shift, so the
 * caller's matrix is unchanged.
 */
package dev.torbevia.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;

/**
 * The climbing spikes: a fixed housing and four spikes that slide out of the sole to dig in. Drawn
 * under climbing feet and in spike mounts.
 */
public final class SpikeModel {

    private SpikeModel() {}

    /** How far a fully extended spike stands out of the sole, in blocks (three pixels). */
    private static final float REACH = 3 / 16f;

    /** {@code spikeTime} runs from 0 (retracted) to 0.5 (fully out), as the block entities ease it. */
    public static void draw(PoseStack pose, MultiBufferSource buffers, int light, int overlay, float spikeTime) {
        // Drawn before the push, so the housing never moves with the spikes.
        ModelParts.draw(pose, buffers, light, overlay, ModelParts.CLIMB_STATIC);
        // 0.5 is full extension, so doubling gives the 0 to 1 share.
        float out = REACH * Math.max(0f, Math.min(1f, spikeTime * 2f));
        pose.pushPose();
        // The spikes leave along the model's down axis, the side that meets the surface.
        pose.translate(0, -out, 0);
        for (int i = 0; i < ModelParts.SPIKE.length; i++) {
            ModelParts.draw(pose, buffers, light, overlay, ModelParts.SPIKE[i]);
        }
        pose.popPose();
    }
}
