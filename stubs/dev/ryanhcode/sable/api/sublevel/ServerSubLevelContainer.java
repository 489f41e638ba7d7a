// Stand-in for Sable: the server level's sub-levels, their plots, physics system and per-tick glue.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.physics.SubLevelPhysicsSystem;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

public class ServerSubLevelContainer extends SubLevelContainer {
    public static final double TIME_STEP = 1 / 20.0;

    private final SubLevelPhysicsSystem physics = new SubLevelPhysicsSystem(this);
    private int nextPlot;

    ServerSubLevelContainer(ServerLevel level) {
        super(level);
    }

    @Override
    public ServerLevel getLevel() { return (ServerLevel) level; }

    public SubLevelPhysicsSystem physicsSystem() { return physics; }

    /** Glue: claims a fresh plot region for blocks now in {@code box}; the plot's box is {@code box} shifted by multiples of 16 in x and z. */
    public LevelPlot newPlot(BoundingBox3ic box) {
        int i = nextPlot++;
        int dx = LevelPlot.centerX(i) - (((box.minX() + box.maxX()) >> 1) & ~15);
        int dz = -(((box.minZ() + box.maxZ()) >> 1) & ~15);
        return new LevelPlot(level, i, new BoundingBox3i(box).translate(dx, 0, dz));
    }

    /** Glue: registers a new sub-level and its rigid body. */
    public void addSubLevel(ServerSubLevel sub) {
        add(sub);
        physics.getPipeline().add(sub);
    }

    @Override
    public void removeSubLevel(SubLevel sub) {
        super.removeSubLevel(sub);
        if (sub instanceof ServerSubLevel s) physics.getPipeline().remove(s);
    }

    /**
     * Glue, called by the start server once per game tick after the level's tick: drops sub-levels whose plot has
     * no blocks left, calls {@code sable$tick} on every actor block entity in each plot, then one physics step
     * ({@code sable$physicsTick} with a 1/20 s step, then the pipeline's step). No dynamics are simulated.
     */
    public void tick() {
        List<ServerSubLevel> subs = new ArrayList<>();
        for (SubLevel s : getAllSubLevels()) {
            ServerSubLevel sub = (ServerSubLevel) s;
            sub.lastPose().set(sub.logicalPose());
            if (sub.getMassTracker().isInvalid()) removeSubLevel(sub);
            else subs.add(sub);
        }
        if (subs.isEmpty()) return;
        Map<ServerSubLevel, List<BlockEntity>> actors = new LinkedHashMap<>();
        for (ServerSubLevel sub : subs) actors.put(sub, new ArrayList<>());
        for (BlockEntity be : getLevel().blockEntities()) {
            if (!(be instanceof BlockEntitySubLevelActor)) continue;
            SubLevel s = getContaining(be.getBlockPos().getX(), be.getBlockPos().getZ());
            List<BlockEntity> list = s == null ? null : actors.get(s);
            if (list != null) list.add(be);
        }
        actors.forEach((sub, list) -> {
            for (BlockEntity be : list) {
                if (!sub.isRemoved() && !be.isRemoved()) ((BlockEntitySubLevelActor) be).sable$tick(sub);
            }
        });
        actors.forEach((sub, list) -> {
            RigidBodyHandle handle = physics.getPipeline().getHandle(sub);
            for (BlockEntity be : list) {
                if (!sub.isRemoved() && !be.isRemoved() && handle != null)
                    ((BlockEntitySubLevelActor) be).sable$physicsTick(sub, handle, TIME_STEP);
            }
        });
        physics.getPipeline().step(TIME_STEP);
    }
}
