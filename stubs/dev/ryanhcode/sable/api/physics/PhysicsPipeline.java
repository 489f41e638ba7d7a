// Stand-in for Sable: a physics pipeline (rigid bodies per sub-level and constraints between them).
package dev.ryanhcode.sable.api.physics;

import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.util.List;
import org.jetbrains.annotations.Nullable;

public interface PhysicsPipeline {
    /** Joins {@code a} to {@code b}, or to the world when {@code b} is null. */
    PhysicsConstraintHandle addConstraint(ServerSubLevel a, @Nullable ServerSubLevel b, PhysicsConstraintConfiguration configuration);

    @Nullable RigidBodyHandle getHandle(ServerSubLevel sub);

    /** The valid constraints that involve {@code sub}. */
    List<PhysicsConstraintHandle> getConstraints(ServerSubLevel sub);

    /** Whether contacts between the two bodies are on (no valid constraint between them switched them off). */
    boolean contactsEnabled(ServerSubLevel a, ServerSubLevel b);

    void dispose();
}
