/*
 * Renders a jet mount's contents in the frame given by its shownTransform. That is either an
 * engine with its nozzle halves and, while powered, its plume, or a spike model driven by the
 * interpolated spike time. For the plume it hands JetFlame the nozzle and axis in world space,
 * mapped through the sub-level's render pose. firing also lifts culling, so the plume stays
 * visible while the block itself is off-screen.
 */
package dev.torbevia.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.torbevia.content.JetMountBlockEntity;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * What sits in a jet mount: the engine, aimed by its eased yaw and pitch, with its plume while it
 * fires, or the climbing spikes. The hull itself is the block model.
 */
public class JetMountRenderer implements BlockEntityRenderer<JetMountBlockEntity> {

    /** Firing, or just gone out: the plume may still be fading. */
    private static boolean firing(JetMountBlockEntity mount) {
        // Counting the previous tick's power keeps culling lifted through the tick in which the
        // power falls to zero.
        return mount.hasEngine() && (mount.jetPower > 0 || mount.jetPowerOld > 0);
    }

    @Override
    public void render(JetMountBlockEntity mount, float partialTick, PoseStack ps, MultiBufferSource buffers,
                       int light, int overlay) {
        Level level = mount.getLevel();
        // An empty mount draws nothing; when both flags hold, the engine wins.
        if (level == null || !(mount.hasEngine() || mount.hasSpike())) return;
        ps.pushPose();
        // Hull rotation and aim in one: the engine model's frame.
        ps.mulPose(mount.shownTransform(mount.getBlockState(), partialTick));
        if (mount.hasEngine()) {
            float power = mount.jetPower(partialTick);
            if (power > 0) {
                // The plume's ground probe works in the world: the nozzle carried off the sub-level.
                SubLevel host = Sable.HELPER.getContaining(level, mount.getBlockPos());
                // A missing, removed or non-client sub-level leaves the plot coordinates unmapped.
                Pose3dc pose = host instanceof ClientSubLevel client && !client.isRemoved()
                        ? client.renderPose(partialTick) : null;
                Vec3 nozzle = pose != null ? pose.transformPosition(mount.nozzlePlot()) : mount.nozzlePlot();
                // The axis goes through transformNormal, so only the rotation applies and not the
                // translation.
                Vec3 axis = pose != null ? pose.transformNormal(mount.nozzleAxis()) : mount.nozzleAxis();
                JetFlame.render(mount, nozzle, axis, partialTick, ps, buffers);
            }
            // The engine is drawn even at zero power, with its halves closed.
            JetEngineModel.drawHalves(ps, buffers, light, overlay, power);
        } else {
            // The spike time is interpolated between the last two ticks: an old value of 4 and a
            // new value of 5 give 4.25 at partial tick 0.25.
            SpikeModel.draw(ps, buffers, light, overlay,
                    mount.spikeTimeOld + (mount.spikeTime - mount.spikeTimeOld) * partialTick);
        }
        ps.popPose();
    }

    /** A firing engine is never culled: its plume reaches well past the block. */
    @Override
    public boolean shouldRenderOffScreen(JetMountBlockEntity mount) {
        return firing(mount);
    }

    @Override
    public AABB getRenderBoundingBox(JetMountBlockEntity mount) {
        // An infinite box stops the engine being culled while it fires; otherwise the default box
        // is used.
        return firing(mount) ? AABB.INFINITE : BlockEntityRenderer.super.getRenderBoundingBox(mount);
    }
}
