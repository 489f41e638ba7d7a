// Stand-in for Sable: a level's physics system, owning its pipeline.
package dev.ryanhcode.sable.physics;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.physics.impl.rapier.RapierPhysicsPipeline;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

public class SubLevelPhysicsSystem {
    private final RapierPhysicsPipeline pipeline = new RapierPhysicsPipeline();

    public SubLevelPhysicsSystem(ServerSubLevelContainer container) {}

    public RapierPhysicsPipeline getPipeline() { return pipeline; }

    /** Hands a pose set by code to the physics body; bodies read the sub-level's pose directly here, so nothing to copy. */
    public void updatePose(ServerSubLevel sub) {
    }
}
