/*
 * Draws a leg joint block entity as several baked part models, each with its own rotation about
 * the block centre. For modal joint blocks it then draws cord ends, cords and the held cord
 * through CordRenderer. pose() picks the model set and the rotation of each part from the kind of
 * joint (modal, swivel mounted on a side, plain swivel, or hinge) and from the bend. The bend is
 * the child sub-level's interpolated orientation relative to the parent's. frame, sided, upright
 * and facing build the orientation quaternions that part() combines with each part's turn.
 */
package dev.torbevia.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.torbevia.content.CordLinks;
import dev.torbevia.content.JointMode;
import dev.torbevia.content.LegJointBlock;
import dev.torbevia.content.LegJointBlockEntity;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class LegJointRenderer implements BlockEntityRenderer<LegJointBlockEntity> {
    private static final ModelResourceLocation HINGE_BASE = part("leg_hinge_base");
    private static final ModelResourceLocation HINGE_KNUCKLE = part("leg_hinge_knuckle");
    private static final ModelResourceLocation HINGE_TIP = part("leg_hinge_tip");
    private static final ModelResourceLocation SWIVEL_BASE = part("leg_swivel_base");
    private static final ModelResourceLocation SWIVEL_KNUCKLE = part("leg_swivel_knuckle");
    private static final ModelResourceLocation SWIVEL_TIP = part("leg_swivel_tip");
    private static final ModelResourceLocation SIDED_BASE = part("leg_swivel_sided_base");
    private static final ModelResourceLocation SIDED_KNUCKLE = part("leg_swivel_sided_knuckle");
    private static final ModelResourceLocation SIDED_TIP = part("leg_swivel_sided_tip");
    private static final ModelResourceLocation JOINT_BASE = part("leg_joint_base");
    private static final ModelResourceLocation JOINT_PITCH = part("leg_joint_pitch");
    private static final ModelResourceLocation JOINT_YAW = part("leg_joint_yaw");

    /** All standalone part models this renderer draws. */
    public static List<ModelResourceLocation> parts() {
        return List.of(HINGE_BASE, HINGE_KNUCKLE, HINGE_TIP, SWIVEL_BASE, SWIVEL_KNUCKLE,
                SWIVEL_TIP, SIDED_BASE, SIDED_KNUCKLE, SIDED_TIP, JOINT_BASE, JOINT_PITCH, JOINT_YAW);
    }

    private static ModelResourceLocation part(String name) {
        // Each name becomes a standalone model in the let_it_walk namespace under block/, so
        // "leg_hinge_base" resolves to let_it_walk:block/leg_hinge_base.
        return ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath(
                "let_it_walk", "block/" + name));
    }

    /**
     * The rotation is already the product of the part's turn and its facing frame, so draw()
     * applies it as a single pose about the block centre.
     */
    public record Part(ModelResourceLocation model, Quaternionf rotation) {}

    @Override
    public void render(LegJointBlockEntity be, float partialTick, PoseStack ps,
                       MultiBufferSource buffers, int light, int overlay) {
        // The parts are drawn first, for every joint; the check below then returns early unless
        // the block is a modal LegJointBlock in a level, so only modal joints draw cords.
        for (Part part : pose(be, partialTick)) draw(ps, buffers, light, overlay, part);
        if (!(be.getLevel() != null && be.getBlockState().getBlock() instanceof LegJointBlock block && block.isModal())) return;
        CordLinks.Port[] ports = CordLinks.ports(be);
        CordRenderer.drawEnds(be, ports, CordLinks.jointBase(be.getLevel(), be), ps, buffers, light, overlay);
        CordRenderer.drawCords(be, ports, ps, buffers, partialTick);
        CordRenderer.drawHeld(be, ports, ps, buffers, partialTick);
    }

    @Override
    public AABB getRenderBoundingBox(LegJointBlockEntity be) {
        AABB box = new AABB(be.getBlockPos());
        // When either cord slot is set, the box grows by 24 blocks on every side, so cords
        // reaching away from the joint are not culled together with the block.
        return be.cord(0) == null && be.cord(1) == null ? box : box.inflate(24.0);
    }

    /**
     * The joint as parts, each with its own rotation: the base stays put, the knuckle
     * turns half the bend and the tip the full bend.
     */
    public static List<Part> pose(LegJointBlockEntity be, float partialTick) {
        Level level = be.getLevel();
        // With no level, or a block that is not a LegJointBlock, the list is empty and render()
        // draws no parts.
        if (level == null || !(be.getBlockState().getBlock() instanceof LegJointBlock block)) return List.of();
        Quaternionf bend = bend(level, be, partialTick);
        // The rest offset replaces the bend only when there is no child, the offset is non-zero
        // and the joint itself is not on a sub-level; otherwise the measured bend is kept.
        if (be.child() == null && be.restOffset() != 0
                && Sable.HELPER.getContaining(level, be.getBlockPos()) == null) {
            // No child sub-level to measure: show the stored rest offset about the joint's axis.
            Direction f = be.getBlockState().getValue(LegJointBlock.FACING);
            // A swivel turns about its facing direction; a hinge turns about the X axis of a frame
            // whose +Z points away from the child, which for facing NORTH is +X, since
            // facing(NORTH) is identity and +X is already square to +Z.
            Vector3f about = block.isSwivel(level, be.getBlockPos())
                    ? new Vector3f(f.getStepX(), f.getStepY(), f.getStepZ())
                    : frame(Vec3.atLowerCornerOf(f.getOpposite().getNormal()), null, f)
                    .transform(new Vector3f(1, 0, 0));
            // The offset is in degrees, so a rest offset of 45 becomes a turn of about 0.785
            // radians.
            bend = new Quaternionf().rotationAxis((float) Math.toRadians(be.restOffset()),
                    about.x, about.y, about.z);
        }
        // Slerping from identity to the bend at 0.5 gives the same axis at half the angle, so a
        // 90° bend turns the knuckle by 45°.
        Quaternionf half = new Quaternionf().slerp(bend, 0.5F);
        Direction towardsChild = be.getBlockState().getValue(LegJointBlock.FACING);
        Vector3f axis = be.axis();
        if (block.isModal()) {
            boolean asSwivel = block.isSwivel(level, be.getBlockPos());
            boolean asBoth = be.jointMode() == JointMode.BOTH;
            Quaternionf base = CordLinks.jointBase(level, be);
            // In BOTH mode a non-swivel joint splits the bend: the pitch part follows only the
            // bend's component about the base's pin axis, while the yaw part takes the full bend.
            if (asBoth && !asSwivel) {
                // The pitch part turns only by the bend's angle about the base's pin axis.
                Vector3f pinAxis = base.transform(new Vector3f(0, 0, 1));
                Quaternionf frame = upright(towardsChild, pinAxis);
                Vector3f shaft = new Vector3f(towardsChild.getStepX(), towardsChild.getStepY(), towardsChild.getStepZ());
                Vector3f now = bend.transform(new Vector3f(shaft));
                // The bent shaft loses its component along the pin axis, and atan2 of the pin-axis
                // cross term against the dot product gives the signed angle from the shaft; a bend
                // of 30° about the pin gives a tip of 30°. A projection of near-zero length gives
                // 0 instead.
                now.sub(new Vector3f(pinAxis).mul(pinAxis.dot(now)));
                float tip = now.lengthSquared() < 1e-8F ? 0F
                        : (float) Math.atan2(pinAxis.dot(new Vector3f(shaft).cross(now)), shaft.dot(now));
                Quaternionf pin = new Quaternionf().rotationAxis(tip, pinAxis.x, pinAxis.y, pinAxis.z);
                return List.of(part(JOINT_BASE, new Quaternionf(), base),
                        part(JOINT_PITCH, pin, frame),
                        part(JOINT_YAW, bend, frame));
            }
            // A swivel's pitch part stays unturned in the base frame. A hinge's pitch part follows
            // the full bend in the upright frame.
            Quaternionf top = upright(towardsChild, axis);
            Quaternionf pin = asSwivel ? new Quaternionf() : bend;
            return List.of(part(JOINT_BASE, new Quaternionf(), base),
                    part(JOINT_PITCH, pin, asSwivel ? base : top),
                    part(JOINT_YAW, bend, top));
        }
        // The tip frame has +Z pointing away from the child, and its +X comes from the joint axis
        // when the axis is not nearly parallel to +Z.
        Quaternionf tip = frame(Vec3.atLowerCornerOf(towardsChild.getOpposite().getNormal()), axis, towardsChild);
        boolean swivel = block.isSwivel(level, be.getBlockPos());
        // A swivel mounted on a side across the arm uses the sided models and frame.
        Direction side = be.mount() != null ? be.mount() : LegJointBlock.mountSide(level, be.getBlockPos(), towardsChild);
        // The sided case holds only when the mount lies across the facing axis, for example facing
        // UP while mounted on NORTH.
        if (swivel && side.getAxis() != towardsChild.getAxis()) {
            Quaternionf sided = sided(side, towardsChild);
            return List.of(part(SIDED_BASE, new Quaternionf(), sided),
                    part(SIDED_KNUCKLE, half, sided), part(SIDED_TIP, bend, sided));
        }
        // Other swivels mount opposite the child, while hinges use the mount side.
        Direction mount = swivel ? towardsChild.getOpposite() : side;
        Quaternionf base = frame(Vec3.atLowerCornerOf(mount.getNormal()), axis, towardsChild);
        return List.of(part(swivel ? SWIVEL_BASE : HINGE_BASE, new Quaternionf(), base),
                part(swivel ? SWIVEL_KNUCKLE : HINGE_KNUCKLE, half, tip),
                part(swivel ? SWIVEL_TIP : HINGE_TIP, bend, tip));
    }

    private static Part part(ModelResourceLocation model, Quaternionf turn, Quaternionf facing) {
        // The turn is copied first because mul changes its receiver, and the same bend and half
        // quaternions are reused for several parts; the facing is applied first, then the turn.
        return new Part(model, new Quaternionf(turn).mul(facing));
    }

    /**
     * The child sub-level's render orientation relative to the parent's, or identity when
     * either is missing.
     */
    private static Quaternionf bend(Level level, LegJointBlockEntity be, float partialTick) {
        UUID childId = be.child();
        if (childId == null) return new Quaternionf();
        // A joint that is not on a sub-level has no parent pose, so renderPose returns null and
        // the bend falls back to identity.
        SubLevel parent = Sable.HELPER.getContaining(level, be.getBlockPos());
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        SubLevel child = container != null ? container.getSubLevel(childId) : null;
        Pose3dc pp = renderPose(parent, partialTick), pc = renderPose(child, partialTick);
        if (pp == null || pc == null) return new Quaternionf();
        // For unit quaternions the conjugate is the inverse, so this is the child's orientation in
        // the parent's frame, narrowed to float after the double-precision product.
        Quaterniond rel = new Quaterniond(pp.orientation()).conjugate().mul(pc.orientation());
        return new Quaternionf((float) rel.x, (float) rel.y, (float) rel.z, (float) rel.w);
    }

    private static @Nullable Pose3dc renderPose(@Nullable SubLevel sub, float partialTick) {
        // Only a client sub-level that has not been removed yields a pose; any other sub-level, or
        // null, gives null.
        return sub instanceof ClientSubLevel client && !client.isRemoved()
                ? client.renderPose(partialTick) : null;
    }

    /**
     * Right-handed frame with +Z along {@code back} and +X taken from the axis projected off
     * it, falling back to the facing's X (or its Y crossed with Z).
     */
    private static Quaternionf frame(Vec3 back, @Nullable Vector3f axis, Direction towardsChild) {
        Vector3f z = new Vector3f((float) back.x, (float) back.y, (float) back.z);
        Vector3f x = null;
        if (axis != null) {
            // Projecting the axis off +Z keeps X square to Z; if what is left has squared length
            // 1e-4 or less, the axis is treated as parallel and the fallback is used.
            Vector3f a = new Vector3f(axis).sub(new Vector3f(z).mul(axis.dot(z)));
            if (a.lengthSquared() > 1e-4F) x = a.normalize();
        }
        if (x == null) {
            Quaternionf f = facing(towardsChild);
            Vector3f fx = f.transform(new Vector3f(1, 0, 0));
            Vector3f a = fx.sub(new Vector3f(z).mul(fx.dot(z)));
            x = a.lengthSquared() > 1e-4F ? a.normalize()
                    : f.transform(new Vector3f(0, 1, 0)).cross(z).normalize();
        }
        // Y is Z cross X, which makes the frame right-handed; the three vectors become the matrix
        // columns.
        Vector3f y = new Vector3f(z).cross(x);
        return new Quaternionf().setFromNormalized(new Matrix3f(x, y, z));
    }

    /**
     * Frame for a swivel mounted on a side: +Z towards the mount, +Y away from the child,
     * +X completing the set.
     */
    private static Quaternionf sided(Direction mount, Direction towardsChild) {
        Vector3f z = new Vector3f(mount.getStepX(), mount.getStepY(), mount.getStepZ());
        Vector3f y = new Vector3f(-towardsChild.getStepX(), -towardsChild.getStepY(), -towardsChild.getStepZ());
        // For mount NORTH and towardsChild UP, Z is (0,0,-1), Y is (0,-1,0), and X = Y × Z comes
        // out as (1,0,0).
        Vector3f x = new Vector3f(y).cross(z);
        return new Quaternionf().setFromNormalized(new Matrix3f(x, y, z));
    }

    /**
     * This quaternion with its twist about {@code d} removed, leaving the swing.
     */
    private static Quaternionf swing(Quaternionf q, Direction d) {
        Vector3f axis = new Vector3f(d.getStepX(), d.getStepY(), d.getStepZ());
        float dot = q.x * axis.x + q.y * axis.y + q.z * axis.z;
        Quaternionf twist = new Quaternionf(axis.x * dot, axis.y * dot, axis.z * dot, q.w);
        if (twist.lengthSquared() < 1e-8F) return new Quaternionf(q);
        return new Quaternionf(q).mul(twist.normalize().conjugate());
    }

    private static Quaternionf upright(Direction up, @Nullable Vector3f axis) {
        return CordLinks.upright(up, axis);
    }

    /** Blockstate-style rotation for a direction, with north as the unrotated facing. */
    private static Quaternionf facing(Direction d) {
        // DOWN tilts 90° and UP 270° about X; SOUTH, EAST and WEST turn 180°, 90° and 270° about
        // Y. The angles are negated, so EAST gives -90° about Y.
        int x = d == Direction.DOWN ? 90 : d == Direction.UP ? 270 : 0;
        int y = d == Direction.SOUTH ? 180 : d == Direction.EAST ? 90 : d == Direction.WEST ? 270 : 0;
        return new Quaternionf().rotateYXZ((float) Math.toRadians(-y), (float) Math.toRadians(-x), 0);
    }

    private static void draw(PoseStack ps, MultiBufferSource buffers, int light, int overlay, Part part) {
        Minecraft mc = Minecraft.getInstance();
        BakedModel model = mc.getModelManager().getModel(part.model());
        // Every part is drawn with the cutout block-sheet render type and untinted colour 1,1,1.
        RenderType type = Sheets.cutoutBlockSheet();
        ps.pushPose();
        // rotate about the block centre
        ps.translate(0.5, 0.5, 0.5);
        ps.mulPose(part.rotation());
        ps.translate(-0.5, -0.5, -0.5);
        mc.getBlockRenderer().getModelRenderer().renderModel(
                ps.last(), buffers.getBuffer(type), null, model, 1, 1, 1, light, overlay, ModelData.EMPTY, type);
        ps.popPose();
    }
}
