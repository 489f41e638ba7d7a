package dev.torbevia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.torbevia.ModContent;
import dev.torbevia.content.LegJointBlock;
import dev.torbevia.content.SimpleFacingBlock;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.core.JointChain;
import dev.torbevia.network.JointModePayload;
import dev.torbevia.network.JointStillPayload;
import dev.torbevia.network.LimbPosePayload;
import dev.torbevia.walker.BuiltLeg;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Client side of the limb positioner. While it is held, every pivot of every nearby leg gets a
 * marker.
 *
 * <p>Controls:<pre>
 *   left click on a pivot                 copy that leg's pose
 *   left click on empty air               forget the copied pose
 *   right click on another leg's pivot    paste the copied pose
 *   right click on a leg's root           toggle the joint still
 *   right click on any other pivot        drag it (IK this leg; CTRL aims joint by joint)
 *   SHIFT + right click on a pivot        zero its joints (the whole leg at the foot)
 *   SHIFT + scroll on a joint block       switch its joint mode</pre>
 */
public final class LimbPositionerClient {

    /**
     * A node covers joints first..last that share one pivot point, at world position world. The
     * node whose last index equals the joint count is the foot point, one past the last joint.
     */
    private record Node(WalkerCoreBlockEntity core, int leg, int first, int last, Vec3 world) {
        boolean foot(BuiltLeg b) {
            return last == b.joints.size();
        }
    }

    /** A drag in progress: the grabbed node, the working angles and the ray distance it is held at. */
    private static final class Drag {
        /**
         * sent holds the last degrees streamed and sentAt the game time they went out. since is
         * the game time the drag began and start its degrees; on release these two tell a click
         * from a drag.
         */
        final WalkerCoreBlockEntity core;
        final int leg;
        final Node node;
        final double[] angles;
        final double distance;
        int[] sent;
        long sentAt;
        long since;
        int[] start;

        Drag(Node node, double[] angles, double distance) {
            core = node.core;
            leg = node.leg;
            this.node = node;
            this.angles = angles;
            this.distance = distance;
        }
    }

    /**
     * Largest distance, in blocks, a node may lie off the look ray and still be picked. The
     * dragged marker is drawn at 1.5 times this, 0.45.
     */
    private static final double PICK = 0.30;
    private static final double REACH = 40.0;
    /** Minimum ticks between pose sends during a drag. */
    private static final int SEND_EVERY = 3;
    /** How long a sent pose is shown before falling back to the rest pose. */
    private static final long SHOW_SENT_NANOS = 3_000_000_000L; // 3 s
    /**
     * Joint angles are clamped to plus or minus 90 degrees, the same range degrees() clamps to
     * before sending.
     */
    private static final double LIMIT = Math.toRadians(90);
    /** Longest press, in ticks, that still counts as a click. */
    private static final int CLICK_TICKS = 8;
    /** Marker size of a pivot node. */
    private static final double MARKER = 0.375;

    @Nullable
    private static Drag drag;
    @Nullable
    private static Node hovered;

    /** Asks the server to toggle the still state of the joint this node starts at. */
    private static void toggleStill(Node node, BuiltLeg b) {
        // A node that starts past the last joint is the foot alone, and there is no joint to
        // toggle.
        if (node.first >= b.joints.size()) return;
        BlockPos at = BlockPos.containing(b.joints.get(node.first).parentPlot);
        PacketDistributor.sendToServer(new JointStillPayload(at));
    }

    private record Sent(double[] angles, long until) {}
    /** The pose copied with LEFT CLICK: the leg's joint angles, the axes they turn about and the
     *  leg's side of the core. Pasting maps the angles onto the target's own axes, mirrored for a
     *  leg on the opposite side. */
    private record Copied(WalkerCoreBlockEntity core, int leg, double[] angles, double[][] axes, double side) {}
    @Nullable
    private static Copied copied;
    /** The last pose sent for each leg, shown until the leg reaches it or the time runs out. */
    private static final Map<BuiltLeg, Sent> SENT = new WeakHashMap<>();

