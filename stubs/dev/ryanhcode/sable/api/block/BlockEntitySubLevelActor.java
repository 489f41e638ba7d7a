// Stand-in for Sable: a block entity that acts for the sub-level it sits on (tick, physics tick, loading dependencies).
package dev.ryanhcode.sable.api.block;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.List;

public interface BlockEntitySubLevelActor {
    default void sable$tick(ServerSubLevel subLevel) {
    }

    default void sable$physicsTick(ServerSubLevel subLevel, RigidBodyHandle handle, double timeStep) {
    }

    default Iterable<SubLevel> sable$getLoadingDependencies() {
        return List.of();
    }
}
