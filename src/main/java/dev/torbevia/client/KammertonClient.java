/*
 * Each client tick while the kammerton is held, this gathers the linked ports within reach from
 * loaded leg joints, connector cores and cord ends. It keeps the port nearest the look ray as
 * hovered, and drops a picked port once it is no longer in that list. Click events use the hovered
 * and picked state to pick, unpick, link or unlink ports, and send LinkPayload requests to the
 * server. The render hook rebuilds the same ports at the frame's interpolated positions and draws
 * link lines and dots. Both static fields are shared by all three hooks, so the tick has to run to
 * keep them current.
 */
package dev.torbevia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.torbevia.ModContent;
import dev.torbevia.content.ConnectorBlockEntity;
import dev.torbevia.content.CordEnd;
import dev.torbevia.content.CordItem;
import dev.torbevia.content.CordLinks;
import dev.torbevia.content.LegJointBlockEntity;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.network.LinkPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Client side of the amethyst kammerton: linked ports within reach show up as dots, use-clicks
 * pick one port and then link it to another, and attack-clicks drop the pick.
 */
public final class KammertonClient {

    /**
     * Ports farther than this many blocks from the origin passed to points are left out: the eye
     * position on ticks, the camera position when rendering.
     */
    private static final double REACH = 24.0;

    /**
     * A point's identity is only its block position and port index (see same), so a point rebuilt
     * on a later tick still matches the one picked earlier; be and at are carried for lookups and
     * drawing.
     */
    private record Point(BlockEntity be, BlockPos pos, int port, Vec3 at) {
        boolean same(@Nullable Point o) {
            return o != null && o.pos.equals(pos) && o.port == port;
        }
    }

    /**
     * hovered is recomputed on every tick, while picked persists until it is unpicked, used for a
     * link or unlink, or its port drops out of the reachable list.
     */
    private static @Nullable Point hovered;
    private static @Nullable Point picked;

    private static boolean holding(@Nullable Player p) {
        return p != null && p.isHolding(ModContent.AMETHYST_KAMMERTON.get());
    }

    private KammertonClient() {}

    /** Every linkable port within reach, in this frame's interpolated world position. */
    private static List<Point> points(Level level, Vec3 eye, float partialTick) {
        // Each CLIENT_LOADED collection is copied into a new list before it is read, so the loops
        // below work on a snapshot; cores count only when they are also connector block entities.
        List<BlockEntity> hosts = new ArrayList<>();
        new ArrayList<>(LegJointBlockEntity.CLIENT_LOADED).forEach(hosts::add);
        new ArrayList<>(WalkerCoreBlockEntity.CLIENT_LOADED).stream()
                .filter(core -> core instanceof ConnectorBlockEntity).forEach(hosts::add);
        hosts.addAll(new ArrayList<>(CordEnd.CLIENT_LOADED));

        List<Point> out = new ArrayList<>();
        for (BlockEntity be : hosts) {
            // Hosts in another level or already removed are skipped.
            if (be.getLevel() != level || be.isRemoved())
                continue;
            CordLinks.Port[] links = CordLinks.ports(be);
            for (int p = 0; p < links.length; p++) {
                // Only existing port slots that are currently linked are offered.
                if (links[p] == null || !CordLinks.linked(be, p))
                    continue;
                Vec3 at = CordRenderer.linkTip(level, be.getBlockPos(), links[p], partialTick);
                if (at.distanceTo(eye) <= REACH)
                    out.add(new Point(be, be.getBlockPos(), p, at));
            }
        }
        return out;
    }

