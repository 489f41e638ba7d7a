/*
 * Draws the jet engine into the caller's current pose. The static body is drawn first, then each
 * nozzle half is turned about its own hinge by an angle proportional to power. Each half pushes
 * and pops its own pose, so the two turns do not stack and the caller's stack is left as it was
 * found.
 */
package dev.torbevia.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.ModelResourceLocation;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The jet engine: a fixed body and two nozzle halves that swing open about their hinges as the
 * thrust builds. Drawn on jet feet and in jet mounts alike.
 */
public final class JetEngineModel {

    private JetEngineModel() {}

    /** How far each half swings out at full power. */
    private static final float OPEN = (float) Math.toRadians(20);

    /** The engine in the current pose; {@code power} runs from 0 (closed) to 1 (fully open). */
    public static void drawHalves(PoseStack pose, MultiBufferSource buffers, int light, int overlay, float power) {
        ModelParts.draw(pose, buffers, light, overlay, ModelParts.JET_STATIC);
        // Power is clamped to 0..1, so each half opens 0 to 20 degrees. A power of 0.5 opens each
        // half 10 degrees; a power of 1.5 still opens 20.
        float angle = OPEN * Math.max(0f, Math.min(1f, power));
        // The halves hang below their hinges, so opposite turns about Z spread them apart, as the
        // claw toes do.
        half(pose, buffers, light, overlay, ModelParts.JET_LEFT, new Quaternionf().rotationZ(-angle));
        half(pose, buffers, light, overlay, ModelParts.JET_RIGHT, new Quaternionf().rotationZ(angle));
    }

    private static void half(PoseStack pose, MultiBufferSource buffers, int light, int overlay,
                             ModelResourceLocation part, Quaternionf turn) {
        // The hinge comes from pivots.json, under the part's own name.
        Vector3f hinge = ModelParts.pivot(part);
        // The pose moves to the hinge, rotates, then moves back, so the part turns about its hinge
        // rather than the model origin; in any other order the half would swing about the wrong
        // point.
        pose.pushPose();
        pose.translate(hinge.x, hinge.y, hinge.z);
        pose.mulPose(turn);
        pose.translate(-hinge.x, -hinge.y, -hinge.z);
        ModelParts.draw(pose, buffers, light, overlay, part);
        pose.popPose();
    }
}
