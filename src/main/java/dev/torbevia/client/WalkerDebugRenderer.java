/*
 * Draws debug lines and boxes for one walker core into the caller's pose stack. Every point is
 * made relative to the core block's lower corner, because ps is the core's block frame. Feet and
 * swing targets arrive in world space and are brought back through the inverse of the sub-level
 * pose; the hip and centre of mass are already plot coordinates and only have the corner
 * subtracted. enabled tells a caller whether to call render at all.
 */
package dev.torbevia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.walker.LegRuntime;
import dev.ryanhcode.sable.companion.math.Pose3dc;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The walker's debug view, drawn while the debug overlay (F3) is on: each limb from hip to foot
 * (bright in stance, dim in swing, with the landing spot of a swing), the centre of mass and the
 * velocity the gait is steering toward.
 */
public final class WalkerDebugRenderer {

    private WalkerDebugRenderer() {}

    /** Half the size of a foot marker, in blocks. */
    private static final double FOOT = 0.15;
    /** Velocity arrows are drawn this many seconds long. */
    private static final double ARROW = 1.0;

    public static boolean enabled() {
        return Minecraft.getInstance().getDebugOverlay().showDebugScreen();
    }

    /**
     * {@code ps} is the core's block frame on its sub-level, {@code pose} the sub-level's render pose
     * and {@code com} its centre of mass in plot coordinates; {@code time} is in ticks.
     */
    public static void render(WalkerCoreBlockEntity be, PoseStack ps, MultiBufferSource buffers, Pose3dc pose,
                              Vec3 com, double time) {
        BlockPos core = be.getBlockPos();
        // Subtracting this corner turns plot coordinates into the block frame that ps is set up
        // in.
        Vec3 origin = Vec3.atLowerCornerOf(core);
        // A single buffer holds every line and box of this walker.
        VertexConsumer vc = buffers.getBuffer(Overlay.THICK);
        PoseStack.Pose p = ps.last();
        for (LegRuntime leg : be.legs) {
            boolean swing = leg.state == LegRuntime.State.SWING;
            float[] colour = swing ? Overlay.DIM : Overlay.LIT;
            // The hip is in plot coordinates; feet are tracked in the world and carried back in.
            Vec3 hip = leg.hipLocal(core).subtract(origin);
            // footWorld is evaluated at the given time and mapped from the world back into the
            // plot through the pose's inverse.
            Vec3 foot = pose.transformPositionInverse(leg.footWorld(time)).subtract(origin);
            Overlay.line(vc, p, hip, foot, colour);
            // A point box grown by FOOT on every side gives a cube 0.3 blocks wide.
            Overlay.box(vc, p, Overlay.corners(new AABB(foot, foot).inflate(FOOT)), colour);
            if (swing) {
                // swingTo is a world position, so it goes through the same inverse as the foot;
                // its marker is half the size.
                Vec3 to = pose.transformPositionInverse(leg.swingTo).subtract(origin);
                Overlay.box(vc, p, Overlay.corners(new AABB(to, to).inflate(FOOT * 0.5)), Overlay.REST);
            }
        }
        Vec3 centre = com.subtract(origin);
        // The centre of mass gets a box 1.5 times the foot size, 0.45 blocks wide.
        Overlay.box(vc, p, Overlay.corners(new AABB(centre, centre).inflate(FOOT * 1.5)), Overlay.LIT);
        // The steering target is a world velocity in blocks per second; turned into the plot's frame.
        Vec3 seek = pose.transformNormalInverse(new Vec3(be.targetVelocity.x, be.targetVelocity.y, be.targetVelocity.z));
        // Near-zero targets are skipped. The arrow's length is the velocity times ARROW seconds,
        // so 2 blocks per second draws an arrow 2 blocks long; the inverse normal transform only
        // rotates it and does not move it.
        if (seek.lengthSqr() > 1e-6) Overlay.line(vc, p, centre, centre.add(seek.scale(ARROW)), Overlay.REST);
    }
}