    /** The point closest to the look ray by angle, within a small tolerance around it. */
    private static @Nullable Point lookedAt(List<Point> points, Vec3 eye, Vec3 look) {
        // Example with a unit look vector: a port 10 blocks ahead passes if it is within max(0.12,
        // 0.3) = 0.3 blocks of the ray, and one 2 blocks ahead must be within 0.12. The winner has
        // the smallest side/ahead ratio, which is the tangent of its angle off the ray.
        Point best = null;
        double bestAngle = Double.MAX_VALUE;
        for (Point p : points) {
            Vec3 to = p.at.subtract(eye);
            double ahead = to.dot(look);
            // Ports behind the eye or less than 0.2 blocks along the ray are ignored.
            if (ahead < 0.2)
                continue;
            double side = to.subtract(look.scale(ahead)).length();
            if (side > Math.max(0.12, ahead * 0.03))
                continue;
            double angle = side / ahead;
            if (angle < bestAngle) {
                bestAngle = angle;
                best = p;
            }
        }
        return best;
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Putting the kammerton away or leaving the level clears both the pick and the hover.
        if (mc.level == null || !holding(mc.player)) {
            picked = null;
            hovered = null;
            return;
        }
        Vec3 eye = mc.player.getEyePosition();
        // A partial tick of 1.0 takes the positions at the end of the tick.
        List<Point> points = points(mc.level, eye, 1.0F);
        hovered = lookedAt(points, eye, mc.player.getViewVector(1.0F));
        // A picked port that went out of reach or got unlinked is dropped silently, without the
        // unpick chime.
        if (picked != null && points.stream().noneMatch(p -> p.same(picked)))
            picked = null;
    }

