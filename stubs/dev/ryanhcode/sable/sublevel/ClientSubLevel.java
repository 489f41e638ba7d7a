// Stand-in for Sable: a client-side sub-level, drawn at a pose blended between ticks.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import java.util.UUID;
import net.minecraft.world.level.Level;

public class ClientSubLevel extends SubLevel {
    public ClientSubLevel(UUID id, Level level, LevelPlot plot) {
        super(id, level, plot);
    }

    public Pose3d renderPose(float partialTick) {
        return lastPose().lerp(logicalPose(), partialTick, new Pose3d());
    }
}
