/*
 * Renders a kinetic Walker Core. The shaft spins about its facing axis by the block entity's
 * kinetic angle, and the handles are drawn at a fixed tilt. When the walker has legs, sits in a
 * client sub-level and the debug overlay is on, its debug view is also drawn from that sub-level's
 * interpolated render pose. Shaft and handles each push and pop their own pose, so neither
 * transform leaks into the next draw. Off-screen rendering, an infinite bounding box and a
 * 160-block view distance keep the renderer from being culled.
 */
package dev.torbevia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;

import dev.torbevia.content.KineticWalkerCoreBlockEntity;
import dev.torbevia.content.SimpleFacingBlock;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3dc;
import org.joml.Vector3f;

/**
 * Draws the Walker Core's shaft and handles, and (while the debug overlay is
 * on) the walker's debug view.
 */
public class WalkerCoreRenderer implements BlockEntityRenderer<KineticWalkerCoreBlockEntity> {

    /**
     * Fixed handle angle in degrees about X, applied in the model's frame after it is turned to
     * the facing; it is not animated.
     */
    private static final float HANDLE_TILT = 53.35F;

    @Override
    public void render(KineticWalkerCoreBlockEntity host, float partialTick, PoseStack ps,
                       MultiBufferSource buffers, int light, int overlay) {
        Level level = host.getLevel();
        // With no level nothing is drawn, not even the shaft.
        if (level == null) return;
        WalkerCoreBlockEntity be = host.walker();

        // Shaft and handles are drawn before the leg check, so a core with no legs still shows
        // them.
        renderShaft(host, ps, buffers, light, overlay);
        renderHandles(be, ps, buffers, light, overlay);

        if (be.legs.isEmpty()) return;
        SubLevel sub = Sable.HELPER.getContaining(level, be.getBlockPos());
        // The pose stays null when the block is not inside a client sub-level, which switches the
        // debug view off.
        Pose3dc pose = sub instanceof ClientSubLevel client ? client.renderPose(partialTick) : null;
        // Fractional tick time; for example, game time 1200 with partialTick 0.25 gives 1200.25.
        double time = level.getGameTime() + partialTick;

        if (pose != null && WalkerDebugRenderer.enabled()) {
            Vector3dc com = pose.rotationPoint();
            WalkerDebugRenderer.render(be, ps, buffers, pose, new Vec3(com.x(), com.y(), com.z()), time);
        }
    }

    private void renderShaft(KineticWalkerCoreBlockEntity be, PoseStack ps, MultiBufferSource buffers,
                             int light, int overlay) {
        Direction facing = be.getBlockState().getValue(SimpleFacingBlock.FACING);
        Direction.Axis axis = facing.getAxis();
        float angle = KineticBlockEntityRenderer.getAngleForBe(be, be.getBlockPos(), axis);
        Direction positive = Direction.get(Direction.AxisDirection.POSITIVE, axis);

        ps.pushPose();
        ps.translate(0.5, 0.5, 0.5);
        // Spinning about the axis's positive direction gives both facings on one axis the same
        // sense of turn for a given angle; the translations around it keep the pivot at the block
        // centre.
        ps.mulPose(new Quaternionf().rotationAxis(angle, positive.getStepX(), positive.getStepY(), positive.getStepZ()));
        ps.translate(-0.5, -0.5, -0.5);
        // The model is turned to its facing variant in its own frame, so the spin above stays
        // about the world axis of the facing.
        ModelParts.turnLikeVariant(ps, ModelParts.variantY(facing));
        ModelParts.draw(ps, buffers, light, overlay, ModelParts.CORE_SHAFT);
        ps.popPose();
    }

    private void renderHandles(WalkerCoreBlockEntity be, PoseStack ps, MultiBufferSource buffers,
                               int light, int overlay) {
        Vector3f pivot = ModelParts.pivot(ModelParts.CORE_HANDLES);
        ps.pushPose();
        // Turning to the facing first makes the tilt below act in the model's local frame,
        // whatever the facing.
        ModelParts.turnLikeVariant(ps, ModelParts.variantY(
            be.getBlockState().getValue(SimpleFacingBlock.FACING)));
        // Tilt the handles about their pivot on the X axis.
        ps.translate(pivot.x, pivot.y, pivot.z);
        // Translating to the pivot, rotating and translating back tilts the handles about the
        // model part's pivot rather than the block origin.
        ps.mulPose(Axis.XP.rotationDegrees(HANDLE_TILT));
        ps.translate(-pivot.x, -pivot.y, -pivot.z);
        ModelParts.draw(ps, buffers, light, overlay, ModelParts.CORE_HANDLES);
        ps.popPose();
    }

    @Override
    public boolean shouldRenderOffScreen(KineticWalkerCoreBlockEntity be) {
        return true;
    }

    public int getViewDistance() {
        return 160;
    }

    @Override
    public AABB getRenderBoundingBox(KineticWalkerCoreBlockEntity be) {
        // An infinite box means the renderer is never culled by its own bounds.
        return AABB.INFINITE;
    }
}
