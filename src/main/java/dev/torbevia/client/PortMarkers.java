package dev.torbevia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.torbevia.ModContent;
import dev.torbevia.content.ConnectorBlock;
import dev.torbevia.content.ConnectorBlockEntity;
import dev.torbevia.content.CordEnd;
import dev.torbevia.content.CordItem;
import dev.torbevia.content.CordLinks;
import dev.torbevia.content.LegJointBlock;
import dev.torbevia.content.LegJointBlockEntity;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The cord ports made visible while a cord ({@link CordItem#heldKind}) or the {@link ModContent#AMETHYST_LINK} is held:
 * a translucent box on each small port of every nearby modal joint, connector and cord end. The port under the cursor
 * wears the {@linkplain Overlay#HOVER hover} colour, a taken one the {@linkplain Overlay#FAINT faint}, the rest the
 * {@linkplain Overlay#SOFT soft}.
 */
public final class PortMarkers {

    /**
     * Blocks whose world centre is farther than this many blocks from the camera get no markers.
     */
    private static final double REACH = 24.0;

    private PortMarkers() {}

    /** Renders the port markers on every loaded modal joint, connector and cord end within reach. */
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        // Markers show only while a cord kind or the amethyst link is held in either hand.
        if (CordItem.heldKind(mc.player) == null && !mc.player.isHolding(ModContent.AMETHYST_LINK.get())) return;
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Camera cam = event.getCamera();

        List<BlockEntity> ends = new ArrayList<>();
        // Each loaded set is walked through a copy, so a load or unload during the loop leaves the
        // iteration intact.
        for (LegJointBlockEntity j : new ArrayList<>(LegJointBlockEntity.CLIENT_LOADED)) {
            if (j.getLevel() != mc.level || j.isRemoved()) continue;
            if (j.getBlockState().getBlock() instanceof LegJointBlock jb && jb.isModal()) ends.add(j);
        }
        // Connector cores, then cord ends.
        for (WalkerCoreBlockEntity be : new ArrayList<>(WalkerCoreBlockEntity.CLIENT_LOADED)) {
            if (be instanceof ConnectorBlockEntity && be.getLevel() == mc.level && !be.isRemoved()) ends.add(be);
        }
        for (BlockEntity e : new ArrayList<>(CordEnd.CLIENT_LOADED)) {
            if (e.getLevel() == mc.level && !e.isRemoved()) ends.add(e);
        }
        // With nothing in reach of the filters, the overlay is never opened.
        if (ends.isEmpty()) return;

        // Which block the player is pointing at, if any.
        BlockHitResult hit =
            mc.hitResult instanceof BlockHitResult bh && bh.getType() == HitResult.Type.BLOCK ? bh : null;

        PoseStack ps = Overlay.begin(event, false);
        PoseStack.Pose pose = ps.last();
        mc.renderBuffers().bufferSource();
        VertexConsumer shell = Overlay.SHELL_BUFFERS.getBuffer(Overlay.SHELL);

        for (BlockEntity be : ends) {
            Pose3dc p = pose(be, pt);
            Vec3 corner = Vec3.atLowerCornerOf(be.getBlockPos());
            Vec3 c = p != null ? p.transformPosition(corner.add(0.5, 0.5, 0.5)) : corner.add(0.5, 0.5, 0.5); // the block's world centre
            if (c.distanceTo(cam.getPosition()) > REACH) continue;

            CordLinks.Port[] ports = CordLinks.ports(be);
            // The rotation carrying the block's canonical ports onto where they actually are.
            Quaternionf turn = be instanceof CordEnd e ? e.portTurn()
                : be instanceof LegJointBlockEntity j ? CordLinks.jointBase(be.getLevel(), j)
                : CordLinks.hubTurn(be.getBlockState().getValue(ConnectorBlock.FACING)); // a connector's, by its facing
            // The port under the cursor, when this block is the one looked at.
            int looked = hit != null && hit.getBlockPos().equals(be.getBlockPos())
                ? CordLinks.portAt(be, CordItem.local(be.getLevel(), be.getBlockPos(), hit.getLocation())) : -1;
            for (int i = 0; i < ports.length; i++) {
                if (ports[i] == null || CordLinks.isBig(be, i)) continue; // big ports are skipped
                // A port is taken when a cord hangs on it or it is linked.
                boolean taken = CordLinks.cord(be, i) != null || CordLinks.linked(be, i);

                if (CordLinks.linked(be, i)) {
                    // A linked port: its live link box.
                    Overlay.shell(shell, pose, CordRenderer.linkBox(be.getLevel(), be.getBlockPos(), ports[i], pt),
                        i == looked ? Overlay.HOVER : Overlay.FAINT);
                    continue;
                }
                // The port's box, turned onto where the port sits and carried into the world.
                Vec3[] raw = Overlay.corners(ports[i].box().inflate(0.002));
                Vec3[] world = new Vec3[8];
                for (int k = 0; k < 8; k++) {
                    // The turn runs about the block centre: shift by -0.5, rotate, shift back, so
                    // (0.5, 0.5, 0.5) stays put whatever the turn.
                    Vector3f v = turn.transform(new Vector3f(
                        (float) raw[k].x - 0.5f, (float) raw[k].y - 0.5f, (float) raw[k].z - 0.5f)).add(0.5f, 0.5f, 0.5f);
                    // Block-local to world grid first, then through the sub-level pose when the
                    // block rides one.
                    Vec3 w = corner.add(v.x, v.y, v.z);
                    world[k] = p != null ? p.transformPosition(w) : w;
                }
                Overlay.shell(shell, pose, world, i == looked ? Overlay.HOVER : taken ? Overlay.FAINT : Overlay.SOFT);
            }
        }
        // One flush for all shells, after every block has been drawn.
        Overlay.SHELL_BUFFERS.endBatch();
    }

    /** A block's sub-level pose, when it is riding one (else null — it sits in the world grid). */
    private static @Nullable Pose3dc pose(BlockEntity be, float pt) {
        SubLevel sub = Sable.HELPER.getContaining(be.getLevel(), be.getBlockPos());
        // A removed sub-level counts as none, so the block is placed on the world grid.
        return sub instanceof ClientSubLevel cs && !cs.isRemoved() ? cs.renderPose(pt) : null;
    }
}