    private LimbPositionerClient() {}

    private static boolean holding(Minecraft mc) {
        return mc.player != null && mc.player.isHolding(ModContent.LIMB_POSITIONER.get());
    }

    private static final Map<BuiltLeg, JointChain> CHAINS = new WeakHashMap<>();

    /** The cached IK chain of a leg, built from its rest pose. */
    private static JointChain chain(BuiltLeg b) {
        // Weak keys let a cached chain go once its leg is no longer referenced elsewhere.
        return CHAINS.computeIfAbsent(b, k -> new JointChain(k.restPivots, k.restAxes,
                k.restFoot, LIMIT));
    }

    @Nullable
    private static BuiltLeg built(WalkerCoreBlockEntity core, int leg) {
        return leg >= 0 && leg < core.legs.size() ? core.legs.get(leg).built : null;
    }

    /** Pose to solve/draw from: our own in-flight drag, else a sent pose while the rest pose
     *  has not reached it (within 1.5°) and its time has not run out, else REST. */
    private static double[] angles(WalkerCoreBlockEntity core, int leg, BuiltLeg b) {
        if (drag != null && drag.core == core && drag.leg == leg) return drag.angles;
        Sent s = SENT.get(b);
        if (s != null) {
            // The sent pose counts as reached only if both arrays have the same length and every
            // angle is within 1.5 degrees of rest.
            boolean there = s.angles.length == b.restOffsets.length;
            for (int i = 0; there && i < s.angles.length; i++)
                there = Math.abs(s.angles[i] - b.restOffsets[i]) < Math.toRadians(1.5);
            if (!there && System.nanoTime() < s.until) return s.angles;
            // The entry is dropped once it is reached or expired, so later calls go straight to
            // the rest pose.
            SENT.remove(b);
        }
        return b.restOffsets;
    }

    @Nullable
    private static Pose3dc pose(WalkerCoreBlockEntity core, float partialTick) {
        if (core.getLevel() == null || core.isRemoved()) return null;
        SubLevel sub = Sable.HELPER.getContaining(core.getLevel(), core.getBlockPos());
        // This is null when the core is not inside a live client sub-level; callers then skip that
        // core.
        return sub instanceof ClientSubLevel client && !client.isRemoved() ? client.renderPose(partialTick) : null;
    }

    // -- Geometry -------------------------------------------------------

    private static double[][] points(BuiltLeg b, double[] angles) {
        return chain(b).forward(angles, null);
    }

    /** One click target per distinct pivot point, in world space. Consecutive points closer than
     *  0.0001 blocks share ONE node, which spans all their joints. */
    private static List<Node> nodes(WalkerCoreBlockEntity core, int leg, BuiltLeg b, double[][] pts, Pose3dc pose) {
        List<Node> out = new ArrayList<>();
        Vec3 corner = Vec3.atLowerCornerOf(core.getBlockPos());
        int first = 0;
        for (int i = 0; i < pts.length; i++) {
            // A run of coincident points becomes one node. If pts[1] and pts[2] coincide, the
            // nodes span [0,0], [1,2] and [3,3].
            boolean same = i + 1 < pts.length && JointChain.dist(pts[i], pts[i + 1]) < 0.0001;
            if (!same) {
                // The points are relative to the core block's lower corner, so the corner is added
                // before applying the sub-level pose.
                out.add(new Node(core, leg, first, i,
                        pose.transformPosition(corner.add(pts[i][0], pts[i][1], pts[i][2]))));
                first = i + 1;
            }
        }
        return out;
    }

    private static List<WalkerCoreBlockEntity> cores(Minecraft mc, Vec3 eye, float partialTick) {
        List<WalkerCoreBlockEntity> out = new ArrayList<>();
        // The loop iterates over a snapshot, so changes to the shared list during the loop do not
        // affect it.
        for (WalkerCoreBlockEntity core : new ArrayList<>(WalkerCoreBlockEntity.CLIENT_LOADED)) {
            if (core.getLevel() != mc.level || core.legs.isEmpty()) continue;
            Pose3dc pose = pose(core, partialTick);
            if (pose != null && pose.transformPosition(Vec3.atCenterOf(core.getBlockPos())).distanceTo(eye) < 56) out.add(core);
        }
        return out;
    }

