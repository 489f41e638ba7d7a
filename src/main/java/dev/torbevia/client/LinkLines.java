package dev.torbevia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Shared rendering of link lines: a flat ribbon facing the camera, with a light wave travelling
 * along it.
 */
public final class LinkLines {

    /** Half the ribbon's world width. */
    public static final double HALF = 0.03125; // 1/32 block
    /** An {@code edge} value for {@link #draw}: the share of alpha kept in the wave's troughs. */
    public static final float EDGE = 0.22F;

    /** Wave length in blocks. */
    private static final double WAVE = 2.0;
    /** Waves passing a point per second. */
    private static final double SPEED = 0.7;

    private LinkLines() {}

    /** Game time in seconds, wrapped every 240000 ticks. */
    public static double time(Level level, float partialTick) {
        // The wrap keeps the double small. 240000 ticks is 12000 s, or 8400 whole waves at 0.7 per
        // second, so the wave does not jump at the wrap.
        return (level.getGameTime() % 240_000L + partialTick) / 20.0;
    }

    /**
     * A ribbon from a to b facing the eye, whose alpha follows a wave travelling along it. Lines
     * shorter than 0.0001 or longer than 96 blocks are skipped.
     */
    public static void draw(VertexConsumer vc, PoseStack.Pose pose, Vec3 a, Vec3 b, Vec3 eye,
                            double half, float[] c, float edge, double time) {
        Vec3 d = b.subtract(a);
        double length = d.length();
        if (length < 1.0E-4 || length > 96.0) return;
        // About eight segments per block, between 4 and 384.
        int n = Math.max(4, Math.min(384, (int) Math.ceil(length * 8)));
        Vec3 p0 = a;
        Vec3 s0 = side(a, d, eye, half);
        float[] c0 = wave(c, edge, 0, time);
        for (int i = 1; i <= n; i++) {
            double t01 = (double) i / n;
            Vec3 p1 = a.add(d.scale(t01));
            Vec3 s1 = side(p1, d, eye, half);
            float[] c1 = wave(c, edge, t01 * length, time);
            // Each segment emits four vertices as one quad, in the same winding for every segment,
            // sharing its edge with the next segment.
            vertex(vc, pose, p0.add(s0), c0); vertex(vc, pose, p0.subtract(s0), c0);
            vertex(vc, pose, p1.subtract(s1), c1); vertex(vc, pose, p1.add(s1), c1);
            p0 = p1;
            s0 = s1;
            c0 = c1;
        }
    }

    /** The colour at one point along the line: alpha scaled between edge and full by the wave. */
    private static float[] wave(float[] c, float edge, double along, double t) {
        // wave runs from 0 to 1, so alpha runs from edge times c[3] up to c[3]. With EDGE and full
        // alpha, the troughs sit at 0.22.
        double wave = 0.5 + 0.5 * Math.sin((along / WAVE - t * SPEED) * 2.0 * Math.PI);
        return new float[]{c[0], c[1], c[2], (float) (c[3] * (edge + (1.0F - edge) * wave))};
    }

    /** The half-width vector across the line, facing the eye. When the line points at the eye it
     *  falls back to another perpendicular. */
    private static Vec3 side(Vec3 p, Vec3 along, Vec3 eye, double half) {
        // The cross product with the direction to the eye is perpendicular to both the line and
        // the view, so the ribbon faces the camera.
        Vec3 s = along.cross(eye.subtract(p));
        if (s.lengthSqr() < 1.0E-12) s = along.cross(new Vec3(0, 1, 0));
        if (s.lengthSqr() < 1.0E-12) s = new Vec3(1, 0, 0);
        return s.normalize().scale(half);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, Vec3 p, float[] c) {
        vc.addVertex(pose, (float) p.x, (float) p.y, (float) p.z).setColor(c[0], c[1], c[2], c[3]);
    }

    /** A small camera-facing diamond of radius r around p. */
    static void dot(VertexConsumer vc, PoseStack.Pose pose, Vec3 p, Vec3 eye, double r, float[] c) {
        Vec3 view = p.subtract(eye);
        if (view.lengthSqr() < 1.0E-8) return;
        Vec3 f = view.normalize();
        // u and v span the plane facing the camera, and the four points form a diamond. When the
        // view is vertical, u falls back to the x axis.
        Vec3 u = f.cross(new Vec3(0, 1, 0));
        if (u.lengthSqr() < 1.0E-8) u = f.cross(new Vec3(1, 0, 0));
        u = u.normalize();
        Vec3 v = u.cross(f).normalize();
        vertex(vc, pose, p.add(v.scale(r)), c);
        vertex(vc, pose, p.add(u.scale(r)), c);
        vertex(vc, pose, p.subtract(v.scale(r)), c);
        vertex(vc, pose, p.subtract(u.scale(r)), c);
    }
}
