/*
 * Client code for the cord anchor: a block entity renderer that poses the anchor model, a tick
 * handler that sends a spin request when R is pressed while an anchor is held, and a level-render
 * handler that outlines where a held anchor would go. The tick and outline handlers both depend on
 * held, which finds an anchor stack in either hand. The outline runs the same offset and spin math
 * the block entity uses, so the preview matches the placed model. The only state kept between
 * calls is the last R key state.
 */
package dev.torbevia.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.torbevia.ModContent;
import dev.torbevia.content.CordAnchorBlock;
import dev.torbevia.content.CordAnchorBlockEntity;
import dev.torbevia.content.CordAnchorItem;
import dev.torbevia.content.CordItem;
import dev.torbevia.network.AnchorSpinPayload;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;

/**
 * Client-side dressing for the {@link CordAnchorBlock}: the renderer that draws the model with its
 * turn/offset, the R key that turns the held anchor, and the placement outline that shows
 * where the anchor will sit before the block exists.
 */
public final class CordAnchorClient {
    /**
     * A standalone model, not tied to a block state, so it has to be fetched by this location from
     * the model manager.
     */
    public static final ModelResourceLocation MODEL = ModelResourceLocation.standalone(
            ResourceLocation.fromNamespaceAndPath("let_it_walk", "block/cord_anchor"));

    private CordAnchorClient() {}

    /** Draws the anchor inside its block, with its facing, offset and spin - see {@link #MODEL}. */
    public static final class Renderer implements BlockEntityRenderer<CordAnchorBlockEntity> {
        @Override
        public void render(CordAnchorBlockEntity be, float partialTick, PoseStack ps,
                           MultiBufferSource buffers, int light, int overlay) {
            // The transforms build up in order, all pivoting on the block centre. The facing turn
            // comes first, so the offset that follows moves along the face's own axes. The spin
            // then turns the model about the face normal, and the last translate moves back to the
            // corner origin the model expects.
            var mc = Minecraft.getInstance();
            BakedModel model = mc.getModelManager().getModel(MODEL);
            RenderType sheet = Sheets.cutoutBlockSheet();
            ps.pushPose();
            ps.translate(0.5, 0.5, 0.5); // to the block center
            ps.mulPose(CordAnchorBlockEntity.facingTurn(be.getBlockState().getValue(CordAnchorBlock.FACING)));
            // For example, offsetU 4 moves the model a quarter block along the face.
            ps.translate(be.offsetU() / 16d, be.offsetV() / 16d, 0); // offset in sixteenths of a block
            // Spin counts quarter turns, so spin 3 turns the model 270 degrees about Z.
            ps.mulPose(new Quaternionf().rotationZ((float) (be.spin() * Math.PI / 2))); // quarter turns
            ps.translate(-0.5, -0.5, -0.5);
            mc.getBlockRenderer().getModelRenderer().renderModel(ps.last(), buffers.getBuffer(sheet),
                    null, model, 1, 1, 1, light, overlay, ModelData.EMPTY, sheet);
            ps.popPose();
        }
    }

    /** The anchor held in either hand, if any. */
    @Nullable
    private static ItemStack held(Minecraft mc) {
        // Null means there is no player or neither hand holds an anchor. The main hand is checked
        // first, so it wins when both hands hold one.
        if (mc.player == null) return null;
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = mc.player.getItemInHand(hand);
            if (stack.is(ModContent.CORD_ANCHOR_ITEM.get())) return stack;
        }
        return null;
    }

    /**
     * The R key state from the previous tick, used to detect a new press.
     */
    private static boolean rotateDown;

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // R down-edge turns the held anchor.
        boolean down = mc.screen == null && InputConstants.isKeyDown(mc.getWindow().getWindow(), InputConstants.KEY_R);
        // This is true only on the tick when R goes from up to down, so holding the key sends one
        // payload, not one every tick. Opening a screen counts as releasing the key.
        boolean pressed = down && !rotateDown;
        rotateDown = down;
        // mc.player cannot be null past this check, because held returns null without a player.
        if (pressed && held(mc) != null) {
            PacketDistributor.sendToServer(new AnchorSpinPayload());
            mc.player.playSound(SoundEvents.UI_BUTTON_CLICK.value(), 0.25f, 1.5f);
        }
    }

    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires once per render stage, and the outline is drawn only once, after the
        // level.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        Minecraft mc = Minecraft.getInstance();
        ItemStack stack = held(mc);
        if (stack == null || mc.level == null || !(mc.hitResult instanceof BlockHitResult hit)
                || hit.getType() != HitResult.Type.BLOCK) return;
        Direction face = hit.getDirection();
        // The outline sits in the cell next to the aimed face, and nothing is drawn if that cell
        // holds a block that cannot be replaced.
        BlockPos at = hit.getBlockPos().relative(face);
        if (!mc.level.getBlockState(at).canBeReplaced()) return;
        // Offset on the face from the aimed point and the held anchor's spin.
        int spin = CordAnchorItem.spin(stack);
        // The aimed hit point is made local to the target cell, then turned into a face offset for
        // the held stack's spin, just as the block entity stores it.
        int[] uv = CordAnchorBlockEntity.offsetFor(face, spin, CordItem.local(mc.level, at, hit.getLocation()));
        // If the aimed block lies in a live client sub-level, the corners are moved by its render
        // pose at this frame's partial tick. Otherwise pose stays null and the corners stay in
        // level space.
        SubLevel sub = Sable.HELPER.getContaining(mc.level, hit.getBlockPos());
        Pose3dc pose = sub instanceof ClientSubLevel c && !c.isRemoved()
                ? c.renderPose(event.getPartialTick().getGameTimeDeltaPartialTick(false)) : null;
        PoseStack ps = Overlay.begin(event, false);
        mc.renderBuffers().bufferSource();
        VertexConsumer vc = Overlay.SHELL_BUFFERS.getBuffer(Overlay.SHELL);
        Vec3 corner = Vec3.atLowerCornerOf(at);
        for (AABB b : CordAnchorBlockEntity.BOXES) {
            Vec3[] c = new Vec3[8];
            // Each of the 8 corners takes X, Y and Z from bits 0, 1 and 2 of i, with 0 for min and
            // 1 for max. For example, i = 5 (binary 101) gives maxX, minY, maxZ.
            for (int i = 0; i < 8; i++) {
                Vec3 p = new Vec3((i & 1) == 0 ? b.minX : b.maxX, (i & 2) == 0 ? b.minY : b.maxY,
                        (i & 4) == 0 ? b.minZ : b.maxZ);
                Vec3 local = corner.add(CordAnchorBlockEntity.toBlock(face, uv[0], uv[1], spin, p)); // level space
                c[i] = pose != null ? pose.transformPosition(local) : local; // into the sub-level's render pose
            }
            Overlay.shell(vc, ps.last(), c, Overlay.HOVER);
        }
        // Flushes the shells of every box in one batch after the loop.
        Overlay.SHELL_BUFFERS.endBatch();
    }
}
