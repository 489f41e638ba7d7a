package dev.torbevia.client;

import dev.torbevia.content.SignalLeverBlock;
import dev.torbevia.network.SignalLeverPayload;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The signal lever's interaction: hover resolution (the knob's box swings with the lever, so the hit test runs it
 * through the lever's live rotation) and the drag that sets the power (one packet per power level crossed).
 */
public final class SignalLeverClient {

    private SignalLeverClient() {}

    /** The knob, in handle space. */
    private static final AABB HEAD = new AABB(0.375, 0.375, 0.375, 0.625, 0.625, 0.625);

    /** The pivot the handle swings about, in block space. */
    private static final Vec3 PIVOT = new Vec3(0.5, 1.5 / 16.0, 0.5);

    /** The reach, in blocks. */
    private static final double REACH = 6.0;

    /**
     * Recomputed every tick, and cleared while a drag runs.
     */
    private static SignalLeverBlock.@Nullable SignalLeverBlockEntity hovered;
    private static @Nullable Drag drag;

    /** What rides along with a drag: the lever's distance at grab (the cursor's depth holds) and the last power sent. */
    private record Drag(SignalLeverBlock.SignalLeverBlockEntity be, double distance, int[] sent) {}

    static boolean hovered(SignalLeverBlock.SignalLeverBlockEntity be) { return hovered == be; }
    static boolean held(SignalLeverBlock.SignalLeverBlockEntity be) { return drag != null && drag.be == be; }
    static AABB head() { return HEAD; }

