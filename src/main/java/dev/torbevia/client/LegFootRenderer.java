/*
 * Renders leg feet. In a live client sub-level, the ground below the sole is probed at most once
 * per game tick, its normal is turned into the sole's local frame, and a stored sole rotation
 * eases toward it by real frame time. Claw feet then set their toe spread from the height above
 * the ground and draw a sole and four hinged toes at one, two or three block size. Other feet draw
 * their sole model, plus a jet flame and engine halves, or climbing spikes. Rotation, spread,
 * probe tick and frame time all live on the block entity and carry over between frames.
 */
package dev.torbevia.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.torbevia.ModContent;
import dev.torbevia.content.ClawFootBlock;
import dev.torbevia.content.JetFootBlock;
import dev.torbevia.content.LegFootBlock;
import dev.torbevia.walker.TerrainProbe;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Tilts the sole toward the ground below it; a foot far from the ground eases back to its
 * rest pose.
 */
public class LegFootRenderer implements BlockEntityRenderer<LegFootBlock.LegFootBlockEntity> {

    /** A jet is firing while it has power or while its block state is lit. */
    private static boolean firing(LegFootBlock.LegFootBlockEntity be) {
        // Either the current or the previous power counts, and so does a LIT block state; states
        // without LIT count as unlit.
        return be.jetPower > 0 || be.jetPowerOld > 0
                || be.getBlockState().getOptionalValue(JetFootBlock.LIT).orElse(false);
    }

    /** Firing jets are never culled; multi-block claws cover their whole footprint. */
    @Override
    public AABB getRenderBoundingBox(LegFootBlock.LegFootBlockEntity be) {
        if (firing(be))
            return AABB.INFINITE;
        // The 2x2 anchor's box grows one block toward +x and +z, then half a block all round; the
        // 3x3 centre grows 1.5 blocks on each side.
        if (part(be) == ClawFootBlock.Part.NW)
            return new AABB(be.getBlockPos()).expandTowards(1, 0, 1).inflate(0.5);
        if (part(be) == ClawFootBlock.Part.X3_C)
            return new AABB(be.getBlockPos()).inflate(1.5);
        return BlockEntityRenderer.super.getRenderBoundingBox(be);
    }

    private static ClawFootBlock.Part part(LegFootBlock.LegFootBlockEntity be) {
        // Block states without a PART property count as SINGLE.
        return be.getBlockState().getOptionalValue(ClawFootBlock.PART).orElse(ClawFootBlock.Part.SINGLE);
    }

    /** Hinge roots of the 2x2 claw's toes, in model pixels. */
    private static final float[][] BIG_CLAW_ROOT = { { 32, 1.5F, 16 }, { 0, 1.5F, 16 }, { 16, 1.5F, 32 }, { 16, 1.5F, 0 } };

