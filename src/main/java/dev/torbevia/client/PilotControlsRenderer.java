/*
 * Draws the pilot controls' two levers each frame, easing their angles toward targets derived from
 * the drive keys. The eased positions and the last frame time live on the block entity, so each
 * controls block animates on its own and the easing follows real time rather than game ticks. The
 * levers are turned with the block's facing, then each swings about its own pivot on the X axis.
 */
package dev.torbevia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.torbevia.content.PilotControlsBlockEntity;
import dev.torbevia.content.SimpleFacingBlock;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3f;

/**
 * The pilot controls' two levers, thrown by the held drive keys: both forward to walk, both back to
 * reverse, one forward and one back to turn. The levers ease frame by frame, as the signal lever
 * does.
 */
public class PilotControlsRenderer implements BlockEntityRenderer<PilotControlsBlockEntity> {

    /** A lever's throw at target ±1, in degrees. */
    private static final float THROW = 25f;

    @Override
    public void render(PilotControlsBlockEntity be, float partialTick, PoseStack ps, MultiBufferSource buffers,
                       int light, int overlay) {
        BlockState state = be.getBlockState();
        // A block state without FACING draws no levers.
        if (!state.hasProperty(SimpleFacingBlock.FACING)) return;
        // The local pilot's own keys are live; everyone else sees the keys the server mirrored.
        int own = PilotInput.controlsKeys(be.getBlockPos());
        // A negative controlsKeys result means there are no local keys for this block, so the
        // server-mirrored keys are used instead.
        float[] target = PilotControlsBlockEntity.leverTargets(own >= 0 ? own : be.keys);
        long now = System.nanoTime();
        // Frame time capped at 0.25 s; the first frame snaps almost fully to the target.
        float dt = be.lastLeverNanos == 0 ? 1f : Math.min(0.25f, (now - be.lastLeverNanos) / 1e9f);
        be.lastLeverNanos = now;
        // Exponential easing that does not depend on frame rate. At 60 fps dt is about 0.0167 s
        // and ease about 0.21, so each frame closes about a fifth of the gap; the first frame's dt
        // of 1 gives an ease above 0.999.
        float ease = 1f - (float) Math.exp(-14f * dt);
        be.leftLever += (target[0] - be.leftLever) * ease;
        be.rightLever += (target[1] - be.rightLever) * ease;
        ps.pushPose();
        // Turns the pose as the block's model variant is turned for its facing, so the lever
        // pivots line up with the body.
        ModelParts.turnLikeVariant(ps, ModelParts.variantY(state.getValue(SimpleFacingBlock.FACING)));
        lever(ps, buffers, light, overlay, ModelParts.LEVER_LEFT, be.leftLever);
        lever(ps, buffers, light, overlay, ModelParts.LEVER_RIGHT, be.rightLever);
        ps.popPose();
    }

    /** One lever swung about its hinge; positive throws it forward, away from the pilot. */
    private static void lever(PoseStack ps, MultiBufferSource buffers, int light, int overlay,
                              ModelResourceLocation part, float throwShare) {
        Vector3f hinge = ModelParts.pivot(part);
        ps.pushPose();
        ps.translate(hinge.x, hinge.y, hinge.z);
        // A throwShare of 1 turns the lever 25 degrees, -1 turns it -25, and 0.5 turns it 12.5.
        ps.mulPose(Axis.XP.rotationDegrees(THROW * throwShare));
        ps.translate(-hinge.x, -hinge.y, -hinge.z);
        ModelParts.draw(ps, buffers, light, overlay, part);
        ps.popPose();
    }
}