    @Nullable
    private static Node pick(List<Node> nodes, Vec3 eye, Vec3 look) {
        Node best = null;
        double bestScore = Double.MAX_VALUE;
        for (Node n : nodes) {
            Vec3 to = n.world.subtract(eye);
            // t is the distance along the look ray and off is the perpendicular distance from it.
            double t = to.dot(look);
            if (t < 0 || t > REACH) continue;
            double off = to.subtract(look.scale(t)).length();
            if (off > PICK) continue;
            // Each block of distance adds 0.01, so a nearer node can beat a slightly better-aimed
            // one. Off 0.25 at 5 blocks scores 0.30, while off 0.10 at 30 blocks scores 0.40.
            double score = off + t * 0.01;
            if (score < bestScore) {
                bestScore = score;
                best = n;
            }
        }
        return best;
    }

    // -- Input ----------------------------------------------------------

    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.getInstance();
        if (!holding(mc)) return;
        if (event.isAttack()) {
            // Cancelling the attack keeps a left click from hitting blocks or entities while the
            // positioner is held.
            event.setSwingHand(false);
            event.setCanceled(true);
            if (hovered == null) {
                // Left click on empty air drops the copied pose.
                if (copied != null) mc.player.playSound(SoundEvents.UI_BUTTON_CLICK.value(), 0.2F, 0.8F);
                copied = null;
                return;
            }
            BuiltLeg b = built(hovered.core, hovered.leg);
            if (b == null) return;
            // Left click on a pivot copies that leg's pose.
            copied = new Copied(hovered.core, hovered.leg, angles(hovered.core, hovered.leg, b).clone(),
                    b.restAxes, side(hovered.core, b));
            mc.player.playSound(SoundEvents.BOOK_PAGE_TURN, 0.6F, 1.4F);
            return;
        }
        if (!event.isUseItem()) return;
        // A right click is only consumed over a node or during a drag; otherwise the item is used
        // as usual.
        if (drag != null || hovered != null) {
            event.setSwingHand(false);
            event.setCanceled(true);
        }
        if (drag != null || hovered == null) return;

