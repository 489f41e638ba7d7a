// Stand-in for Sable: a sub-level (blocks in a plot of the level, placed in the world by a pose).
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import java.util.UUID;
import net.minecraft.world.level.Level;

public abstract class SubLevel {
    private final UUID id;
    private final Level level;
    private final LevelPlot plot;
    private final Pose3d pose = new Pose3d();
    private final Pose3d lastPose = new Pose3d();
    private boolean removed;

    protected SubLevel(UUID id, Level level, LevelPlot plot) {
        this.id = id;
        this.level = level;
        this.plot = plot;
    }

    public UUID getUniqueId() { return id; }

    public Level getLevel() { return level; }

    public LevelPlot getPlot() { return plot; }

    /** The live pose; code moves the sub-level by changing it. */
    public Pose3d logicalPose() { return pose; }

    /** The pose at the start of the current tick. */
    public Pose3d lastPose() { return lastPose; }

    public boolean isRemoved() { return removed; }

    public void markRemoved() { removed = true; }

    /** World-space box around the plot's blocks. */
    public BoundingBox3d boundingBox() {
        BoundingBox3d box = new BoundingBox3d(plot.getBoundingBox());
        return box.transform(pose, box);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + " at " + pose.position() + "]";
    }
}
