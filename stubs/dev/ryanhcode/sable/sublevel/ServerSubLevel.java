// Stand-in for Sable: a server-side sub-level with its mass tracker.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.api.physics.mass.MassTracker;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;

public class ServerSubLevel extends SubLevel {
    private final MassTracker mass = new MassTracker(this);

    public ServerSubLevel(UUID id, ServerLevel level, LevelPlot plot) {
        super(id, level, plot);
    }

    @Override
    public ServerLevel getLevel() { return (ServerLevel) super.getLevel(); }

    public MassTracker getMassTracker() { return mass; }

    /** The mass of this body's own blocks (the same tracker here: nothing is merged in). */
    public MassTracker getSelfMassTracker() { return mass; }
}