        BuiltLeg b = built(hovered.core, hovered.leg);
        if (b == null) return;
        // Shift-right-click zeroes the hovered joints, or the whole leg at the foot.
        if (mc.player.isShiftKeyDown()) {
            double[] a = angles(hovered.core, hovered.leg, b).clone();
            if (hovered.foot(b)) Arrays.fill(a, 0.0);
            else for (int i = hovered.first; i <= hovered.last && i < a.length; i++) a[i] = 0.0;
            send(hovered.core, hovered.leg, b, a);
            mc.player.playSound(SoundEvents.UI_BUTTON_CLICK.value(), 0.25F, 0.9F);
            return;
        }
        // Right click on another leg pastes the copied pose.
        if (copied != null && (copied.core != hovered.core || copied.leg != hovered.leg)) {
            send(hovered.core, hovered.leg, b, paste(copied, hovered.core, b));
            copied = null;
            mc.player.playSound(SoundEvents.BOOK_PAGE_TURN, 0.6F, 0.9F);
            return;
        }
        // The root node toggles still; any other node starts a drag.
        if (hovered.first == 0) {
            toggleStill(hovered, b);
            return;
        }
        double[] a = angles(hovered.core, hovered.leg, b).clone();
        // The grabbed node stays at this distance along the look ray for the whole drag.
        drag = new Drag(hovered, a, mc.player.getEyePosition().distanceTo(hovered.world));
        // Starting with sent equal to the current degrees means nothing is streamed until an angle
        // changes by a whole degree.
        drag.sent = degrees(a);
        drag.start = drag.sent.clone();
        drag.since = mc.level == null ? 0 : mc.level.getGameTime();
        mc.player.playSound(SoundEvents.UI_BUTTON_CLICK.value(), 0.25F, 1.6F);
    }

    /** A leg's offset from the core block's centre along the core's right axis: positive = right. */
    private static double side(WalkerCoreBlockEntity core, BuiltLeg b) {
        Direction right = core.getBlockState().getValue(SimpleFacingBlock.FACING).getClockWise();
        // restPivots[0] is the root pivot in core-local block coordinates, and 0.5 is the block
        // centre. For a core facing north, right is east: a root at x = 1.5 gives side 1.0.
        return (b.restPivots[0][0] - 0.5) * right.getStepX()
                + (b.restPivots[0][2] - 0.5) * right.getStepZ();
    }

    /** Maps the copied angles onto the target leg: each angle keeps its sign where the source axis
     *  (mirrored when the legs sit on opposite sides) points along the target's axis, flips
     *  otherwise, and is clamped to LIMIT. Joints past the copied ones keep the target's pose. */
    private static double[] paste(Copied from, WalkerCoreBlockEntity core, BuiltLeg to) {
        // Leg -1 never matches a drag, so the base pose is the target's sent or rest pose.
        double[] out = angles(core, -1, to).clone();
        Direction right = core.getBlockState().getValue(SimpleFacingBlock.FACING).getClockWise();
        double rx = right.getStepX(), rz = right.getStepZ();
        // Legs within 0.25 blocks of the centre line never mirror; both legs must sit clearly on
        // opposite sides.
        boolean mirror = Math.abs(from.side) > 0.25 && Math.abs(side(core, to)) > 0.25
                && Math.signum(from.side) != Math.signum(side(core, to));
        for (int k = 0; k < out.length && k < from.angles.length; k++) {
            double[] a = from.axes[k];
            if (mirror) {
                // Mirror the axis across the plane normal to the right axis; a mirrored rotation turns the other way.
                double d = a[0] * rx + a[2] * rz;
                // With right = +x, the axis (1,0,0) reflects to (-1,0,0) and negates back to
                // (1,0,0). The axis (0,0,1) ends up as (0,0,-1).
                a = new double[]{-(a[0] - 2 * d * rx), -a[1], -(a[2] - 2 * d * rz)};
            }
            double[] t = to.restAxes[k];
            // An axis perpendicular to the target axis counts as pointing along it and keeps its
            // sign.
            double sign = (a[0] * t[0] + a[1] * t[1] + a[2] * t[2]) >= 0 ? 1 : -1;
            out[k] = Math.max(-LIMIT, Math.min(LIMIT, sign * from.angles[k]));
        }
        return out;
    }

    private static void send(WalkerCoreBlockEntity core, int leg, BuiltLeg b, double[] angles) {
        List<Integer> list = new ArrayList<>();
        for (int d : degrees(angles)) list.add(d);
        PacketDistributor.sendToServer(new LimbPosePayload(core.getBlockPos(), leg, list));
        // The sent pose is drawn in place of the rest pose for up to 3 seconds, or until the leg
        // reaches it.
        SENT.put(b, new Sent(angles.clone(), System.nanoTime() + SHOW_SENT_NANOS));
    }

    /** Shift + scroll over a leg joint block steps its joint mode up or down on the server. */
    public static void onScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen != null || !holding(mc) || !mc.player.isShiftKeyDown()
                || event.getScrollDeltaY() == 0) return;
        // Only a block hit on a joint block is consumed; anything else scrolls as usual.
        if (!(mc.hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) return;
        if (!(mc.level.getBlockState(hit.getBlockPos()).getBlock()
                instanceof LegJointBlock)) return;
        PacketDistributor.sendToServer(new JointModePayload(hit.getBlockPos(), event.getScrollDeltaY() > 0 ? 1 : -1));
        event.setCanceled(true);
    }

    // -- Drag IK + streaming --------------------------------------------

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Putting the positioner away also forgets the copied pose.
        if (!holding(mc)) copied = null; // the copied snapshot lives while the positioner is in hand
        if (drag == null) return;
        BuiltLeg b = built(drag.core, drag.leg);
        // The drag ends without sending when the item is put away, a screen opens, the core is
        // removed or the leg is gone.
        if (!holding(mc) || mc.screen != null || drag.core.isRemoved() || b == null) {
            drag = null;
            return;
        }
        boolean held = mc.options.keyUse.isDown();
        int[] now = degrees(drag.angles);
        long time = mc.level == null ? 0 : mc.level.getGameTime();
        // Release-time send (held=false) ignores the cadence so the final pose can't be lost inside it.
        if (!Arrays.equals(now, drag.sent) && (!held || time - drag.sentAt >= SEND_EVERY)) {
            send(drag.core, drag.leg, b, drag.angles);
            drag.sent = now;
            drag.sentAt = time;
        }
        if (!held) {
            // A short click without movement toggles the joint still.
            if (Arrays.equals(now, drag.start) && time - drag.since <= CLICK_TICKS)
                toggleStill(drag.node, b);
            else mc.player.playSound(SoundEvents.UI_BUTTON_CLICK.value(), 0.25F, 1.2F);
            drag = null;
        }
    }

    private static int[] degrees(double[] angles) {
        int[] out = new int[angles.length];
        for (int i = 0; i < out.length; i++)
            out[i] = (int) Math.round(Math.max(-90, Math.min(90, Math.toDegrees(angles[i]))));
        return out;
    }

    private static void follow(Drag d, BuiltLeg b, Vec3 target) {
        JointChain chain = chain(b);
        // A drag never starts at the root (first == 0), so k is at least 0. The held point is the
        // rest pivot at first, or the rest foot when the node is the foot.
        int k = d.node.first - 1;
        double[] tip = d.node.first < b.restPivots.length ? b.restPivots[d.node.first] : b.restFoot;
        double[] goal = {target.x, target.y, target.z};
        // Without Ctrl the point solver pulls the held node onto the target.
        if (!Screen.hasControlDown()) {
            chain.solvePoint(k, tip, goal, d.angles, 24);
            return;
        }
        // With Ctrl only the joints sharing the held pivot move: each turns about its own current
        // axis toward the target, over a few passes, clamped to LIMIT.
        int from = k;
        while (from > 0 && JointChain.dist(b.restPivots[from - 1], b.restPivots[k]) < 1e-4) from--;
        // forward fills axes with each joint's current axis.
        double[][] axes = new double[b.joints.size()][];
        for (int pass = 0; pass < 4; pass++) {
            for (int j = k; j >= from; j--) {
                // Positions are recomputed before every joint, because the previous joint's turn
                // has moved them.
                double[][] pts = chain.forward(d.angles, axes);
                double[] p = chain.pointAt(k, tip, d.angles);
                double[] ax = axes[j], c = pts[j];
                // Both vectors are projected onto the plane normal to the axis; reject assumes the
                // axis has unit length. atan2(axis·(u×v), u·v) then gives the signed turn from u
                // to v.
                double[] u = reject(new double[]{p[0]-c[0], p[1]-c[1], p[2]-c[2]}, ax);
                double[] v = reject(new double[]{goal[0]-c[0], goal[1]-c[1], goal[2]-c[2]}, ax);
                double sin = ax[0]*(u[1]*v[2]-u[2]*v[1]) + ax[1]*(u[2]*v[0]-u[0]*v[2]) + ax[2]*(u[0]*v[1]-u[1]*v[0]);
                double cos = u[0]*v[0] + u[1]*v[1] + u[2]*v[2];
                // This skips the joint when the held point or the goal lies on its axis, where no
                // turn is defined.
                if (Math.abs(sin) + Math.abs(cos) < 1e-9) continue;
                d.angles[j] = Math.max(-LIMIT, Math.min(LIMIT, d.angles[j] + Math.atan2(sin, cos)));
            }
        }
    }

    private static double[] reject(double[] v, double[] axis) {
        double d = v[0]*axis[0] + v[1]*axis[1] + v[2]*axis[2];
        return new double[]{v[0]-axis[0]*d, v[1]-axis[1]*d, v[2]-axis[2]*d};
    }

    // -- Render ---------------------------------------------------------

    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        Minecraft mc = Minecraft.getInstance();
        if (!holding(mc) || mc.level == null) {
            hovered = null;
            return;
        }
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 eye = mc.player.getEyePosition(pt);
        Vec3 look = mc.player.getViewVector(pt);

        if (drag != null) {
            BuiltLeg b = built(drag.core, drag.leg);
            Pose3dc pose = b == null ? null : pose(drag.core, pt);
            if (pose != null) {
                // The ray target is brought into core-local coordinates, the frame of the rest
                // pivots. Solving before the nodes are built lets this frame's markers show the
                // new pose.
                Vec3 target = pose.transformPositionInverse(eye.add(look.scale(drag.distance)))
                        .subtract(Vec3.atLowerCornerOf(drag.core.getBlockPos()));
                follow(drag, b, target);
            }
        }

        List<WalkerCoreBlockEntity> cores = cores(mc, eye, pt);
        List<Node> all = new ArrayList<>();
        List<Object[]> limbs = new ArrayList<>(); // every drawn leg, for the position marks
        for (WalkerCoreBlockEntity core : cores) {
            Pose3dc pose = pose(core, pt);
            if (pose == null) continue;
            for (int l = 0; l < core.legs.size(); l++) {
                BuiltLeg b = core.legs.get(l).built;
                // A leg without joints gets no nodes and is not drawn.
                if (b.joints.isEmpty()) continue;
                double[][] pts = points(b, angles(core, l, b));
                all.addAll(nodes(core, l, b, pts, pose));
                limbs.add(new Object[]{core, l});
            }
        }
        // While dragging nothing is hovered, so no other marker lights up and a left click acts as
        // on empty air.
        hovered = drag == null ? pick(all, eye, look) : null;

        // Every pivot of every nearby leg gets a marker, drawn through the shell pass.
        PoseStack ps = Overlay.begin(event, true);
        var p = ps.last();
        mc.renderBuffers().bufferSource();
        VertexConsumer shell = Overlay.SHELL_BUFFERS.getBuffer(Overlay.SHELL);
        for (Object[] limb : limbs) {
            WalkerCoreBlockEntity core = (WalkerCoreBlockEntity) limb[0];
            int leg = (int) limb[1];
            boolean isCopied = copied != null && copied.core == core && copied.leg == leg;
            boolean isHeld = drag != null && drag.core == core && drag.leg == leg;
            // Bones between consecutive nodes; a copied leg is drawn in PICK.
            List<Node> limbNodes = nodesOf(all, core, leg);
            float[] bone = isCopied ? Overlay.PICK : Overlay.SOFT;
            for (int i = 0; i + 1 < limbNodes.size(); i++)
                Overlay.tube(shell, p, limbNodes.get(i).world, limbNodes.get(i + 1).world, .02, bone);
            // Markers: the dragged node and a copied leg in PICK (the dragged node larger), the
            // hovered node in HOVER, the root in FAINT, the rest in SOFT.
            for (Node n : limbNodes) {
                // Nodes of the same leg are matched by their last index.
                boolean lit = hovered != null && hovered.core == core && hovered.leg == leg
                        && hovered.last == n.last;
                boolean grabbed = isHeld && drag.node.last == n.last;
                float[] c = grabbed || isCopied ? Overlay.PICK
                        : lit ? Overlay.HOVER : n.first == 0 ? Overlay.FAINT : Overlay.SOFT;
                double size = grabbed ? PICK * 1.5 : MARKER;
                Overlay.shell(shell, p, Overlay.corners(new AABB(n.world, n.world).inflate(size / 2)), c);
            }
        }
        Overlay.SHELL_BUFFERS.endBatch();
    }

    /** The nodes of one leg, in chain order. */
    private static List<Node> nodesOf(List<Node> all, WalkerCoreBlockEntity core, int leg) {
        List<Node> out = new ArrayList<>();
        // Order is preserved from nodes(), which emits the nodes in chain order.
        for (Node n : all) if (n.core == core && n.leg == leg) out.add(n);
        return out;
    }
}