    /** Hinge roots of the 3x3 claw's toes; each toe is then shifted one block outward. */
    private static final float[][] CLAW3_ROOT = { { 32, 1.5F, 8 }, { -16, 1.5F, 8 }, { 8, 1.5F, 32 }, { 8, 1.5F, -16 } };
    /**
     * Outward block offsets (x, z) in the same toe order as CLAW3_ROOT: +x, −x, +z, −z.
     */
    private static final int[][] CLAW3_SHIFT = { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } };

    @Override
    public boolean shouldRenderOffScreen(LegFootBlock.LegFootBlockEntity be) {
        return firing(be);
    }

    /**
     * A claw sole tilts at most 15 degrees toward the ground normal.
     */
    private static final float MAX_CLAW_TILT = (float) Math.toRadians(15);
    /**
     * Toe spread starts 0.15 blocks above the ground and reaches full spread 0.5 blocks higher, at
     * 0.65.
     */
    private static final double CLAW_TOUCH = 0.15;
    private static final double CLAW_LIFT = 0.5;

    /** Hinge roots of the single claw's toes, in model pixels. */
    private static final float[][] CLAW_ROOT = { { 16, 1.5F, 8 }, { 0, 1.5F, 8 }, { 8, 1.5F, 16 }, { 8, 1.5F, 0 } };
    private static final float CLAW_ANGLE = (float) Math.toRadians(22.5);
    private static final double HOLD = 1.3;
    /**
     * The sole fully follows the ground within 1.3 blocks, and not at all from 2.0 blocks; at 1.65
     * it follows halfway.
     */
    private static final double FADE = 2.0;

    /**
     * The 3x3 top is drawn without tilt; the sole and toes are then rotated by be.sole about
     * center. Each toe hinges about its root by 22.5 degrees times be.claws: toes 0 and 1 about z
     * with opposite signs, toes 2 and 3 about x.
     */
    private static void drawClaw(LegFootBlock.LegFootBlockEntity be, PoseStack pose, MultiBufferSource buffers, int light, int overlay, Vector3f center, int size) {
        boolean big = size == 2;
        if (size == 3)
            ModelParts.draw(pose, buffers, light, overlay, ModelParts.CLAW3_TOP);
        pose.pushPose();
        pose.translate(center.x, center.y, center.z);
        pose.mulPose(be.sole);
        pose.translate(-center.x, -center.y, -center.z);
        if (big) {
            pose.pushPose();
            // The 2x2 sole model is shifted half a block toward +x and +z, and the 2x2 toes get
            // the same shift after their hinge.
            pose.translate(0.5, 0, 0.5);
            ModelParts.draw(pose, buffers, light, overlay, ModelParts.BIG_CLAW_SOLE);
            pose.popPose();
        } else {
            ModelParts.draw(pose, buffers, light, overlay, size == 3 ? ModelParts.CLAW3_SOLE : ModelParts.CLAW_SOLE);
        }
        float angle = CLAW_ANGLE * be.claws;
        for (int i = 0; i < 4; i++) {
            float[] root = big ? BIG_CLAW_ROOT[i] : size == 3 ? CLAW3_ROOT[i] : CLAW_ROOT[i];
            Quaternionf hinge = switch (i) {
                case 0 -> new Quaternionf().rotationZ(angle);
                case 1 -> new Quaternionf().rotationZ(-angle);
                case 2 -> new Quaternionf().rotationX(-angle);
                default -> new Quaternionf().rotationX(angle);
            };
            pose.pushPose();
            // Roots are in model pixels, so dividing by 16 turns them into block units.
            pose.translate(root[0] / 16, root[1] / 16, root[2] / 16);
            pose.mulPose(hinge);
            pose.translate(-root[0] / 16, -root[1] / 16, -root[2] / 16);
            if (big)
                pose.translate(0.5, 0, 0.5);
            if (size == 3)
                pose.translate(CLAW3_SHIFT[i][0], 0, CLAW3_SHIFT[i][1]);
            ModelParts.draw(pose, buffers, light, overlay, big ? ModelParts.BIG_CLAW[i] : size == 3 ? ModelParts.CLAW3[i] : ModelParts.CLAW[i]);
            pose.popPose();
        }
        pose.popPose();
    }

    @Override
    public void render(LegFootBlock.LegFootBlockEntity be, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        Level level = be.getLevel();
        if (level == null)
            return;
        boolean claw = be.getBlockState().is(ModContent.CLAW_FOOT.get());
        ClawFootBlock.Part part = part(be);
        // Only the anchor part of a multi-block claw draws it; the other parts draw nothing.
        if (claw && part != ClawFootBlock.Part.SINGLE && part != ClawFootBlock.Part.NW && part != ClawFootBlock.Part.X3_C)
            return;
        // Non-claw feet are size 1. A 2x2 claw pivots at (1, 0.5, 1), the middle of its footprint
        // seen from the anchor block; other claws pivot at the block centre, and other feet at the
        // sole model's pivot.
        int size = claw ? part.size : 1;
        Vector3f center = size == 2 ? new Vector3f(1, 0.5F, 1)
                : claw ? new Vector3f(0.5F, 0.5F, 0.5F)
                : ModelParts.pivot(ModelParts.FOOT_SOLE);
        Quaternionf target = new Quaternionf();
        SubLevel host = Sable.HELPER.getContaining(level, be.getBlockPos());
        Pose3dc hostPose = null;
        // Outside a live client sub-level the target stays identity, so the sole eases back to its
        // rest pose.
        if (host instanceof ClientSubLevel client && !client.isRemoved()) {
            Pose3dc renderPose = hostPose = client.renderPose(partialTick);
            // The probe runs once per game tick; later frames in the same tick reuse groundNormal
            // and groundDistance.
            if (be.probedAt != level.getGameTime()) {
                be.probedAt = level.getGameTime();
                Vec3 sole = renderPose.transformPosition(Vec3.atLowerCornerOf(be.getBlockPos()).add(center.x, center.y, center.z));
                // With no ground found, groundDistance becomes Double.MAX_VALUE, which fails the
                // FADE test below and, for claws, gives full spread.
                TerrainProbe.Ground ground = TerrainProbe.down(level, sole, 2.5, host);
                be.groundNormal = ground != null ? ground.normal() : null;
                be.groundDistance = ground != null ? sole.y - ground.point().y : Double.MAX_VALUE;
            }
            if (be.groundNormal != null && be.groundDistance < FADE) {
                // The inverse of the host's orientation brings the world normal into the
                // sub-level's frame, where the sole model is rotated.
                Vector3d localNormal = renderPose.orientation().transformInverse(new Vector3d(be.groundNormal.x, be.groundNormal.y, be.groundNormal.z));
                Quaternionf shortest = new Quaternionf().rotationTo(0, 1, 0, (float) localNormal.x, (float) localNormal.y, (float) localNormal.z);
                // The rotation angle is 2·acos(|w|). For claws over the limit, the rotation is
                // slerped from identity by limit/tilt; a 30 degree tilt is scaled by one half down
                // to 15 degrees.
                float tilt = 2 * (float) Math.acos(Math.min(1, Math.abs(shortest.w)));
                if (claw && tilt > MAX_CLAW_TILT)
                    shortest.set(new Quaternionf().slerp(shortest, MAX_CLAW_TILT / tilt));
                // Example: groundDistance 1.65 gives (2.0 − 1.65) / 0.7 = 0.5, so the target is
                // half the ground rotation.
                float hold = (float) Math.max(0, Math.min(1, (FADE - be.groundDistance) / (FADE - HOLD)));
                target.slerp(shortest, hold);
            }
        }
        long now = System.nanoTime();
        // dt is in seconds and capped at 0.25. On the first frame it is 1, so the sole jumps
        // almost all the way (1 − e^−15) to its target.
        float dt = be.lastFrameNanos == 0 ? 1 : Math.min(0.25F, (now - be.lastFrameNanos) / 1e9F);
        be.lastFrameNanos = now;
        // Exponential easing at rate 15 per second: at 60 fps, dt ≈ 0.0167 moves about 22% of the
        // remaining way each frame.
        be.sole.slerp(target, 1 - (float) Math.exp(-15 * dt));

        // Claw spread follows the sole's height above the ground; outside a sub-level it eases back to zero.
        if (claw) {
            // groundDistance is measured from the pivot point, so subtracting center.y gives the
            // height of the block's bottom. Example: 0.9 − 0.5 = 0.4 gives a lift of (0.4 − 0.15)
            // / 0.5 = 0.5.
            double over = hostPose == null ? 0 : be.groundDistance - center.y;
            float lift = (float) Math.max(0, Math.min(1, (over - CLAW_TOUCH) / CLAW_LIFT));
            be.claws += (lift - be.claws) * (1 - (float) Math.exp(-12 * dt));
            drawClaw(be, pose, buffers, light, overlay, center, size);
            return;
        }

        pose.pushPose();
        pose.translate(center.x, center.y, center.z);
        pose.mulPose(be.sole);
        pose.translate(-center.x, -center.y, -center.z);
        // Blocks that are not LegFootBlock instances draw as NORMAL feet.
        LegFootBlock.Kind kind = be.getBlockState().getBlock() instanceof LegFootBlock b ? b.kind : LegFootBlock.Kind.NORMAL;
        ModelResourceLocation body = switch (kind) {
            case JET -> ModelParts.JET_SOLE;
            case CLIMB -> ModelParts.CLIMB_SOLE;
            default -> ModelParts.FOOT_SOLE;
        };
        ModelParts.draw(pose, buffers, light, overlay, body);
        boolean jet = kind == LegFootBlock.Kind.JET;
        if (hostPose != null && jet && firing(be)) {
            // The flame starts at the sole's bottom center and runs along the sole's local
            // down axis, both taken into world space.
            Vector3f face = new Vector3f(0.5F, 0, 0.5F).sub(center);
            // The bottom-centre point is rotated by the sole about center, so the nozzle follows
            // the tilt.
            be.sole.transform(face).add(center);
            Vector3f localDown = be.sole.transform(new Vector3f(0, -1, 0));
            Vec3 nozzle = hostPose.transformPosition(Vec3.atLowerCornerOf(be.getBlockPos()).add(face.x, face.y, face.z));
            Vec3 worldDown = hostPose.transformNormal(new Vec3(localDown.x, localDown.y, localDown.z));
            JetFlame.render(be, nozzle, worldDown, partialTick, pose, buffers);
        }
        // Engine halves are drawn for every jet foot, including one outside a sub-level or not
        // firing, and they sit inside the sole's tilt.
        if (jet)
            JetEngineModel.drawHalves(pose, buffers, light, overlay, be.jetPower(partialTick));
        pose.popPose();
        // Climbing spikes are drawn outside the sole's tilt.
        if (kind == LegFootBlock.Kind.CLIMB)
            SpikeModel.draw(pose, buffers, light, overlay, be.spikeTime(partialTick));
    }
}
