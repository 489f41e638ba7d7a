package dev.torbevia.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import dev.torbevia.ModContent;
import dev.torbevia.WalkersClientConfig;
import dev.torbevia.content.AllayVesselBlockEntity;
import dev.torbevia.content.ConnectorBlock;
import dev.torbevia.content.ConnectorBlockEntity;
import dev.torbevia.content.CordAnchorBlockEntity;
import dev.torbevia.content.CordItem;
import dev.torbevia.content.CordLinks;
import dev.torbevia.content.LegJointBlockEntity;
import dev.torbevia.network.CordCutPayload;
import dev.torbevia.network.CordDyePayload;
import dev.torbevia.network.CordLengthPayload;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class CordRenderer implements BlockEntityRenderer<ConnectorBlockEntity> {

    public static final ModelResourceLocation PLUG =
            ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("let_it_walk", "block/cord_plug"));
    public static final ModelResourceLocation LINK =
            ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("let_it_walk", "block/amethyst_link"));

    /** The hub's lid. */
    public static final ModelResourceLocation LID = model("connector_lid");
    /** The vessel's lid. */
    public static final ModelResourceLocation VESSEL_LID = model("allay_vessel_lid");

    private static ModelResourceLocation model(String name) {
        return ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("let_it_walk", "block/" + name));
    }

    /**
     * How the cord is drawn.
     *   a0, a1 — the stretch of the texture along the cable, in sprite UV
     *   c0, c1 — the stretch of the texture across the cable
     *   alongV — the length runs along V rather than U, so the two are swapped when emitted
     *   half   — the rendered half-width of the tube, in blocks
     *   piece  — how long one rope segment is, which sets the segment count
     */
    private record Cable(ResourceLocation texture, float a0, float a1, float c0, float c1, boolean alongV,
                         double half, double piece) {}

    // The stripe of the leg-joint texture the cord is cut from.
    private static final Cable THIN = new Cable(
            ResourceLocation.fromNamespaceAndPath("let_it_walk", "block/walker/leg_joint"),
            0.250F, 0.328125F, 0.046875F, 0.09375F, false, 0.09375, 0.3125);

    /** Length of one rope segment. */
    private static final double PIECE = 0.3125;
    /** The fraction of extra length a cord is given over the distance between its ends. */
    private static final double SLACK = 0.22;
    private static final double SLACK_PLUS = 0.45;
    /** Gravity in blocks/s². */
    private static final double GRAVITY = 14.0;
    /** The share of velocity kept each step. */
    private static final double DAMP = 0.97;
    /**
     * A fixed step of 1/60 s. At most six steps run per frame.
     */
    private static final double STEP = 1.0 / 60.0;
    /**
     * The share of the way a free point moves toward its neighbours' midpoint, applied in each of
     * the twelve passes per step.
     */
    private static final double STIFF = 0.03;
    /** How strongly the points past each end are pulled toward the line out of that end, nearest first. */
    private static final double[] HOLD = {1.0};
    /** Spline samples per rope segment when drawn. */
    private static final int SMOOTH = 3;

    @Override
    public void render(ConnectorBlockEntity be, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffer, int light, int overlay) {
        Level level = be.getLevel();
        if (level == null) return;

        // Ports are indexed by port number. Null entries are skipped by everything below.
        CordLinks.Port[] ports = CordLinks.ports(be);
        drawEnds(be, ports, CordLinks.hubTurn(be.getBlockState().getValue(ConnectorBlock.FACING)),
                poseStack, buffer, light, overlay);
        drawLid(be, poseStack, buffer, light, overlay);
        drawFront(be, poseStack, buffer);
        drawCords(be, ports, poseStack, buffer, partialTick);
        drawHeld(be, ports, poseStack, buffer, partialTick);
    }

    /**
     * Draw the cords this end holds. A hub draws its cords except a vessel's cords to a hub; any other end
     * leaves cords to a hub to the hub, and of two such ends only one draws the cord between them.
     */
    public static void drawCords(BlockEntity be, CordLinks.Port[] ports, PoseStack poseStack,
                                 MultiBufferSource buffer, float partialTick) {
        Level level = be.getLevel();
        if (level == null) return;
        Pose3dc self = null;
        boolean posed = false;
        for (int i = 0; i < ports.length; i++) {
            UUID id = CordLinks.cord(be, i);
            if (id == null) continue;
            CordLinks.End other = CordLinks.other(be, id);
            if (other == null || ports[i] == null) continue;
            // Between a hub and any other end, the hub draws the cord.
            if (other.be() instanceof ConnectorBlockEntity && !(be instanceof ConnectorBlockEntity)) continue;
            // A vessel is itself a hub, so it leaves its cords to another hub to that hub. Without
            // this, both would draw the cord.
            if (be instanceof AllayVesselBlockEntity && other.be() instanceof ConnectorBlockEntity) continue;
            // Between two non-hub ends, the one with the larger identity hash skips, so the cord
            // is drawn once.
            if (!(be instanceof ConnectorBlockEntity)
                    && System.identityHashCode(be) > System.identityHashCode(other.be())) continue;
            CordLinks.Port[] far = CordLinks.ports(other.be());
            // The far end's port must still exist there.
            if (other.port() >= far.length || far[other.port()] == null) continue;
            // The pose is looked up once per call, and only when a cord will be drawn.
            if (!posed) {
                self = pose(level, be.getBlockPos(), partialTick);
                posed = true;
            }
            // Linked at both ends: no cord is drawn.
            if (CordLinks.linked(be, i) && CordLinks.linked(other.be(), other.port())) continue;

            Vec3[] a = world(level, be.getBlockPos(), ports[i], partialTick);
            Vec3[] b = world(level, other.be().getBlockPos(), far[other.port()], partialTick);
            List<Vec3> points = new ArrayList<>();
            points.add(a[0]);
            // An anchor that cannot be found is left out, and the cord runs straight past that
            // point.
            for (UUID via : CordLinks.path(be, i)) {
                Vec3 p = anchorPoint(level, via, partialTick);
                if (p != null) points.add(p);
            }
            points.add(b[0]);
            // drawRope reads this static colour for every vertex, so it must be set before
            // stretch.
            ropeColour = CordLinks.colour(be, i);
            List<Rope> ropes = stretch(id, points, a[1], b[1], CordLinks.slack(be, i), THIN, level,
                    self, be.getBlockPos(), poseStack, buffer);
            // The end and port here are what the cut, dye and length packets send. The time feeds
            // the one-second expiry in lookedAt.
            SHOWN.put(id, new Shown(be.getBlockPos(), i, ropes, System.nanoTime()));
            // The picked cord gets a warm shell, the hovered one a pale one.
            if (id.equals(picked) || id.equals(hovered)) {
                // 0.09375 × 1.45 + 0.01 ≈ 0.146 blocks, so the shell clears the tube on every
                // side.
                double half = THIN.half() * 1.45 + 0.01;
                float[] c = id.equals(picked) ? new float[] {1.0f, 0.85f, 0.3f, 0.5f}
                        : new float[] {1.0f, 1.0f, 1.0f, 0.3f};
                for (Rope rope : ropes) drawShell(rope, half, c, self, be.getBlockPos(), poseStack, buffer);
            }
        }
        // Pruning runs here but acts at most once every five seconds.
        prune();
    }

    /** Cords reach well past the block, so it is drawn even when the block itself is off screen. */
    @Override
    public boolean shouldRenderOffScreen(ConnectorBlockEntity be) { return true; }

    public int getViewDistance() { return 128; }

    /** Generous enough that a cord never pops at the edge of sight, even draped low between two ports. */
    @Override
    public AABB getRenderBoundingBox(ConnectorBlockEntity be) {
        // 48 blocks each way, so the box is 97 blocks across.
        return new AABB(be.getBlockPos()).inflate(48.0);
    }

    /** Draw each port's plug or link. */
    public static void drawEnds(BlockEntity be, CordLinks.Port[] ports, Quaternionf turn,
                                PoseStack poseStack, MultiBufferSource buffer, int light, int overlay) {
        drawEnds(be, ports, turn, poseStack, buffer, light, overlay, true);
    }

    /**
     * {@code plugs}: whether a port with a cord but no link gets a plug drawn. Linked ports always get
     * their link.
     */
    public static void drawEnds(BlockEntity be, CordLinks.Port[] ports, Quaternionf turn,
                                PoseStack poseStack, MultiBufferSource buffer, int light, int overlay,
                                boolean plugs) {
        if (ports.length == 0) return;
        var mc = Minecraft.getInstance();
        BakedModel plug = mc.getModelManager().getModel(PLUG);
        RenderType type = Sheets.cutoutBlockSheet();
        BakedModel link = mc.getModelManager().getModel(LINK);
        RenderType clear = Sheets.translucentItemSheet();

        for (int i = 0; i < ports.length; i++) {
            boolean linked = CordLinks.linked(be, i);
            // A port is skipped when it is missing, or when it is unlinked and no plug is wanted.
            if (ports[i] == null || (!linked && !(plugs && CordLinks.cord(be, i) != null))) continue;
            poseStack.pushPose();
            poseStack.translate(ports[i].face().x, ports[i].face().y, ports[i].face().z);
            poseStack.mulPose(ports[i].rotation());
            if (linked) {
                // The link is turned to lie along the face.
                poseStack.mulPose(Axis.XP.rotation(-(float) Math.PI / 2));
                // These offsets must match those in linkBox, which rebuilds this transform for
                // picking.
                poseStack.translate(-0.5, -0.0625, -0.515625);
            } else {
                // The plug is centred on the port across the face and sits flush with it.
                poseStack.translate(-0.5, -0.5, 0.0);
            }
            if (linked) {
                drawLink(poseStack.last(), buffer.getBuffer(clear), link, clear, light, overlay);
            } else {
                mc.getBlockRenderer().getModelRenderer().renderModel(poseStack.last(), buffer.getBuffer(type),
                        null, plug, 1, 1, 1, light, overlay, ModelData.EMPTY, type);
            }
            poseStack.popPose();
        }
    }

    /**
     * Draw the link model's quads. Quads the model marks as unshaded get their normals pointed straight
     * up, so they light the same whichever way the link faces.
     */
    private static final RandomSource LINK_RANDOM = RandomSource.create();

    private static void drawLink(PoseStack.Pose pose, VertexConsumer vc, BakedModel model,
                                 RenderType type, int light, int overlay) {
        VertexConsumer flat = new Unshaded(vc);
        // The null side comes first and gives the quads not tied to any face.
        for (Direction side : new Direction[] {null, Direction.DOWN, Direction.UP, Direction.NORTH,
                Direction.SOUTH, Direction.WEST, Direction.EAST}) {
            // The same seed every time, so the model hands back the same quads.
            LINK_RANDOM.setSeed(42L);
            // Each side reseeds the random source first, so every frame gets the same quads.
            for (BakedQuad quad : model.getQuads(null, side, LINK_RANDOM, ModelData.EMPTY, type)) {
                (quad.isShade() ? vc : flat).putBulkData(pose, quad, 1, 1, 1, 1, light, overlay, true);
            }
        }
    }

    /** Rewrites the normal to straight up, so the light has no face to throw it off. */
    private record Unshaded(VertexConsumer to) implements VertexConsumer {
        @Override public VertexConsumer addVertex(float x, float y, float z) { to.addVertex(x, y, z); return this; }
        @Override public VertexConsumer setColor(int r, int g, int b, int a) { to.setColor(r, g, b, a); return this; }
        @Override public VertexConsumer setUv(float u, float v) { to.setUv(u, v); return this; }
        @Override public VertexConsumer setUv1(int u, int v) { to.setUv1(u, v); return this; }
        @Override public VertexConsumer setUv2(int u, int v) { to.setUv2(u, v); return this; }
        /**
         * Both the single setter and the bulk vertex write (0, 1, 0). Every other call passes
         * through unchanged.
         */
        @Override public VertexConsumer setNormal(float x, float y, float z) { to.setNormal(0, 1, 0); return this; }
        @Override public void addVertex(float x, float y, float z, int colour, float u, float v,
                                        int overlay, int light, float nx, float ny, float nz) {
            to.addVertex(x, y, z, colour, u, v, overlay, light, 0, 1, 0);
        }
    }

    /**
     * Draw a cord still held in hand: from its port through the anchors it was run through, to the
     * player's hand.
     */
    public static void drawHeld(BlockEntity be, CordLinks.Port[] ports, PoseStack poseStack,
                                 MultiBufferSource buffer, float partialTick) {
        var mc = Minecraft.getInstance();
        Player player = mc.player;
        Level level = be.getLevel();
        if (player == null || level == null) return;
        for (var hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            if (!(stack.getItem() instanceof CordItem)) continue;
            var held = CordItem.held(stack);
            if (held == null || !held.pos().equals(be.getBlockPos())) continue;
            // A held cord names its end by position and hub flag, and both must match this block
            // entity.
            if (held.hub() != be instanceof ConnectorBlockEntity) continue;

            int i = held.port();
            if (i >= ports.length || ports[i] == null) continue;
            Vec3[] a = world(level, be.getBlockPos(), ports[i], partialTick);
            List<Vec3> points = new ArrayList<>();
            points.add(a[0]);
            for (UUID via : held.via()) {
                Vec3 p = anchorPoint(level, via, partialTick);
                if (p != null) points.add(p);
            }
            // The far end follows the hand. It has no normal, so nothing holds the cord's
            // direction there.
            points.add(player.getRopeHoldPosition(partialTick));
            // A held cord is always drawn untinted.
            ropeColour = -1;
            // The id is built from the held end's position and port × 2 plus the hub flag; for
            // example, port 3 at a hub gives 7. It stays the same across frames, so the held rope
            // keeps its simulation. It is never put in SHOWN, so a held cord cannot be hovered.
            stretch(new UUID(held.pos().asLong(), held.port() * 2L + (held.hub() ? 1 : 0)), points,
                    a[1], null, CordLinks.DEFAULT_SLACK, THIN, level, pose(level, be.getBlockPos(), partialTick),
                    be.getBlockPos(), poseStack, buffer);
            return;
        }
    }

    /**
     * Solve one cord through its waypoints and draw it, each leg between two points its own rope.
     */
    private static List<Rope> stretch(UUID id, List<Vec3> points, Vec3 na, @Nullable Vec3 nb, float slack,
                                      Cable cable, Level level, @Nullable Pose3dc self, BlockPos origin,
                                      PoseStack poseStack, MultiBufferSource buffer) {
        List<Rope> ropes = new ArrayList<>();
        // Both ends are always in the list, so there is at least one leg.
        int n = points.size() - 1;
        // The direction the cord runs through each inner point, from its neighbours on either side.
        Vec3[] through = new Vec3[n + 1];
        // Only the inner points get a direction. The first and last entries stay null.
        for (int k = 1; k < n; k++) {
            Vec3 t = points.get(k + 1).subtract(points.get(k - 1));
            // When a point's neighbours coincide, no direction is given, and that leg end is left
            // unheld.
            through[k] = t.lengthSqr() < 1.0e-8 ? null : t.normalize();
        }
        for (int k = 0; k < n; k++) {
            // The first leg keeps the cord's own id; each later leg gets an id derived from it.
            UUID key = k == 0 ? id : new UUID(id.getMostSignificantBits() ^ (k * 0x9E3779B97F4A7C15L),
                    id.getLeastSignificantBits() + k);
            // A leg leaves its start along the cord's direction through that point and enters its
            // end against it. The two outer ends use the port normals.
            Vec3 out = k == 0 ? na : through[k];
            Vec3 in = k == n - 1 ? nb : through[k + 1] == null ? null
                    : through[k + 1].scale(-1);
            Rope rope = rope(key, points.get(k), out, points.get(k + 1), in,
                    slack, cable, level, self);
            drawRope(rope, cable, level, self, origin, poseStack, buffer);
            ropes.add(rope);
        }
        return ropes;
    }

    /**
     * Lay the rope along a fixed shape without simulating it: a short straight lead out of each end along
     * its normal, a cubic curve between the leads, sagged by the slack, with the points spaced evenly
     * along the result.
     */
    private static void lay(Rope r, Vec3 a, @Nullable Vec3 na, Vec3 b, @Nullable Vec3 nb,
                            double length, double half) {
        double span = a.distanceTo(b);
        // With a half-width of 0.09375, the lead is min(span × 0.2, 0.234). A span of 4 gives
        // 0.234, and a span of 0.5 gives 0.1.
        double lead = Math.min(span * 0.20, Math.max(0.12, half * 2.5));
        Vec3 a2 = na != null ? a.add(na.scale(lead)) : a;
        Vec3 b2 = nb != null ? b.add(nb.scale(lead)) : b;
        double inner = a2.distanceTo(b2);
        // How far the curve keeps to each end's normal before turning.
        double reach = Math.min(0.6 + half * 3.0, inner * 0.4);
        // Without a normal, the control point falls a third of the way along, so that end of the
        // curve runs straight.
        Vec3 c1 = na != null ? a2.add(na.scale(reach)) : a2.lerp(b2, 1.0 / 3.0);
        Vec3 c2 = nb != null ? b2.add(nb.scale(reach)) : a2.lerp(b2, 2.0 / 3.0);
        // The sag is half the extra length beyond a straight line, about 1.75 for length 5.32 over
        // span 4.
        double sag = Math.sqrt(Math.max(0.0, length * length - span * span)) * 0.5;
        List<Vec3> line = new ArrayList<>();
        line.add(a);
        // At least 16 samples are taken, and never fewer than three per segment.
        int m = Math.max(16, r.n * 3);
        for (int i = 0; i <= m; i++) {
            double t = (double) i / m;
            double u = 1.0 - t;
            Vec3 p = a2.scale(u * u * u).add(c1.scale(3 * u * u * t))
                    .add(c2.scale(3 * u * t * t)).add(b2.scale(t * t * t));
            // The drop is deepest in the middle and fades to nothing at the ends.
            double s = 4.0 * t * u;
            // At t = 0.5 the factor is 1, giving the full drop. At t = 0.25 it is 0.75, so the
            // drop is 0.5625 × sag.
            p = new Vec3(p.x, p.y - s * s * sag, p.z);
            line.add(p);
        }
        // The straight stretches a→a2 and b2→b become the first and last pieces of the line.
        line.add(b);
        // Place the points evenly by distance along the line.
        double[] at = new double[line.size()];
        for (int i = 1; i < line.size(); i++) at[i] = at[i - 1] + line.get(i).distanceTo(line.get(i - 1));
        int j = 0;
        // r.n + 1 points are placed, and the first and last land exactly on a and b.
        for (int i = 0; i <= r.n; i++) {
            double want = at[at.length - 1] * i / r.n;
            while (j < at.length - 2 && at[j + 1] < want) j++;
            double piece = at[j + 1] - at[j];
            // A zero-length piece takes its start point rather than dividing by zero.
            double t = piece < 1e-9 ? 0 : Math.max(0, Math.min(1, (want - at[j]) / piece));
            Vec3 p = line.get(j).lerp(line.get(j + 1), t);
            r.x[i] = p.x; r.y[i] = p.y; r.z[i] = p.z;
        }
    }

    /**
     * With a Limb Positioner in hand, mark the hub's front face and draw an arrow pointing out of it.
     */
    private static void drawFront(ConnectorBlockEntity be, PoseStack poseStack, MultiBufferSource buffer) {
        var mc = Minecraft.getInstance();
        if (mc.player == null || be.getLevel() == null) return;
        if (!mc.player.isHolding(ModContent.LIMB_POSITIONER.get())) return;

        Direction f = be.facing();
        Vec3 out = new Vec3(f.getStepX(), 0, f.getStepZ());
        Vec3 side = new Vec3(-f.getStepZ(), 0, f.getStepX());
        Vec3 up = new Vec3(0, 1, 0);
        VertexConsumer vc = buffer.getBuffer(Overlay.SHELL);
        PoseStack.Pose pose = poseStack.last();
        // 0.004 past the face, so the square sits just off the block's surface.
        Vec3 mid = new Vec3(0.5, 0.5, 0.5).add(out.scale(0.50 + 0.004));
        Overlay.face(vc, pose, mid.add(side.scale(0.5)).add(up.scale(0.5)),
                mid.subtract(side.scale(0.5)).add(up.scale(0.5)),
                mid.subtract(side.scale(0.5)).subtract(up.scale(0.5)),
                mid.add(side.scale(0.5)).subtract(up.scale(0.5)), out, Overlay.SOFT);
        float[] c = Overlay.HOVER;
        // The shaft runs 0.85 out, and each barb goes 0.28 back and 0.22 to the side.
        Vec3 tip = mid.add(out.scale(0.85));
        Overlay.tube(vc, pose, mid, tip, 0.025, c);
        Overlay.tube(vc, pose, tip, tip.subtract(out.scale(0.28)).add(side.scale(0.22)), 0.025, c);
        Overlay.tube(vc, pose, tip, tip.subtract(out.scale(0.28)).subtract(side.scale(0.22)), 0.025, c);
    }

    /**
     * How far open each hub's lid is right now, from 0 closed to 1 open, kept on the client only. Weak, so
     * an entry leaves with its block entity.
     */
    private static final class Lid { float open; long at; }
    private static final Map<BlockEntity, Lid> LIDS = new WeakHashMap<>();

    /** Fully open angle, in degrees. */
    private static final float LID_ANGLE = 100f;
    /** Seconds to open or close fully. */
    private static final float LID_TIME = 0.25f;

    /**
     * The hub's lid: open while a cord or link sits in the top port, a held cord is at it, or a vessel's
     * allay is showing its beams; eased between closed and open.
     */
    private static void drawLid(ConnectorBlockEntity be, PoseStack poseStack, MultiBufferSource buffer,
                                int light, int overlay) {
        // Port 12 is the hub's top port.
        boolean open = CordLinks.cord(be, CordLinks.BIG_PORT) != null
                || CordLinks.linked(be, CordLinks.BIG_PORT) || bigCordAt(be)
                || (be instanceof AllayVesselBlockEntity vessel
                    && vessel.hasAllay() && (!vessel.spectral().isEmpty() || vessel.musicAt() != null));
        long now = System.nanoTime();
        // A lid seen for the first time starts in its target state, so it does not swing as it
        // comes into view.
        Lid lid = LIDS.computeIfAbsent(be, k -> {
            Lid l = new Lid(); l.open = open ? 1 : 0; l.at = now; return l;
        });
        // The gap is capped at 0.1 s, so one frame moves the lid at most 0.4 of the way.
        float dt = Math.min(0.1f, (now - lid.at) / 1e9f);
        lid.at = now;
        // 1 / 0.25 s = 4 per second, so a full swing takes a quarter second.
        lid.open = Math.max(0, Math.min(1, lid.open + (open ? dt : -dt) / LID_TIME));

        // Smoothstep: 0 and 1 stay fixed with a flat start and end. An opening of 0.25 gives
        // 0.156.
        float eased = lid.open * lid.open * (3 - 2 * lid.open);
        poseStack.pushPose();
        // The lid is turned about the block centre into the hub's facing first, so the hinge moves
        // with it.
        poseStack.translate(0.5, 0.5, 0.5);
        poseStack.mulPose(CordLinks.hubTurn(be.getBlockState().getValue(ConnectorBlock.FACING)));
        poseStack.translate(-0.5, -0.5, -0.5);
        // Swung about its hinge line.
        poseStack.translate(0.5, 1.125, 0.1875);
        poseStack.mulPose(Axis.XP.rotationDegrees(-LID_ANGLE * eased));
        poseStack.translate(-0.5, -1.125, -0.1875);
        ModelParts.draw(poseStack, buffer, light, overlay,
                be instanceof AllayVesselBlockEntity ? VESSEL_LID : LID);
        poseStack.popPose();
    }

    /**
     * Whether, with a cord in hand, the held cord comes from this hub's top port or the player is aiming
     * at that port.
     */
    private static boolean bigCordAt(ConnectorBlockEntity be) {
        var mc = Minecraft.getInstance();
        if (mc.player == null || be.getLevel() == null) return false;
        if (CordItem.heldKind(mc.player) == null) return false;

        for (var hand : InteractionHand.values()) {
            var stack = mc.player.getItemInHand(hand);
            var held = stack.getItem() instanceof CordItem ? CordItem.held(stack) : null;
            // A held cord from port 12 of this block keeps the lid open.
            if (held != null && held.pos().equals(be.getBlockPos()) && held.port() == CordLinks.BIG_PORT) {
                return true;
            }
        }
        // Otherwise the top port answers to aim.
        return mc.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK
                && hit.getBlockPos().equals(be.getBlockPos())
                && CordLinks.portAt(be, CordItem.local(be.getLevel(), be.getBlockPos(), hit.getLocation()), true)
                        == CordLinks.BIG_PORT;
    }

    // The colours blended along a spectral beam.
    private static final float[][] SPECTRAL_TONES = {
            rgb(0x9CFCFF), rgb(0x3DE0F7), rgb(0x1BC4F3)};

    /**
     * 0xRRGGBB is split into three components from 0 to 1.
     */
    private static float[] rgb(int c) {
        return new float[] {
                ((c >> 16) & 0xFF) / 255f, ((c >> 8) & 0xFF) / 255f, (c & 0xFF) / 255f};
    }

    /** The shared colour at {@code f} along the tones, clamped to the ends. */
    protected static float[] spectral(float f) {
        // With three tones, f is spread over 0..2. For example, f = 0.75 blends halfway between
        // the second and third tones, and f = 1 gives the third exactly.
        float x = Math.max(0, Math.min(1, f)) * (SPECTRAL_TONES.length - 1);
        int i = Math.min(SPECTRAL_TONES.length - 2, (int) x);
        float t = x - i;
        float[] a = SPECTRAL_TONES[i], b = SPECTRAL_TONES[i + 1];
        return new float[] {a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t};
    }

    private static final double SPECTRAL_WIDTH = 0.05;
    private static final double SPECTRAL_SWELL = 0.11;
    private static final double SPECTRAL_SPEED = 2.2;

    /**
     * Translucent, unlit, untextured quads, used for the spectral beams and the cord highlight shell.
     * Colour is written without depth.
     */
    protected static final RenderType SPECTRAL = RenderType.create("let_it_walk_spectral",
            DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 1536, false, true,
            RenderType.CompositeState.builder()
                    .setShaderState(RenderStateShard.POSITION_COLOR_SHADER)
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setLightmapState(RenderStateShard.NO_LIGHTMAP)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .setOutputState(RenderStateShard.ITEM_ENTITY_TARGET)
                    .createCompositeState(false));

    /**
     * Beams from the vessel's top to each of its own leg joints, and to the jukebox while music plays.
     */
    public static void drawSpectral(AllayVesselBlockEntity vessel, PoseStack poseStack,
                                    MultiBufferSource buffer, float partialTick) {
        Level level = vessel.getLevel();
        if (level == null || !vessel.hasAllay()) return;

        CordLinks.Port top = CordLinks.hubPort(vessel.getBlockState().getValue(ConnectorBlock.FACING), CordLinks.BIG_PORT);
        Vec3[] a = world(level, vessel.getBlockPos(), top, partialTick);
        Pose3dc self = pose(level, vessel.getBlockPos(), partialTick);
        // Game time within the day, in ticks, plus the partial tick.
        double time = level.getGameTime() % 24000 + partialTick;
        Vec3 eye = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        VertexConsumer vc = buffer.getBuffer(SPECTRAL);
        // Joints are numbered from 1, and the jukebox uses 99, so each beam has its own phase.
        int k = 0;
        for (LegJointBlockEntity joint : vessel.ownJoints()) {
            k++;
            CordLinks.Port[] ports = CordLinks.ports(joint);
            // A joint with no ports takes its centre and no direction.
            Vec3[] b = ports.length > 0 ? world(level, joint.getBlockPos(), ports[0], partialTick)
                    : new Vec3[] {centre(level, joint.getBlockPos(), partialTick), null};
            spectralLine(level, a, b, k, time, eye, self, vessel.getBlockPos(), poseStack, vc, 1);
        }
        // A beam to the top of the jukebox, only while the music is playing.
        BlockPos music = vessel.musicAt();
        if (music != null) {
            Vec3 local = Vec3.atLowerCornerOf(music).add(0.5, 1.0, 0.5);
            Pose3dc box = pose(level, music, partialTick);
            // The jukebox may sit in a different sub-level, so its own pose is used.
            Vec3[] b = {box != null ? box.transformPosition(local) : local,
                    box != null ? box.transformNormal(new Vec3(0, 1, 0)) : new Vec3(0, 1, 0)};
            spectralLine(level, a, b, 99, time, eye, self, vessel.getBlockPos(), poseStack, vc, 1.3f);
        }
    }

    /** One beam of light from {@code a} to {@code b}. */
    static void spectralLine(Level level, Vec3[] a, Vec3[] b, int k, double time, Vec3 eye,
                             @Nullable Pose3dc self, BlockPos origin, PoseStack poseStack,
                             VertexConsumer vc, float strength) {
        spectralLine(level, a, b, null, k, time, eye, self, origin, poseStack, vc, strength);
    }

    private static final float[] SPECTRAL_LINE = {0.24f, 0.88f, 0.97f, 0.9f};

    /**
     * One beam of light, drawn in the block's local frame facing the eye; {@code k} offsets its phase so
     * neighbouring beams do not shimmer in step.
     */
    static void spectralLine(Level level, Vec3[] a, Vec3[] b, @Nullable Vec3 bend, int k, double time,
                             Vec3 eye, @Nullable Pose3dc self, BlockPos origin, PoseStack poseStack,
                             VertexConsumer vc, float strength) {
        Vec3 o = Vec3.atLowerCornerOf(origin);
        // Ticks are divided by 20 to get seconds, and k × 0.37 offsets the phase.
        LinkLines.draw(vc, poseStack.last(), toLocal(a[0], self, o), toLocal(b[0], self, o),
                toLocal(eye, self, o), LinkLines.HALF, SPECTRAL_LINE, LinkLines.EDGE,
                time / 20.0 + k * 0.37);
    }

    /** A world point taken out to the solid's local frame, ready for the PoseStack. */
    private static Vec3 toLocal(Vec3 w, @Nullable Pose3dc self, Vec3 origin) {
        // The inverse pose is applied first, then the block corner is subtracted, since the
        // PoseStack is at the block's corner.
        return (self != null ? self.transformPositionInverse(w) : w).subtract(origin);
    }

    /**
     * A strip of bright quads along {@code centre}, each point widened across by {@code half * widen} and
     * tinted by {@link #tint}.
     */
    private static void ribbon(VertexConsumer vc, PoseStack.Pose pose, Vec3[] centre,
                               Vec3[] across, double[] half, float[][] colour, double widen,
                               float alpha, float white) {
        for (int i = 0; i + 1 < centre.length; i++) {
            float[] c0 = tint(colour[i], alpha, white), c1 = tint(colour[i + 1], alpha, white);
            Vec3 l0 = centre[i].add(across[i].scale(half[i] * widen));
            Vec3 r0 = centre[i].subtract(across[i].scale(half[i] * widen));
            Vec3 r1 = centre[i + 1].subtract(across[i + 1].scale(half[i + 1] * widen));
            Vec3 l1 = centre[i + 1].add(across[i + 1].scale(half[i + 1] * widen));
            glow(vc, pose, l0, c0); glow(vc, pose, r0, c0); glow(vc, pose, r1, c1); glow(vc, pose, l1, c1);
        }
    }

    /** Lift toward white by {@code white}, then fade by {@code alpha}. */
    private static float[] tint(float[] c, float alpha, float white) {
        // A colour array must have four entries, since alpha scales c[3]. For example, white 0.5
        // lifts 0.2 to 0.6.
        return new float[] {c[0] + (1 - c[0]) * white, c[1] + (1 - c[1]) * white,
                c[2] + (1 - c[2]) * white, c[3] * alpha};
    }

    /** The block's centre in the world. */
    private static Vec3 centre(Level level, BlockPos pos, float partialTick) {
        Vec3 c = Vec3.atCenterOf(pos);
        Pose3dc pose = pose(level, pos, partialTick);
        return pose != null ? pose.transformPosition(c) : c;
    }

    /** A position-and-colour vertex for {@link #SPECTRAL}, its colour clamped to 1. */
    protected static void glow(VertexConsumer vc, PoseStack.Pose pose, Vec3 p, float[] c) {
        // Only the top is clamped. Values below 0 pass through.
        vc.addVertex(pose, (float) p.x, (float) p.y, (float) p.z)
                .setColor(Math.min(1, c[0]), Math.min(1, c[1]), Math.min(1, c[2]), Math.min(1, c[3]));
    }

    // --- Interaction & outlines ----------------------------------------------------------------------

    /** A drawn cord: the end that drew it, its port there, its legs, and when it was drawn. */
    private record Shown(BlockPos end, int port, List<Rope> ropes, long at) {}
    /** Every recently drawn cord, by the cord's id. */
    private static final Map<UUID, Shown> SHOWN = new HashMap<>();
    @Nullable private static UUID hovered;
    @Nullable private static UUID picked;

    /**
     * The drawn cord nearest along the eye ray, as {end, port, cord id, ray distance}, or null. Only
     * segments within a quarter block of the ray and within 8 along it count; cords not drawn for a second
     * are forgotten.
     */
    @Nullable
    public static Object[] lookedAt(Vec3 eye, Vec3 look) {
        long now = System.nanoTime();
        Object[] best = null;
        // Only hits nearer than 8 blocks along the ray count, and each hit lowers the bound, so
        // the nearest segment wins.
        double bestT = 8.0;
        var it = SHOWN.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            Shown s = e.getValue();
            // Entries not drawn for a second are removed here, during the search. onClientTick
            // then drops a pick that is gone.
            if (now - s.at > 1_000_000_000L) { it.remove(); continue; }
            for (Rope r : s.ropes) {
                for (int i = 0; i < r.n; i++) {
                    Vec3 p = new Vec3(r.x[i], r.y[i], r.z[i]);
                    Vec3 q = new Vec3(r.x[i + 1], r.y[i + 1], r.z[i + 1]);
                    // Closest approach between the eye ray and this segment.
                    double[] tt = closest(eye, look, p, q.subtract(p));
                    // Points behind the eye are rejected along with anything farther than the best
                    // so far.
                    if (tt[0] < 0 || tt[0] > bestT) continue;
                    Vec3 onRay = eye.add(look.scale(tt[0])),
                         onCord = p.add(q.subtract(p).scale(tt[1]));
                    // A segment counts only when it passes within a quarter block of the ray.
                    if (onRay.distanceTo(onCord) > 0.25) continue;
                    bestT = tt[0];
                    best = new Object[] {s.end, s.port, e.getKey(), tt[0]};
                }
            }
        }
        return best;
    }

    /** Ray parameter and segment parameter of the closest approach between the eye ray and a segment. */
    private static double[] closest(Vec3 o, Vec3 u, Vec3 a, Vec3 d) {
        Vec3 w = o.subtract(a);
        double uu = u.dot(u), ud = u.dot(d), dd = d.dot(d), uw = u.dot(w), dw = d.dot(w);
        double den = uu * dd - ud * ud;
        // When the ray and segment are nearly parallel, the segment start is used.
        double s = den < 1e-9 ? 0 : (uu * dw - ud * uw) / den;
        s = Math.max(0, Math.min(1, s));
        // The ray parameter is recomputed from the clamped point on the segment. It divides by the
        // look vector's squared length, so that vector must not be zero.
        return new double[] {u.dot(a.add(d.scale(s)).subtract(o)) / uu, s};
    }

    /** The dye in either hand, or null. */
    private static @Nullable DyeColor dye(Player player) {
        // The main hand is checked before the off hand.
        for (var hand : InteractionHand.values()) {
            if (player.getItemInHand(hand).getItem() instanceof DyeItem d) return d.getDyeColor();
        }
        return null;
    }

    /**
     * Track the cord under the aim while a cord or a dye is in hand. A cord behind the block being looked
     * at is not hovered. The pick is dropped when no cord is held or the picked cord is no longer drawn.
     */
    public static void onClientTick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        if (mc.player == null || (CordItem.heldKind(mc.player) == null && dye(mc.player) == null)) {
            picked = null; hovered = null;
            return;
        }
        // A dye alone can hover a cord but never keeps a pick.
        if (CordItem.heldKind(mc.player) == null) picked = null;

        Vec3 eye = mc.player.getEyePosition();
        Object[] cord = lookedAt(eye, mc.player.getViewVector(1));
        // A cord counts as hovered only when it is nearer than the block being looked at.
        hovered = cord != null && (double) cord[3] < Overlay.blockDistance(mc, eye)
                ? (UUID) cord[2] : null;
        if (picked != null && !SHOWN.containsKey(picked)) picked = null;
    }

    /**
     * Clicks on a hovered cord: with a dye, use dyes it; with a cord in hand, attack cuts it, sneak-use
     * cuts it, and use picks it up or lays it down.
     */
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        var mc = Minecraft.getInstance();
        if (mc.player == null) return;

        DyeColor dye = dye(mc.player);
        // With both a dye and a cord in hand, the cord rules apply.
        if (dye != null && CordItem.heldKind(mc.player) == null) {
            if (!event.isUseItem() || hovered == null) return;
            event.setCanceled(true);
            event.setSwingHand(true);
            Shown cord = SHOWN.get(hovered);
            // The click is consumed even if the cord has dropped out of SHOWN.
            if (cord != null) PacketDistributor.sendToServer(new CordDyePayload(cord.end(), cord.port()));
            return;
        }

        if (CordItem.heldKind(mc.player) == null) return;

        if (event.isAttack()) {
            // With a cord in hand attacks never reach the game; the hand swings only when a cord is hit.
            event.setCanceled(true);
            // The attack is always cancelled with a cord in hand.
            event.setSwingHand(hovered != null);
            if (hovered == null) return;

            // Left click cuts the cord you point at.
            Shown cord = SHOWN.get(hovered);
            if (cord != null) PacketDistributor.sendToServer(new CordCutPayload(cord.end(), cord.port()));
            // Clearing the pick here stops a later scroll from aiming at the cut cord.
            if (hovered.equals(picked)) picked = null;
            hovered = null;
            return;
        }
        if (!event.isUseItem() || hovered == null) return;
        event.setCanceled(true);
        // Use never swings the hand.
        event.setSwingHand(false);

        // Sneaking cuts the cord.
        if (mc.player.isShiftKeyDown()) {
            Shown cord = SHOWN.get(hovered);
            if (cord != null) PacketDistributor.sendToServer(new CordCutPayload(cord.end(), cord.port()));
            if (hovered.equals(picked)) picked = null;
            hovered = null;
            return;
        }

        // Otherwise the click picks the cord, or lets go of it if it was already picked.
        picked = hovered.equals(picked) ? null : hovered;
        // A pick plays a higher pitch (1.4) and a release a lower one (0.9).
        mc.player.playSound(SoundEvents.UI_BUTTON_CLICK.value(),
                0.3f, picked != null ? 1.4f : 0.9f);
        mc.player.displayClientMessage(Component.translatable(picked != null
                ? "let_it_walk.cord.picked" : "let_it_walk.cord.unpicked"), true);
    }

    /**
     * The scroll wheel lengthens or shortens the picked cord, one step per notch.
     */
    public static void onScroll(InputEvent.MouseScrollingEvent event) {
        var mc = Minecraft.getInstance();
        // Nothing is done while a screen is open.
        if (mc.screen != null || mc.player == null) return;
        if (CordItem.heldKind(mc.player) == null || event.getScrollDeltaY() == 0) return;
        if (picked == null) return;
        Shown cord = SHOWN.get(picked);
        if (cord == null) return;
        // Only the sign of the scroll is sent, one step per event. The scroll is cancelled only
        // when a packet goes out, so otherwise it reaches the game.
        PacketDistributor.sendToServer(new CordLengthPayload(cord.end(), cord.port(),
                event.getScrollDeltaY() > 0 ? 1 : -1));
        event.setCanceled(true);
    }

    /**
     * A translucent square tube around a rope, for the hovered or picked cord. The rope's world points are
     * taken into the block's local frame first.
     */
    private static void drawShell(Rope r, double half, float[] c, @Nullable Pose3dc self,
                                  BlockPos origin, PoseStack poseStack, MultiBufferSource buffer) {
        int n = r.n;
        // Nothing is drawn for a rope with no segments.
        if (n < 1) return;
        Vec3[] p = new Vec3[n + 1];
        for (int i = 0; i <= n; i++) {
            Vec3 w = new Vec3(r.x[i], r.y[i], r.z[i]);
            p[i] = ((self != null ? self.transformPositionInverse(w) : w))
                    .subtract(origin.getX(), origin.getY(), origin.getZ());
        }
        VertexConsumer vc = buffer.getBuffer(SPECTRAL);
        PoseStack.Pose pose = poseStack.last();
        Vec3 u = null; // rotation-minimizing frame, so the tube does not twist
        Vec3[][] ring = new Vec3[n + 1][4];
        for (int i = 0; i <= n; i++) {
            Vec3 t = p[Math.min(n, i + 1)].subtract(p[Math.max(0, i - 1)]).normalize();
            if (u == null) {
                // The x axis is used near vertical, since a cross with the y axis would be near
                // zero there.
                u = Math.abs(t.y) < 0.9 ? t.cross(new Vec3(0, 1, 0)) : t.cross(new Vec3(1, 0, 0));
            }
            // The side vector is carried from the previous ring with its tangent part removed.
            u = u.subtract(t.scale(u.dot(t)));
            if (u.lengthSqr() < 1e-9) u = Math.abs(t.y) < 0.9 ? t.cross(new Vec3(0, 1, 0)) : t.cross(new Vec3(1, 0, 0));
            u = u.normalize();
            Vec3 v = t.cross(u);
            for (int k = 0; k < 4; k++) {
                // The corners run (+u+v), (−u+v), (−u−v), (+u−v), going around the tube.
                double su = (k == 0 || k == 3) ? 1 : -1, sv = k < 2 ? 1 : -1;
                ring[i][k] = p[i].add(u.scale(su * half)).add(v.scale(sv * half));
            }
        }
        for (int i = 0; i < n; i++)
            for (int k = 0; k < 4; k++) {
                int k2 = (k + 1) % 4;
                glow(vc, pose, ring[i][k], c); glow(vc, pose, ring[i][k2], c);
                glow(vc, pose, ring[i + 1][k2], c); glow(vc, pose, ring[i + 1][k], c);
            }
    }

    /** The world point an anchor holds a cord through, or null if the anchor is not found. */
    @Nullable
    private static Vec3 anchorPoint(Level level, UUID id, float partialTick) {
        CordAnchorBlockEntity anchor = CordLinks.anchor(level, id);
        if (anchor == null) return null;
        // The anchor's rest point, taken from block-local to level coordinates.
        Vec3 local = Vec3.atLowerCornerOf(anchor.getBlockPos())
                .add(anchor.toBlock(CordAnchorBlockEntity.REST));
        Pose3dc pose = pose(level, anchor.getBlockPos(), partialTick);
        return pose != null ? pose.transformPosition(local) : local;
    }

    /** The point a little way out along a port's normal where a link's tip sits, in the world. */
    public static Vec3 linkTip(Level level, BlockPos pos, CordLinks.Port port, float partialTick) {
        Vec3[] w = world(level, pos, port, partialTick);
        // The tip is 0.21875 blocks out along the port's normal.
        return w[0].add(w[1].scale(LINK_TIP));
    }

    /** How far a link's tip stands out from its port. */
    private static final double LINK_TIP = 0.21875;

    /** The link model's box, in pixels, inflated a little. */
    private static final AABB LINK_BOX = new AABB(5.75, 0, 6, 10.25, 5, 10.5).inflate(0.4);

    /**
     * The eight corners of a link's box at a port, in the world, placed the same way drawEnds places the
     * link.
     */
    public static Vec3[] linkBox(Level level, BlockPos pos, CordLinks.Port port, float partialTick) {
        Pose3dc pose = pose(level, pos, partialTick);
        // The same turn drawEnds gives a link, the port rotation then −90° about X, so the pick
        // box matches what is drawn.
        Quaternionf q = new Quaternionf(port.rotation()).mul(new Quaternionf().rotationX(-(float) Math.PI / 2));
        Vec3[] c = new Vec3[8];
        for (int k = 0; k < 8; k++) {
            // Bits 0, 1 and 2 of k choose the minimum or maximum in x, y and z. Pixels are divided
            // by 16 and shifted by drawEnds' offsets.
            Vector3f v = q.transform(new Vector3f(
                    (float) (((k & 1) == 0 ? LINK_BOX.minX : LINK_BOX.maxX) / 16.0 - 0.5),
                    (float) (((k & 2) == 0 ? LINK_BOX.minY : LINK_BOX.maxY) / 16.0 - 0.0625),
                    (float) (((k & 4) == 0 ? LINK_BOX.minZ : LINK_BOX.maxZ) / 16.0 - 0.515625)));
            Vec3 local = Vec3.atLowerCornerOf(pos).add(port.face()).add(v.x, v.y, v.z);
            c[k] = pose != null ? pose.transformPosition(local) : local;
        }
        return c;
    }

    /** World-space point and outward direction of a port. */
    private static Vec3[] world(Level level, BlockPos pos, CordLinks.Port port, float partialTick) {
        Vec3 local = Vec3.atLowerCornerOf(pos).add(port.face());
        Pose3dc pose = pose(level, pos, partialTick);
        // Outside a sub-level, the port's point and direction are used as they stand.
        if (pose == null) return new Vec3[] {local, port.out()};
        return new Vec3[] { pose.transformPosition(local), pose.transformNormal(port.out()) };
    }

    /** The render pose of the client sub-level holding {@code pos}, or null if there is none. */
    @Nullable
    private static Pose3dc pose(Level level, BlockPos pos, float partialTick) {
        SubLevel sub = Sable.HELPER.getContaining(level, pos);
        // A removed sub-level counts as none.
        return sub instanceof ClientSubLevel client && !client.isRemoved() ? client.renderPose(partialTick) : null;
    }

    // --- The solve ------------------------------------------------------------------------------------

    /**
     * A simulated cord: its points in world space and their previous positions for the Verlet step.
     */
    private static final class Rope {
        /**
         * Each array holds n + 1 entries, one per point with both ends included. Velocity is never
         * stored. It is the gap between x and ox.
         */
        double[] x, y, z;
        double[] ox, oy, oz;
        int n;
        /**
         * System.nanoTime of the last use. prune drops the rope after ten seconds without use.
         */
        long last;
        /** Step time left over from the last frame, carried into the next. */
        double carry;
        /** The pose the points were last carried under; null while there is none. */
        @Nullable Pose3d frame;
    }

    /**
     * Move the points along with the sub-level's pose since they were last carried, so a cord on a moving
     * body travels with it.
     */
    private static void carry(Rope r, @Nullable Pose3dc self) {
        // With no pose, the stored frame is cleared, so the next pose is adopted as it stands and
        // does not cause a jump.
        if (self == null) { r.frame = null; return; }
        // The first pose is only recorded. There is no earlier frame to move the points out of.
        if (r.frame == null) { r.frame = new Pose3d(self); return; }
        for (int i = 0; i <= r.n; i++) {
            // Out of the old pose, into the new one.
            Vec3 p = self.transformPosition(r.frame.transformPositionInverse(new Vec3(r.x[i], r.y[i], r.z[i])));
            // Old positions are carried too, so the body's motion is not read as rope velocity.
            Vec3 o = self.transformPosition(r.frame.transformPositionInverse(new Vec3(r.ox[i], r.oy[i], r.oz[i])));
            r.x[i] = p.x; r.y[i] = p.y; r.z[i] = p.z;
            r.ox[i] = o.x; r.oy[i] = o.y; r.oz[i] = o.z;
        }
        // The rope keeps its own Pose3d and copies the new pose into it.
        r.frame.set(self);
    }

    /**
     * Kept ropes, keyed by leg id, not by block entity. A cord's legs and a held cord each have
     * their own entry.
     */
    private static final Map<UUID, Rope> ROPES = new HashMap<>();
    private static long lastPrune;

    /**
     * The rope for one cord leg. With cord physics off it is laid out fresh each time; otherwise the kept
     * rope is created, resampled or reset as needed, carried with the pose and stepped for the time
     * since it was last used.
     */
    private static Rope rope(UUID id, Vec3 a, @Nullable Vec3 na, Vec3 b, @Nullable Vec3 nb,
                             float slack, Cable cable, Level level, @Nullable Pose3dc self) {
        double span = a.distanceTo(b);
        // The cord is given extra length in proportion to the span plus a fixed amount. For
        // example, span 4 with slack 0.22 gives 4 × 1.22 + 0.44 = 5.32 blocks.
        double length = span * (1 + slack) + 2 * slack;
        // 5.32 / 0.3125 rounds to 17 segments. The count is always kept between 3 and 96, however
        // short or long the span.
        int n = Math.max(3, Math.min(96, (int) Math.round(length / cable.piece())));
        Rope r = ROPES.get(id);
        long now = System.nanoTime();
        // A rope whose point count changed while its start jumped far away is rebuilt rather than resampled.
        if (r == null || (r.n != n && r.n > 0
                && Math.abs(r.x[0] - a.x) + Math.abs(r.y[0] - a.y) + Math.abs(r.z[0] - a.z) > 8)) r = null;
        // With physics off the rope is laid out again each call and never put in ROPES, so nothing
        // carries over between frames.
        if (!WalkersClientConfig.cordPhysics()) {
            r = new Rope(); r.n = n;
            r.x = new double[n + 1]; r.y = new double[n + 1]; r.z = new double[n + 1];
            lay(r, a, na, b, nb, length, cable.half());
            // The old arrays are the same arrays as the current ones. Nothing steps this rope, so
            // the shared arrays are only read.
            r.ox = r.x; r.oy = r.y; r.oz = r.z;
            r.last = now;
            return r;
        }

        if (r == null) {
            r = new Rope(); r.n = n;
            r.x = new double[n + 1]; r.y = new double[n + 1]; r.z = new double[n + 1];
            // The sag is half the length beyond the straight span. For example, sqrt(5.32² − 4²) ×
            // 0.5 ≈ 1.75 blocks.
            double sag = Math.sqrt(Math.max(0, length * length - span * span)) * 0.5;
            for (int i = 0; i <= n; i++) {
                double s = (double) i / n;
                r.x[i] = a.x + (b.x - a.x) * s;
                // A parabola under the straight line: 4s(1 − s) is 1 at the middle, so the middle
                // point hangs a full sag lower.
                r.y[i] = a.y + (b.y - a.y) * s - 4 * s * (1 - s) * sag;
                r.z[i] = a.z + (b.z - a.z) * s;
            }
            // Starts at rest on a parabolic sag.
            r.ox = r.x.clone(); r.oy = r.y.clone(); r.oz = r.z.clone();
            r.last = now;
            ROPES.put(id, r);
        } else if (r.n != n) {
            resample(r, n);
        }

        // Carry happens before stepping, so the solve runs in the current frame of the moving
        // body.
        carry(r, self);
        // Elapsed time is capped at 0.1 s, so a long pause does not pile up steps. Time left over
        // from the last frame is added back.
        double elapsed = Math.min(0.1, (now - r.last) / 1e9) + r.carry;
        r.last = now;
        int steps = 0;
        // Six steps of 1/60 s cover the 0.1 s cap. Any further time is clamped to one step and
        // carried into the next frame.
        while (elapsed >= STEP && steps < 6) {
            step(r, a, na, b, nb, length / n, cable.half(), level);
            elapsed -= STEP;
            steps++;
        }
        r.carry = Math.min(STEP, elapsed);

        // The ends are pinned again after stepping, so they sit exactly on a and b this frame even
        // when no step ran.
        pin(r, a, b);
        return r;
    }

    /** Redistribute the points evenly along the rope's current shape for a new point count. */
    private static void resample(Rope r, int n) {
        // Arc length is measured along the current positions only.
        double[] len = new double[r.n + 1];
        for (int i = 1; i <= r.n; i++)
            len[i] = len[i - 1] + Math.sqrt(sq(r.x[i] - r.x[i - 1]) + sq(r.y[i] - r.y[i - 1]) + sq(r.z[i] - r.z[i - 1]));
        double[] x = new double[n + 1], y = new double[n + 1], z = new double[n + 1];
        double[] ox = new double[n + 1], oy = new double[n + 1], oz = new double[n + 1];
        int j = 0;
        for (int i = 0; i <= n; i++) {
            double at = len[r.n] * i / n;
            while (j < r.n - 1 && len[j + 1] < at) j++;
            double piece = len[j + 1] - len[j];
            double t = piece < 1e-9 ? 0 : Math.max(0, Math.min(1, (at - len[j]) / piece));
            x[i] = r.x[j] + (r.x[j + 1] - r.x[j]) * t;
            y[i] = r.y[j] + (r.y[j + 1] - r.y[j]) * t;
            z[i] = r.z[j] + (r.z[j + 1] - r.z[j]) * t;
            // The old positions are resampled at the same arc parameters as the current ones, so
            // each point keeps roughly its velocity.
            ox[i] = r.ox[j] + (r.ox[j + 1] - r.ox[j]) * t;
            oy[i] = r.oy[j] + (r.oy[j + 1] - r.oy[j]) * t;
            oz[i] = r.oz[j] + (r.oz[j + 1] - r.oz[j]) * t;
        }
        // Every array is replaced together, so all six stay at n + 1 entries.
        r.n = n; r.x = x; r.y = y; r.z = z; r.ox = ox; r.oy = oy; r.oz = oz;
    }

    private static void step(Rope r, Vec3 a, @Nullable Vec3 na, Vec3 b, @Nullable Vec3 nb,
                             double piece, double half, Level level) {
        int n = r.n;
        // Verlet: keep the damped velocity and add gravity.
        for (int i = 1; i < n; i++) {
            // Velocity is the implicit gap between the current and old position. At 60 steps a
            // second, 0.97 per step keeps about 16% of a velocity after one second.
            double vx = (r.x[i] - r.ox[i]) * DAMP, vy = (r.y[i] - r.oy[i]) * DAMP, vz = (r.z[i] - r.oz[i]) * DAMP;
            r.ox[i] = r.x[i]; r.oy[i] = r.y[i]; r.oz[i] = r.z[i];
            // Gravity per step is 14 × (1/60)² ≈ 0.0039 blocks.
            r.x[i] += vx; r.y[i] += vy - GRAVITY * STEP * STEP; r.z[i] += vz;
        }
        // Twelve relaxation passes per step. The ends are re-pinned at the start of each pass,
        // since they are never moved as free points.
        for (int it = 0; it < 12; it++) {
            pin(r, a, b);
            // Pull each segment back to its rest length, moving only the free points.
            for (int i = 0; i < n; i++) {
                double dx = r.x[i + 1] - r.x[i], dy = r.y[i + 1] - r.y[i], dz = r.z[i + 1] - r.z[i];
                double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                if (d < 1e-9) continue;
                boolean fa = free(i, n, nb), fb = free(i + 1, n, nb);
                if (!fa && !fb) continue;
                // Each segment is pulled back to its rest length. For example, d = 0.4 with rest
                // 0.3125 and both points free gives k ≈ 0.109, so each point moves about 0.044
                // along the segment and the gap closes to 0.3125.
                double k = (d - piece) / d / ((fa && fb) ? 2 : 1);
                if (fa) { r.x[i] += dx * k; r.y[i] += dy * k; r.z[i] += dz * k; }
                if (fb) { r.x[i + 1] -= dx * k; r.y[i + 1] -= dy * k; r.z[i + 1] -= dz * k; }
            }
            // Holding comes after the length pass, so the points next to each end finish each pass
            // on the line out of that end.
            hold(r, na, a, b, nb, piece);
            // Nudge each point toward the middle of its neighbours, stiffening the cord a little.
            for (int i = 1; i < n; i++) {
                if (!free(i, n, nb)) continue;
                r.x[i] += (((r.x[i - 1] + r.x[i + 1]) * 0.5) - r.x[i]) * STIFF;
                r.y[i] += (((r.y[i - 1] + r.y[i + 1]) * 0.5) - r.y[i]) * STIFF;
                r.z[i] += (((r.z[i - 1] + r.z[i + 1]) * 0.5) - r.z[i]) * STIFF;
            }
        }
        // A point that comes down onto a full block rests on top of it, its sideways motion halved.
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int i = 1; i < n; i++) {
            // The probe is at the bottom of the tube, half a width below the point.
            m.set(Math.floor(r.x[i]), Math.floor(r.y[i] - half), Math.floor(r.z[i]));
            if (!level.getBlockState(m).isCollisionShapeFullBlock(level, m)) continue;
            double top = m.getY() + 1 + half;
            if (r.oy[i] < top - 0.05) continue; // it was not above the block before this step

            r.y[i] = top;
            // The old x and z are moved halfway to the current ones, which halves the sideways
            // speed of a point resting on a block.
            r.ox[i] = r.x[i] - (r.x[i] - r.ox[i]) * 0.5;
            r.oz[i] = r.z[i] - (r.z[i] - r.oz[i]) * 0.5;
        }
    }

    /**
     * Pinning sets the old position as well, so the end points never carry velocity.
     */
    private static void pin(Rope r, Vec3 a, Vec3 b) {
        set(r, 0, a); set(r, r.n, b);
    }

    /**
     * Pull the points just past each end toward the straight line out of that end, with the weights in
     * {@link #HOLD}.
     */
    private static void hold(Rope r, @Nullable Vec3 na, Vec3 a, Vec3 b, @Nullable Vec3 nb, double piece) {
        int n = r.n;
        // Spacing of the targets along the line, at most one segment length.
        double step = Math.min(piece, PIECE);
        // HOLD has one weight, so only points 1 and n − 1 are held. The i < n − i test keeps both
        // ends from claiming the same point. Even at the minimum n = 3, points 1 and 2 are
        // distinct.
        for (int i = 1; i <= HOLD.length && i < n - i; i++) {
            // A weight of 1.0 places the point exactly on the line out of the end.
            if (na != null) pull(r, i, a.add(na.scale(step * i)), HOLD[i - 1]);
            if (nb != null) pull(r, n - i, b.add(nb.scale(step * i)), HOLD[i - 1]);
        }
    }

    private static void pull(Rope r, int i, Vec3 to, double w) {
        r.x[i] += (to.x - r.x[i]) * w;
        r.y[i] += (to.y - r.y[i]) * w;
        r.z[i] += (to.z - r.z[i]) * w;
    }

    /**
     * Only the two end points are fixed. Every inner point is free.
     */
    private static boolean free(int i, int n, @Nullable Vec3 nb) {
        return i > 0 && i < n;
    }

    private static void set(Rope r, int i, Vec3 p) {
        r.x[i] = r.ox[i] = p.x; r.y[i] = r.oy[i] = p.y; r.z[i] = r.oz[i] = p.z;
    }

    private static double sq(double v) { return v * v; }

    /** Forget ropes not used for ten seconds, checking at most every five. */
    private static void prune() {
        long now = System.nanoTime();
        // Pruning runs at most once every five seconds.
        if (now - lastPrune < 5_000_000_000L) return;
        lastPrune = now;
        var it = ROPES.values().iterator();
        while (it.hasNext()) if (now - it.next().last > 10_000_000_000L) it.remove();
    }

    // --- Drawing --------------------------------------------------------------------------------------

    /**
     * Draw a rope as a square tube, smoothed through its points with a Catmull-Rom spline, textured from
     * the cable's stripe, lit from the level, tinted by {@link #ropeColour} and capped at both ends.
     */
    private static void drawRope(Rope r, Cable cable, Level level, @Nullable Pose3dc self,
                                 BlockPos origin, PoseStack poseStack, MultiBufferSource buffer) {
        double half = cable.half();
        int pieces = r.n;
        Vec3[] raw = new Vec3[pieces + 1];
        for (int i = 0; i <= pieces; i++) raw[i] = new Vec3(r.x[i], r.y[i], r.z[i]);

        // A spline through the points, so the tube curves between them instead of kinking at each.
        int n = pieces * SMOOTH;
        Vec3[] p = new Vec3[n + 1];
        float[] along = new float[n + 1];
        int[] light = new int[n + 1];
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int i = 0; i <= n; i++) {
            // The last sample falls in the last segment with t = 1, so it lands on the final
            // point.
            int piece = Math.min(pieces - 1, i / SMOOTH);
            double t = i == n ? 1 : (i - piece * SMOOTH) / (double) SMOOTH;
            // At the rope's ends the end point stands in for the missing neighbour.
            Vec3 w = catmull(raw[Math.max(0, piece - 1)], raw[piece], raw[piece + 1],
                    raw[Math.min(pieces, piece + 2)], t);
            along[i] = (float) t;
            // Light from the block the cable passes through.
            light[i] = LevelRenderer.getLightColor(level,
                    m.set(Math.floor(w.x), Math.floor(w.y), Math.floor(w.z)));
            Vec3 l = self != null ? self.transformPositionInverse(w) : w;
            p[i] = l.subtract(origin.getX(), origin.getY(), origin.getZ());
        }

        var atlas = Minecraft.getInstance().getTextureAtlas(TextureAtlas.LOCATION_BLOCKS);
        TextureAtlasSprite sprite = atlas.apply(cable.texture());
        float a0 = cable.alongV() ? sprite.getV(cable.a0()) : sprite.getU(cable.a0());
        float a1 = cable.alongV() ? sprite.getV(cable.a1()) : sprite.getU(cable.a1());
        float c0 = cable.alongV() ? sprite.getU(cable.c0()) : sprite.getV(cable.c0());
        float c1 = cable.alongV() ? sprite.getU(cable.c1()) : sprite.getV(cable.c1());
        // When the texture runs down the piece rather than across it, length and width trade places.
        boolean swap = cable.alongV();
        // Rope faces are drawn from both sides.
        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(TextureAtlas.LOCATION_BLOCKS));
        PoseStack.Pose pose = poseStack.last();

        // Same rotation-minimizing frame as the shell, so the tube does not twist across a turn.
        Vec3[][] ring = new Vec3[n + 1][4];
        Vec3[][] norm = new Vec3[n + 1][4];
        Vec3 u = null;
        for (int i = 0; i <= n; i++) {
            Vec3 t = p[Math.min(n, i + 1)].subtract(p[Math.max(0, i - 1)]).normalize();
            // The starting side vector is perpendicular to the first tangent. Near vertical, the x
            // axis is used, since a cross with the y axis would vanish.
            if (u == null) u = Math.abs(t.y) < 0.9 ? t.cross(new Vec3(0, 1, 0)) : t.cross(new Vec3(1, 0, 0));
            // The side vector is carried from the last ring with its tangent part removed, so it
            // turns only as much as the tangent does.
            u = u.subtract(t.scale(u.dot(t)));
            if (u.lengthSqr() < 1e-9) u = Math.abs(t.y) < 0.9 ? t.cross(new Vec3(0, 1, 0)) : t.cross(new Vec3(1, 0, 0));
            u = u.normalize();
            Vec3 v = t.cross(u);
            for (int k = 0; k < 4; k++) {
                double su = (k == 0 || k == 3) ? 1 : -1, sv = k < 2 ? 1 : -1;
                ring[i][k] = p[i].add(u.scale(su * half)).add(v.scale(sv * half));
            }
            // One normal per face of the tube, pointing out from the axis.
            norm[i][0] = v; norm[i][1] = u.scale(-1); norm[i][2] = v.scale(-1); norm[i][3] = u;
        }
        // Cap both ends with a square facing out along the tube.
        for (int end : new int[] {0, n}) {
            // The cap's normal points out of the tube, backward at the start and forward at the
            // end.
            Vec3 t = p[end == 0 ? Math.min(n, 1) : n].subtract(p[end == 0 ? 0 : Math.max(0, n - 1)]).normalize()
                    .scale(end == 0 ? -1 : 1);
            // The start cap winds the other way, so both caps face outward.
            int[] order = end == 0 ? new int[] {3, 2, 1, 0} : new int[] {0, 1, 2, 3};
            float[][] uv = {{a0, c0}, {a0, c1}, {a1, c1}, {a1, c0}};
            for (int c = 0; c < 4; c++) vertex(vc, pose, ring[end][order[c]], uv[c][0], uv[c][1],
                    light[end], t, swap);
        }

        for (int i = 0; i < n; i++) {
            // The stripe repeats once per rope segment.
            float ua = a0 + (a1 - a0) * (i % SMOOTH == 0 ? 0 : along[i]);
            float ub = a0 + (a1 - a0) * ((i + 1) % SMOOTH == 0 ? 1 : along[i + 1]);
            for (int k = 0; k < 4; k++) {
                int k2 = (k + 1) % 4;
                Vec3 nn = norm[i][k];
                vertex(vc, pose, ring[i][k], ua, c0, light[i], nn, swap);
                vertex(vc, pose, ring[i][k2], ua, c1, light[i], nn, swap);
                vertex(vc, pose, ring[i + 1][k2], ub, c1, light[i + 1], nn, swap);
                vertex(vc, pose, ring[i + 1][k], ub, c0, light[i + 1], nn, swap);
            }
        }
    }

    /** Catmull-Rom between the two middle points: each piece leaves one point and arrives at the next
     *  along the line their neighbours make, so the pieces join without a kink. */
    private static Vec3 catmull(Vec3 a, Vec3 b, Vec3 c, Vec3 d, double t) {
        // The weights are 1 on b at t = 0 and 1 on c at t = 1, so each piece runs exactly from b
        // to c.
        double t2 = t * t, t3 = t2 * t;
        double fa = -0.5 * t3 + t2 - 0.5 * t, fb = 1.5 * t3 - 2.5 * t2 + 1, fc = -1.5 * t3 + 2 * t2 + 0.5 * t,
                fd = 0.5 * t3 - 0.5 * t2;
        return new Vec3(a.x * fa + b.x * fb + c.x * fc + d.x * fd,
                a.y * fa + b.y * fb + c.y * fc + d.y * fd,
                a.z * fa + b.z * fb + c.z * fc + d.z * fd);
    }

    /** The RGB the next rope is tinted with; -1 draws it untinted. */
    private static int ropeColour = -1;

    /** One textured, lit rope vertex; {@code swap} exchanges U and V. */
    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, Vec3 p, float along, float across,
                               int light, Vec3 n, boolean swap) {
        // Alpha is forced opaque, and only the RGB of ropeColour is used.
        vc.addVertex(pose, (float) p.x, (float) p.y, (float) p.z)
                .setColor(ropeColour == -1 ? 0xFFFFFFFF : (0xFF000000 | ropeColour))
                .setUv(swap ? across : along, swap ? along : across)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, (float) n.x, (float) n.y, (float) n.z);
    }
}
