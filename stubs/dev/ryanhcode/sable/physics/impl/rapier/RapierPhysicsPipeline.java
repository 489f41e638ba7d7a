// Stand-in for Sable: the concrete physics pipeline; it keeps bodies and constraints but simulates no dynamics.
package dev.ryanhcode.sable.physics.impl.rapier;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.physics.constraint.RotaryConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.RotaryConstraintHandle;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.jetbrains.annotations.Nullable;

public class RapierPhysicsPipeline implements PhysicsPipeline {
    private final Map<ServerSubLevel, RigidBodyHandle> bodies = new LinkedHashMap<>();
    private final List<PhysicsConstraintHandle> constraints = new ArrayList<>();

    /** Glue: creates the rigid body of a new sub-level. */
    public RigidBodyHandle add(ServerSubLevel sub) {
        return bodies.computeIfAbsent(sub, s -> new RigidBodyHandle(this, s));
    }

    /** Glue: drops a removed sub-level's body and every constraint on it. */
    public void remove(ServerSubLevel sub) {
        RigidBodyHandle h = bodies.remove(sub);
        if (h != null) h.invalidate();
        for (PhysicsConstraintHandle c : new ArrayList<>(constraints)) {
            if (c.getBodyA() == sub || c.getBodyB() == sub) c.remove();
        }
    }

    @Override
    public PhysicsConstraintHandle addConstraint(ServerSubLevel a, @Nullable ServerSubLevel b, PhysicsConstraintConfiguration configuration) {
        if (a == null || a.isRemoved() || (b != null && b.isRemoved()) || a == b) return null;
        PhysicsConstraintHandle h = configuration instanceof RotaryConstraintConfiguration
                ? new RotaryConstraintHandle(this, a, b, configuration)
                : new PhysicsConstraintHandle(this, a, b, configuration);
        constraints.add(h);
        return h;
    }

    /** Glue, called by a handle's remove(). */
    public void removeConstraint(PhysicsConstraintHandle h) {
        constraints.remove(h);
    }

    @Override
    public @Nullable RigidBodyHandle getHandle(ServerSubLevel sub) {
        return sub == null ? null : bodies.get(sub);
    }

    /** Glue: every constraint still held. */
    public List<PhysicsConstraintHandle> getConstraints() {
        return new ArrayList<>(constraints);
    }

    @Override
    public List<PhysicsConstraintHandle> getConstraints(ServerSubLevel sub) {
        List<PhysicsConstraintHandle> out = new ArrayList<>();
        for (PhysicsConstraintHandle c : constraints) {
            if (c.isValid() && (c.getBodyA() == sub || c.getBodyB() == sub)) out.add(c);
        }
        return out;
    }

    @Override
    public boolean contactsEnabled(ServerSubLevel a, ServerSubLevel b) {
        for (PhysicsConstraintHandle c : constraints) {
            if (c.isValid() && !c.areContactsEnabled()
                    && (c.getBodyA() == a && c.getBodyB() == b || c.getBodyA() == b && c.getBodyB() == a)) return false;
        }
        return true;
    }

    /** One physics step of {@code timeStep} seconds; no dynamics are simulated, so nothing moves. */
    public void step(double timeStep) {
    }

    /** Drops every constraint and body. */
    @Override
    public void dispose() {
        for (PhysicsConstraintHandle c : new ArrayList<>(constraints)) c.remove();
        for (RigidBodyHandle h : bodies.values()) h.invalidate();
        bodies.clear();
    }
}
