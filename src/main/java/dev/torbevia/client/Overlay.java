package dev.torbevia.client;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

/** Drawing helpers shared by the world overlays. */
final class Overlay {

    /**
     * Line colours as 0 to 1 floats, with no alpha.
     */
    static final float[] LIT  = rgb(0xC7CECE);
    static final float[] REST = rgb(0xB4B4B4);
    static final float[] DIM  = rgb(0xA7A7A7);

    private Overlay() {}

    private static float[] rgb(int c) {
        // For example, 0xC7CECE gives 199/255, 206/255 and 206/255, about 0.78, 0.81 and 0.81.
        return new float[] {((c >> 16) & 0xFF) / 255f, ((c >> 8) & 0xFF) / 255f, (c & 0xFF) / 255f};
    }

    /**
     * A pose stack in world coordinates, seen through the camera. Clears the depth buffer first when
     * the outline should show through walls.
     */
    static PoseStack begin(RenderLevelStageEvent event, boolean through) {
        // Wipes the depth of everything drawn so far this frame, so later lines are never hidden
        // by it.
        if (through) RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);
        Vec3 cam = event.getCamera().getPosition();
        PoseStack ps = new PoseStack();
        ps.mulPose(event.getModelViewMatrix());
        // The camera offset comes after the view rotation, so vertices can be given in world
        // coordinates.
        ps.translate(-cam.x, -cam.y, -cam.z);
        return ps;
    }

    /**
     * The twelve edges of a box, each corner joined to its neighbour along each axis. In the corner
     * index bit 0 is +x, bit 1 is +y, bit 2 is +z.
     */
    static void box(VertexConsumer vc, PoseStack.Pose p, Vec3[] c, float[] rgb) {
        for (int i = 0; i < 8; i++) {
            for (int axis = 0; axis < 3; axis++) {
                // Setting a bit that is already set leaves j equal to i. Each edge is therefore
                // drawn once, from its corner with that bit clear: 24 tries give 12 lines.
                int j = i | (1 << axis);
                if (j != i) line(vc, p, c[i], c[j], rgb);
            }
        }
    }

    static Vec3[] corners(AABB b) {
        Vec3[] c = new Vec3[8];
        for (int i = 0; i < 8; i++) {
            c[i] = new Vec3((i & 1) == 0 ? b.minX : b.maxX, (i & 2) == 0 ? b.minY : b.maxY,
                    (i & 4) == 0 ? b.minZ : b.maxZ);
        }
        return c;
    }

    /** Lines drawn at a set width, in their own render type. */
    static final RenderType THICK = Thick.TYPE;
    /**
     * Its own 64 KiB immediate buffer, separate from the game's.
     */
    static final MultiBufferSource.BufferSource THICK_BUFFERS =
            MultiBufferSource.immediate(new ByteBufferBuilder(1 << 16));

    private static final class Thick extends RenderStateShard {
        private Thick() { super("let_it_walk_thick", () -> {}, () -> {}); }

        private static final RenderStateShard.LineStateShard DOUBLE =
                new RenderStateShard.LineStateShard(OptionalDouble.empty()) {
                    @Override public void setupRenderState() {
                        // Scales with the window width, never below 2.5.
                        Window w = Minecraft.getInstance().getWindow();
                        // A window 3840 pixels wide gives 5 and a line width of 10. At 1920 or
                        // narrower it stays 2.5, giving 5.
                        float f = Math.max(2.5f, w.getWidth() / 1920f * 2.5f);
                        RenderSystem.lineWidth(2f * f);
                    }
                };

        /**
         * Lines need the normal format because line() sets a normal on every vertex.
         */
        static final RenderType TYPE = RenderType.create("let_it_walk_thick_lines",
                DefaultVertexFormat.POSITION_COLOR_NORMAL, VertexFormat.Mode.LINES, 1536, false, false,
                RenderType.CompositeState.builder()
                        .setShaderState(RENDERTYPE_LINES_SHADER)
                        .setLineState(DOUBLE)
                        .setLayeringState(VIEW_OFFSET_Z_LAYERING)
                        .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                        .setOutputState(ITEM_ENTITY_TARGET)
                        .setWriteMaskState(COLOR_DEPTH_WRITE)
                        .setCullState(NO_CULL)
                        .createCompositeState(false));

        /** Translucent surfaces, drawn without writing depth. */
        static final RenderType SHELL = RenderType.create("let_it_walk_shell",
                DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 1536, false, true,
                RenderType.CompositeState.builder()
                        .setShaderState(POSITION_COLOR_SHADER)
                        .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                        .setCullState(NO_CULL)
                        .setLightmapState(NO_LIGHTMAP)
                        .setWriteMaskState(COLOR_WRITE)
                        .setLayeringState(VIEW_OFFSET_Z_LAYERING)
                        .setOutputState(ITEM_ENTITY_TARGET)
                        .createCompositeState(false));
    }

    /** Shell colours, with alpha. */
    static final float[] HOVER = {1f, 1f, 1f, 0.32f};
    static final float[] PICK  = {1f, 0.85f, 0.3f, 0.45f};
    static final float[] SOFT  = {1f, 1f, 1f, 0.16f};
    static final float[] FAINT = {1f, 1f, 1f, 0.07f};

    static final RenderType SHELL = Thick.SHELL;
    /**
     * A 256 KiB buffer for the quads.
     */
    static final MultiBufferSource.BufferSource SHELL_BUFFERS =
            MultiBufferSource.immediate(new ByteBufferBuilder(1 << 18));

    /**
     * The six faces of a box through its corners, in the order {@link #corners} produces. Each face
     * points outward from the box centre, so {@link #face} can drop the ones turned away.
     */
    static void shell(VertexConsumer vc, PoseStack.Pose p, Vec3[] c, float[] k) {
        Vec3 mid = Vec3.ZERO;
        // The mean of the eight corners is the box centre.
        for (Vec3 v : c) mid = mid.add(v.scale(0.125));
        // In order: -x, +x, -y, +y, -z, +z, using the corner bits described for box().
        int[][] faces = {{0,2,6,4}, {1,3,7,5}, {0,1,5,4}, {2,3,7,6}, {0,1,3,2}, {4,5,7,6}};
        for (int[] f : faces) {
            Vec3 centre = c[f[0]].add(c[f[1]]).add(c[f[2]]).add(c[f[3]]).scale(0.25);
            face(vc, p, c[f[0]], c[f[1]], c[f[2]], c[f[3]], centre.subtract(mid), k);
        }
    }

    /**
     * A quad, kept only if a nudge along {@code outward} moves it toward the camera once it has been
     * through the pose.
     */
    static void face(VertexConsumer vc, PoseStack.Pose p, Vec3 a, Vec3 b, Vec3 c, Vec3 d, Vec3 outward, float[] k) {
        Vec3 mid = a.add(b).add(c).add(d).scale(0.25);
        // This test holds only for a pose from begin(), where the camera is the origin after
        // transforming.
        Vector3f m = p.pose().transformPosition(new Vector3f((float) mid.x, (float) mid.y, (float) mid.z));
        Vec3 tip = mid.add(outward.normalize().scale(0.01));
        Vector3f t = p.pose().transformPosition(new Vector3f((float) tip.x, (float) tip.y, (float) tip.z));
        // The camera sits at the origin, so a face turned toward it moves against its own position.
        if (t.sub(m).dot(m) >= 0) return;
        quad(vc, p, a, b, c, d, k);
    }

    /** A square tube from a to b, with its end caps. */
    static void tube(VertexConsumer vc, PoseStack.Pose p, Vec3 a, Vec3 b, double half, float[] k) {
        Vec3 t = b.subtract(a);
        // A tube of zero length draws nothing.
        if (t.lengthSqr() < 1.0e-10) return;
        Vec3 n = t.normalize();
        // The helper axis must not be near-parallel to the tube, or the cross product collapses
        // towards zero.
        Vec3 u = Math.abs(n.y) < 0.9 ? n.cross(new Vec3(0, 1, 0)) : n.cross(new Vec3(1, 0, 0));
        u = u.normalize().scale(half);
        // n is a unit vector at right angles to u, so v also has length half. The cross-section is
        // a square with sides of 2 * half.
        Vec3 v = n.cross(u);
        Vec3[] r = {u.add(v), u.subtract(v), u.scale(-1).subtract(v), u.scale(-1).add(v)};
        for (int i = 0; i < 4; i++) {
            Vec3 r0 = r[i];
            Vec3 r1 = r[(i + 1) % 4];
            // r0 + r1 points to the middle of the side between those corners, which is outward for
            // that face.
            face(vc, p, a.add(r0), a.add(r1), b.add(r1), b.add(r0), r0.add(r1), k);
        }
        face(vc, p, a.add(r[0]), a.add(r[1]), a.add(r[2]), a.add(r[3]), n.scale(-1), k);
        face(vc, p, b.add(r[0]), b.add(r[1]), b.add(r[2]), b.add(r[3]), n, k);
    }

    /** One untextured quad. */
    static void quad(VertexConsumer vc, PoseStack.Pose p, Vec3 a, Vec3 b, Vec3 c, Vec3 d, float[] k) {
        for (Vec3 v : new Vec3[]{a, b, c, d}) {
            // Alpha comes from k[3], so shell colours need four entries where line colours need
            // three.
            vc.addVertex(p, (float) v.x, (float) v.y, (float) v.z).setColor(k[0], k[1], k[2], k[3]);
        }
    }

    /**
     * Distance from the eye to the block the player points at. A hit on a sub-level is carried into
     * the world frame first. {@link Double#MAX_VALUE} when no block is hit.
     */
    static double blockDistance(Minecraft mc, Vec3 eye) {
        if (!(mc.hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK || mc.level == null) {
            // The maximum stands for "no block", so it loses any nearest-distance comparison.
            return Double.MAX_VALUE;
        }
        Vec3 at = hit.getLocation();
        SubLevel sub = Sable.HELPER.getContaining(mc.level, hit.getBlockPos());
        // A hit point far from its block's centre is taken as already in the world frame and left
        // as it is.
        if (sub != null && at.distanceTo(Vec3.atCenterOf(hit.getBlockPos())) < 2) {
            at = sub.logicalPose().transformPosition(at);
        }
        return at.distanceTo(eye);
    }

    /** One line segment, with its direction as the normal the line shader needs. */
    static void line(VertexConsumer vc, PoseStack.Pose p, Vec3 a, Vec3 b, float[] c) {
        Vec3 n = b.subtract(a).normalize();
        // Lines are always fully opaque; only three colour entries are read.
        vc.addVertex(p, (float) a.x, (float) a.y, (float) a.z)
                .setColor(c[0], c[1], c[2], 1f)
                .setNormal(p, (float) n.x, (float) n.y, (float) n.z);
        vc.addVertex(p, (float) b.x, (float) b.y, (float) b.z)
                .setColor(c[0], c[1], c[2], 1f)
                .setNormal(p, (float) n.x, (float) n.y, (float) n.z);
    }
}
