/*
 * Draws the Leg Positioner item from two baked part models, with the wheel rotated about its own
 * pivot by an eased angle. wheel() moves one static target angle a notch for each scroll step, and
 * each renderByItem call eases the shown angle toward it by the time since the last draw. The
 * target, the shown angle and the clock are all static, so every positioner on screen shows the
 * same wheel.
 */
package dev.torbevia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

/**
 * The Leg Positioner in hand: its body, and a thumb wheel that turns a notch with every scroll step
 * sent to a joint and glows while the positioner is aimed at one.
 */
public class PositionerRenderer extends BlockEntityWithoutLevelRenderer {

    static final ModelResourceLocation BODY = ModelParts.part("leg_positioner_body");
    static final ModelResourceLocation WHEEL = ModelParts.part("leg_positioner_wheel");

    /** One scroll step turns the wheel this far, in degrees. */
    private static final float NOTCH = 30f;

    /** Where the wheel is heading and where it is drawn; shared by every positioner, like the scroll. */
    private static float wheelTarget, wheelShown;
    /**
     * Zero until the first draw, after that the nanoTime of the last draw of any positioner.
     */
    private static long lastFrameNanos;

    public PositionerRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
    }

    /** The part models, registered for baking. */
    public static Iterable<ModelResourceLocation> parts() {
        return List.of(BODY, WHEEL);
    }

    /** One scroll step on a joint: the wheel turns a notch the way the wheel was scrolled. */
    public static void wheel(boolean up) {
        // The target is never wrapped or limited; three steps up set it 90 degrees past where it
        // was.
        wheelTarget += up ? NOTCH : -NOTCH;
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack ps, MultiBufferSource buffers,
                             int light, int overlay) {
        long now = System.nanoTime();
        // The first draw uses a dt of 1 second, so the wheel lands on its target. The 0.25 cap
        // keeps a long pause from producing a huge dt.
        float dt = lastFrameNanos == 0 ? 1f : Math.min(0.25f, (now - lastFrameNanos) / 1e9f);
        lastFrameNanos = now;
        // About a tenth of a second to settle on the next notch.
        wheelShown += (wheelTarget - wheelShown) * (1f - (float) Math.exp(-25f * dt));
        ModelParts.draw(ps, buffers, light, overlay, BODY);
        Vector3f axle = ModelParts.pivot(WHEEL);
        ps.pushPose();
        // Moving to the pivot, rotating about X and moving back spins the wheel about its axle
        // instead of about the model's origin.
        ps.translate(axle.x, axle.y, axle.z);
        ps.mulPose(Axis.XP.rotationDegrees(wheelShown));
        ps.translate(-axle.x, -axle.y, -axle.z);
        // Lit up while a joint is in its sights.
        ModelParts.draw(ps, buffers, LegPositionerClient.aimingAtJoint() ? LightTexture.FULL_BRIGHT : light,
                overlay, WHEEL);
        // Popped so the rotation does not leak into the caller's pose.
        ps.popPose();
    }
}
