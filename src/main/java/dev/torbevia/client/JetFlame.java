/*
 * Renders the exhaust cones for two kinds of source, jet feet and jet mounts, and caches each
 * one's ground distance once per game tick. Feet keep the cached distance in fields on their block
 * entity; mounts keep it in a weak map keyed by the mount. probe casts down from the world-space
 * nozzle, skipping the jet's own sub-level, turns the hit height into a distance along the slanted
 * plume, and reports the landing spot to JetGlow. draw then builds two translucent cones in the
 * pose's frame, shortening the plume and widening its tip when the ground is nearer than the plume
 * is long.
 */
package dev.torbevia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.torbevia.content.JetMountBlockEntity;
import dev.torbevia.content.JetSource;
import dev.torbevia.content.LegFootBlock;
import dev.torbevia.walker.TerrainProbe;
import dev.ryanhcode.sable.Sable;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The exhaust plume of a firing jet: a glowing cone out of the nozzle, sized by the jet's power and
 * cut short (and spread) where it meets the ground. The ground is probed at most once per game
 * tick.
 */
public final class JetFlame {

    private JetFlame() {}

    /** How deep the ground is looked for along the plume, in blocks. */
    private static final double REACH = 12.0;
    /** The visible plume at full power, in blocks. */
    private static final double LENGTH = 2.5;
    /** Plumes pointing less than this far down meet no ground below them. */
    private static final double MIN_DOWN = 0.2;
    /**
     * The number of facets per cone; each facet is one quad.
     */
    private static final int SIDES = 8;

    /** The mounts' ground probes: {length, game time probed}. */
    private static final Map<JetMountBlockEntity, double[]> MOUNTS = new WeakHashMap<>();

    /**
     * A jet foot's plume. {@code nozzle} and {@code dir} are in the world, for the ground probe; the
     * cone is drawn in {@code pose}'s own frame, which is the sole's: out of its bottom centre and
     * along its down axis.
     */
    public static void render(LegFootBlock.LegFootBlockEntity be, Vec3 nozzle, Vec3 dir, float partialTick,
                              PoseStack pose, MultiBufferSource buffers) {
        Level level = be.getLevel();
        // render runs every frame but the ray cast runs at most once per game tick; later frames
        // in the same tick reuse the stored length.
        if (be.flameProbedAt != level.getGameTime()) {
            be.flameProbedAt = level.getGameTime();
            be.flameLength = probe(level, be, nozzle, dir);
            // True only when a hit lay nearer than REACH.
            be.flameHitsGround = be.flameLength < REACH;
        }
        draw(pose, buffers, be.jetPower(partialTick), be.flameLength, level.getGameTime() + partialTick);
    }

    /** A jet mount's plume; {@code pose} is the engine's frame, whose down axis is the nozzle axis. */
    public static void render(JetMountBlockEntity mount, Vec3 nozzle, Vec3 dir, float partialTick,
                              PoseStack pose, MultiBufferSource buffers) {
        Level level = mount.getLevel();
        // A new entry starts at REACH with time Long.MIN_VALUE, which no game time equals, so a
        // mount's first frame always probes.
        double[] last = MOUNTS.computeIfAbsent(mount, m -> new double[] {REACH, Long.MIN_VALUE});
        if (last[1] != level.getGameTime()) {
            last[1] = level.getGameTime();
            last[0] = probe(level, mount, nozzle, dir);
        }
        draw(pose, buffers, mount.jetPower(partialTick), last[0], level.getGameTime() + partialTick);
    }

    /**
     * Distance along {@code dir} to the ground below the nozzle, {@link #REACH} when there is none that
     * near; a spot it reaches is handed to {@link JetGlow}.
     */
    private static double probe(Level level, JetSource src, Vec3 nozzle, Vec3 dir) {
        double d = REACH;
        // A plume pointing sideways or upward (dir.y above -0.2) skips the cast and keeps REACH.
        if (dir.y <= -MIN_DOWN) {
            // The jet's own walker is skipped, so the plume never lands on the hull it hangs from.
            TerrainProbe.Ground g = TerrainProbe.down(level, nozzle, REACH,
                    Sable.HELPER.getContaining(level, src.getBlockPos()));
            // A slanted plume meets flat ground further along than straight down: drop / cos.
            if (g != null) d = Math.min(REACH, (nozzle.y - g.point().y) / -dir.y);
        }
        // Every probe refreshes JetGlow: a hit within reach reports its point, and otherwise null
        // clears the spot.
        JetGlow.ground(src, d < REACH ? nozzle.add(dir.scale(d)) : null);
        return d;
    }

    private static void draw(PoseStack pose, MultiBufferSource buffers, float power, double reach, double time) {
        // Near-zero power draws nothing, which also ends a plume as it fades out.
        if (power <= 0.01f) return;
        // A light flicker, about three times a second.
        double len = LENGTH * power * (0.92 + 0.08 * Math.sin(time * 1.9));
        // Cut short by the ground (reach is REACH when there is none), the plume spreads where it lands.
        boolean landed = reach < len;
        // The plume lands only when the ground is nearer than this frame's plume length, and the
        // 0.05 floor keeps a plume with ground right at the nozzle from vanishing. At power 1 the
        // plume is 2.1 to 2.5 blocks long; with ground at 1.2 it is cut to 1.2, and the sheath's
        // tip widens from 0.06 to 0.45.
        if (landed) len = Math.max(0.05, reach);
        VertexConsumer vc = buffers.getBuffer(Overlay.SHELL);
        PoseStack.Pose p = pose.last();
        // The outer orange sheath fades out toward the tip; the pale core is shorter.
        cone(vc, p, len, 0.22, landed ? 0.45 : 0.06, new float[] {1f, 0.45f, 0.1f}, 0.55f * power, 0f);
        // The inner core is 55% of the plume's length, narrower, paler and more opaque, and its
        // tip keeps a little alpha.
        cone(vc, p, len * 0.55, 0.12, 0.03, new float[] {1f, 0.9f, 0.6f}, 0.85f * power, 0.1f * power);
    }

    /** A cone down from the nozzle at (0.5, 0, 0.5), its alpha blending from root to tip. */
    private static void cone(VertexConsumer vc, PoseStack.Pose p, double len, double r0, double r1,
                             float[] rgb, float a0, float a1) {
        // Each side is one quad from the root ring (radius r0 at y 0) to the tip ring (radius r1
        // at -len), with its corners emitted in the same order every time.
        for (int i = 0; i < SIDES; i++) {
            double t0 = 2 * Math.PI * i / SIDES, t1 = 2 * Math.PI * (i + 1) / SIDES;
            vertex(vc, p, r0, t0, 0, rgb, a0);
            vertex(vc, p, r0, t1, 0, rgb, a0);
            vertex(vc, p, r1, t1, -len, rgb, a1);
            vertex(vc, p, r1, t0, -len, rgb, a1);
        }
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose p, double r, double t, double y, float[] rgb, float a) {
        // The cone is centred on x and z 0.5, the middle of the block, and y runs down from the
        // nozzle plane.
        vc.addVertex(p, (float) (0.5 + r * Math.cos(t)), (float) y, (float) (0.5 + r * Math.sin(t)))
                .setColor(rgb[0], rgb[1], rgb[2], a);
    }
}
