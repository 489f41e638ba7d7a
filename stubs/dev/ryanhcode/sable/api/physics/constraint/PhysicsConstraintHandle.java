// Stand-in for Sable: a constraint in the pipeline; keeps its bodies, configuration and contact switch.
package dev.ryanhcode.sable.api.physics.constraint;

import dev.ryanhcode.sable.physics.impl.rapier.RapierPhysicsPipeline;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import org.jetbrains.annotations.Nullable;

public class PhysicsConstraintHandle {
    private final RapierPhysicsPipeline pipeline;
    private final ServerSubLevel bodyA;
    private final @Nullable ServerSubLevel bodyB;
    private final PhysicsConstraintConfiguration configuration;
    private boolean valid = true;
    private boolean contactsEnabled = true;

    public PhysicsConstraintHandle(RapierPhysicsPipeline pipeline, ServerSubLevel bodyA, @Nullable ServerSubLevel bodyB,
                                   PhysicsConstraintConfiguration configuration) {
        this.pipeline = pipeline;
        this.bodyA = bodyA;
        this.bodyB = bodyB;
        this.configuration = configuration;
    }

    /** False once removed or when a body it joins is gone. */
    public boolean isValid() {
        return valid && !bodyA.isRemoved() && (bodyB == null || !bodyB.isRemoved());
    }

    public void remove() {
        valid = false;
        pipeline.removeConstraint(this);
    }

    public void setContactsEnabled(boolean enabled) { contactsEnabled = enabled; }

    public boolean areContactsEnabled() { return contactsEnabled; }

    public ServerSubLevel getBodyA() { return bodyA; }

    /** Null when the constraint holds the first body to the world. */
    public @Nullable ServerSubLevel getBodyB() { return bodyB; }

    public PhysicsConstraintConfiguration getConfiguration() { return configuration; }
}