    /** Drives a running drag, else resolves the hover: the nearest lever head the look ray crosses. */
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Any open screen drops both hover and drag.
        if (mc.player == null || mc.level == null || mc.screen != null) {
            hovered = null;
            drag = null;
            return;
        }
        Vec3 eye = mc.player.getEyePosition();
        Vec3 look = mc.player.getViewVector(1.0f);
        if (drag != null) {
            hovered = null;
            // The drag ends as soon as use is released or the lever is gone.
            if (!mc.options.keyUse.isDown() || drag.be.isRemoved()) {
                drag = null;
                return;
            }
            // The lever follows the look while use is held: cursor into handle space, measured about the
            // pivot, clamped to the throw, one packet per level crossed.
            Vec3 local = toHandle(drag.be, eye.add(look.scale(drag.distance)), 0f);
            Vec3 d = local.subtract(PIVOT);
            // The angle from upright in the handle's Y-Z plane, clamped to the ±45° throw.
            double angle = Math.max(-45.0, Math.min(45.0, Math.toDegrees(Math.atan2(d.z, d.y))));
            // -45° gives 0, 0° gives 7.5 which rounds to 8, +45° gives 15.
            int power = (int) Math.round((angle + 45.0) / 90.0 * 15.0);
            // Only a change of power sends a packet; holding still sends nothing.
            if (power != drag.sent[0]) {
                drag.sent[0] = power;
                PacketDistributor.sendToServer(new SignalLeverPayload(drag.be.getBlockPos(), power));
            }
            return;
        }
        double block = Overlay.blockDistance(mc, eye);
        SignalLeverBlock.SignalLeverBlockEntity best = null;
        // Starting at REACH, a head beyond reach never wins.
        double bestD = REACH;
        for (SignalLeverBlock.SignalLeverBlockEntity be : new ArrayList<>(SignalLeverBlock.SignalLeverBlockEntity.CLIENT_LOADED)) {
            if (be.isRemoved() || be.getLevel() != mc.level || !(be.getBlockState().getBlock() instanceof SignalLeverBlock)) continue;
            float lean = lean(be);
            // Both ray ends go into handle space with the current lean, so the test meets the knob
            // where it is drawn.
            Vec3 a = toHandle(be, eye, lean);
            Vec3 b = toHandle(be, eye.add(look.scale(REACH)), lean);
            // The box is grown by 0.03 to give the small knob a little slack.
            Optional<Vec3> hit = HEAD.inflate(0.03).clip(a, b);
            if (hit.isEmpty()) continue;
            double dist = hit.get().distanceTo(a);
            boolean own = mc.hitResult instanceof BlockHitResult bh && bh.getBlockPos().equals(be.getBlockPos());
            // A head beats the block under the crosshair only when nearer than it, or when that
            // block is the lever's own.
            if (dist < bestD && (own || dist < block)) {
                bestD = dist;
                best = be;
            }
        }
        hovered = best;
    }

    /** The lever being dragged, else the hovered one. */
    static SignalLeverBlock.@Nullable SignalLeverBlockEntity shown() { return drag != null ? drag.be : hovered; }

    /** The drag: swallow the hand while it lasts, grab a hovered lever on use. */
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.getInstance();
        if (drag != null) {
            event.setCanceled(true); // keep the hand from landing a place or a swing
            event.setSwingHand(false);
            return;
        }
        // Only the use key grabs; attack and pick pass through untouched.
        if (!event.isUseItem() || mc.player == null || hovered == null) return;
        event.setCanceled(true);
        event.setSwingHand(false);
        Vec3 head = fromHandle(hovered, HEAD.getCenter(), lean(hovered));
        // The grab distance is kept at least 0.5 so the cursor point never collapses onto the eye.
        drag = new Drag(hovered, Math.max(0.5, head.distanceTo(mc.player.getEyePosition())),
            new int[]{hovered.getBlockState().getValue(SignalLeverBlock.POWER)});
        hovered = null;
    }

    /** The lever's visual lean: the eased visual when known, else the stored power's lean. */
    private static float lean(SignalLeverBlock.SignalLeverBlockEntity be) {
        // shownLean is NaN until the renderer has run; power 0 leans -45°, 15 leans +45°, 8 leans
        // 3°.
        return Float.isNaN(be.shownLean)
            ? -45f + 90 * be.getBlockState().getValue(SignalLeverBlock.POWER) / 15f : be.shownLean;
    }

    /** The block's placement turn (the canonical → placed rotation), without the handle swing. */
    private static Quaternionf blockTurn(BlockState state) {
        AttachFace face = state.getValue(SignalLeverBlock.FACE);
        Direction facing = state.getValue(SignalLeverBlock.FACING);
        // Floor 0°, wall 90°, ceiling 180° about X.
        int x = face == AttachFace.FLOOR ? 0 : face == AttachFace.WALL ? 90 : 180;
        int y = ModelParts.variantY(facing);
        // A ceiling lever is also turned half round about Y.
        if (face == AttachFace.CEILING) y = (y + 180) % 360;
        // Y then X, the same order as SignalLeverRenderer applies; the two must stay in step or
        // hover and drawing part.
        return new Quaternionf().rotationY((float) Math.toRadians(-y)).rotateX((float) Math.toRadians(-x));
    }

    /** A world point carried into the lever's handle space: out of its sub-level, then undoing placement and swing. */
    private static Vec3 toHandle(SignalLeverBlock.SignalLeverBlockEntity be, Vec3 world, float lean) {
        BlockPos pos = be.getBlockPos();
        SubLevel sub = Sable.HELPER.getContaining(be.getLevel(), pos);
        // The logical pose, not the render pose, so the hit test follows the tick state.
        Vec3 rel = (sub != null ? sub.logicalPose().transformPositionInverse(world) : world)
            .subtract(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        // The conjugate undoes the placement turn.
        Vector3f turned = blockTurn(be.getBlockState()).conjugate()
            .transform(new Vector3f((float) rel.x, (float) rel.y, (float) rel.z))
            .add(0.5f, 0.5f, 0.5f);
        // Rotating by -lean about the pivot undoes the swing; fromHandle applies +lean.
        Vector3f handle = new Quaternionf().rotationX((float) Math.toRadians(-lean))
            .transform(turned.sub((float) PIVOT.x, (float) PIVOT.y, (float) PIVOT.z));
        return new Vec3(handle.x + PIVOT.x, handle.y + PIVOT.y, handle.z + PIVOT.z);
    }

    /** A handle-space point carried back to a world point (sub-carried in its frame). */
    private static Vec3 fromHandle(SignalLeverBlock.SignalLeverBlockEntity be, Vec3 local, float lean) {
        SubLevel sub = Sable.HELPER.getContaining(be.getLevel(), be.getBlockPos());
        return fromHandle(be, local, lean, sub != null ? sub.logicalPose() : null);
    }

    /** As {@link #fromHandle(SignalLeverBlock.SignalLeverBlockEntity, Vec3, float)}, against a given frame pose. */
    private static Vec3 fromHandle(SignalLeverBlock.SignalLeverBlockEntity be, Vec3 local, float lean, @Nullable Pose3dc pose) {
        // The reverse of toHandle: swing by +lean, then shift from pivot-relative to
        // centre-relative coordinates.
        Vector3f handle = new Quaternionf().rotationX((float) Math.toRadians(lean))
            .transform(new Vector3f((float) (local.x - PIVOT.x), (float) (local.y - PIVOT.y), (float) (local.z - PIVOT.z)))
            .add((float) PIVOT.x - 0.5f, (float) PIVOT.y - 0.5f, (float) PIVOT.z - 0.5f);
        Vector3f turned = blockTurn(be.getBlockState()).transform(handle);
        BlockPos pos = be.getBlockPos();
        Vec3 world = new Vec3(turned.x + pos.getX() + 0.5, turned.y + pos.getY() + 0.5, turned.z + pos.getZ() + 0.5);
        return pose != null ? pose.transformPosition(world) : world;
    }

}