    /**
     * Takes over attack and use clicks while the kammerton is held, and attack clicks with the
     * amethyst link on a linked port.
     */
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        // Attack clicks with the link item, while the kammerton is not held, are always cancelled;
        // the hand swings only when the hit lands on a linked port. A negative port index from
        // portAt means no port was hit.
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && mc.level != null && event.isAttack() && !holding(mc.player)
                && mc.player.isHolding(ModContent.AMETHYST_LINK.get())) {
            event.setCanceled(true);
            event.setSwingHand(false);
            // Attacking a linked port with the link item asks the server to unlink it.
            if (mc.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
                BlockEntity be = CordLinks.at(mc.level, hit.getBlockPos());
                int port = be == null ? -1 : CordLinks.portAt(be, CordItem.local(mc.level, hit.getBlockPos(), hit.getLocation()), false);
                if (port >= 0 && CordLinks.linked(be, port)) {
                    event.setSwingHand(true);
                    PacketDistributor.sendToServer(new LinkPayload(true, hit.getBlockPos(), port, hit.getBlockPos(), port));
                }
            }
            return;
        }
        // Without the kammerton, all other clicks pass through untouched.
        if (!holding(mc.player))
            return;

        // Attack clicks while holding the kammerton never reach the game; they only drop a pick.
        if (event.isAttack()) {
            event.setCanceled(true);
            event.setSwingHand(false);
            if (picked != null)
                unpick(mc);
            return;
        }
        if (!event.isUseItem())
            return;
        // A use click with nothing hovered is cancelled only when there is a pick to drop;
        // otherwise normal item use goes ahead.
        if (hovered == null) {
            if (picked != null) {
                event.setCanceled(true);
                event.setSwingHand(false);
                unpick(mc);
            }
            return;
        }

        // With a port hovered: sneak unlinks it, no pick picks it, hovering the pick again unpicks
        // it, and any other port is linked to the pick. A link is a LinkPayload whose first
        // argument is false, running from the picked end to the hovered end.
        event.setCanceled(true);
        event.setSwingHand(true);
        Point at = hovered;
        if (mc.player.isShiftKeyDown()) {
            // Sneak-use unlinks the hovered port.
            PacketDistributor.sendToServer(new LinkPayload(true, at.pos, at.port, at.pos, at.port));
            if (at.same(picked))
                picked = null;
        } else if (picked == null) {
            picked = at;
            // The pick chime plays at pitch 1.6, and unpick plays the same sound lower at 0.8, so
            // the two can be told apart by ear.
            mc.player.playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 0.8F, 1.6F);
        } else if (at.same(picked)) {
            unpick(mc);
        } else {
            PacketDistributor.sendToServer(new LinkPayload(false, picked.pos, picked.port, at.pos, at.port));
            picked = null;
        }
    }

    private static void unpick(Minecraft mc) {
        picked = null;
        if (mc.player != null)
            mc.player.playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 0.6F, 0.8F);
    }

    /**
     * RGBA colours for resting, hovered and picked dots; REST also colours every link line.
     */
    private static final float[] REST = { 0.70F, 0.56F, 0.95F, 0.85F };
    private static final float[] HOVER = { 1.00F, 0.80F, 0.90F, 1.00F };
    private static final float[] PICKED = { 1.00F, 0.93F, 0.97F, 1.00F };

    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Only the AFTER_LEVEL stage draws; every other stage returns at once.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL)
            return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !holding(mc.player))
            return;

        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        // Points are rebuilt every frame from the camera, so this set can differ slightly from the
        // tick's list, which is measured from the eye.
        List<Point> points = points(mc.level, cam, partialTick);
        if (points.isEmpty())
            return;
        double now = LinkLines.time(mc.level, partialTick);

        // All lines and dots go into the SHELL buffer, which is flushed once by endBatch at the
        // end.
        PoseStack pose = Overlay.begin(event, true);
        VertexConsumer buffer = Overlay.SHELL_BUFFERS.getBuffer(Overlay.SHELL);
        PoseStack.Pose entry = pose.last();

        // A line along each existing link between two visible ports.
        Point pickedPoint = null;
        // The picked point is looked up in this same pass, so its dot and pointer line use this
        // frame's position.
        for (Point p : points) {
            if (p.same(picked))
                pickedPoint = p;
            UUID id = CordLinks.cord(p.be, p.port);
            CordLinks.End far = id == null ? null : CordLinks.other(p.be, id);
            // A line is drawn only when the far end exists and is still linked.
            if (far == null || !CordLinks.linked(far.be(), far.port()))
                continue;
            // Each link draws once, from the end with the lower identity key.
            if (System.identityHashCode(p.be) * 31 + p.port >= System.identityHashCode(far.be()) * 31 + far.port())
                continue;
            // The far port index is bounds-checked before it is read from the far host's port
            // array.
            CordLinks.Port[] farLinks = CordLinks.ports(far.be());
            if (far.port() < farLinks.length && farLinks[far.port()] != null)
                LinkLines.draw(buffer, entry, p.at,
                        CordRenderer.linkTip(mc.level, far.be().getBlockPos(), farLinks[far.port()], partialTick),
                        cam, LinkLines.HALF, REST, LinkLines.EDGE, now);
        }

        for (Point p : points) {
            boolean isPicked = p.same(picked);
            boolean isHovered = p.same(hovered);
            float[] colour = isPicked ? PICKED : isHovered ? HOVER : REST;
            // Example: a resting dot is 0.06, a hovered one 0.10, and a picked one is 0.10 pulsing
            // by ±0.015 with sin(now * 8).
            double size = 0.06 + (isHovered || isPicked ? 0.04 : 0.0)
                    + (isPicked ? 0.015 * Math.sin(now * 8.0) : 0.0);
            // Beyond 8 blocks a dot keeps a constant on-screen size.
            double scale = Math.max(1.0, p.at.distanceTo(cam) / 8.0);
            // A faint halo 2.4 times the size with alpha 0.22 is drawn first, then the solid dot;
            // at 16 blocks the scale is 2, so a hovered halo is 0.10 × 2.4 × 2 = 0.48.
            LinkLines.dot(buffer, entry, p.at, cam, size * 2.4 * scale, new float[]{colour[0], colour[1], colour[2], 0.22F});
            LinkLines.dot(buffer, entry, p.at, cam, size * scale, colour);
        }

        // The picked port draws a line toward the hovered point, or along the view direction.
        if (pickedPoint != null) {
            Vec3 toward;
            // Without a different hovered port, the line points along the view at the picked dot's
            // distance from the camera, and at least 1.5 blocks out.
            if (hovered != null && !hovered.same(pickedPoint)) {
                toward = hovered.at;
            } else {
                Vec3 look = mc.player.getViewVector(partialTick);
                toward = cam.add(look.scale(Math.max(1.5, pickedPoint.at.distanceTo(cam))));
            }
            LinkLines.draw(buffer, entry, pickedPoint.at, toward, cam, LinkLines.HALF, REST, LinkLines.EDGE, now);
        }

        Overlay.SHELL_BUFFERS.endBatch();
    }
}
