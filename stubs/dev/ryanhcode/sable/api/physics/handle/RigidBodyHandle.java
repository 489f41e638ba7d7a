// Stand-in for Sable: a sub-level's rigid body; holds velocity and sums what is applied. No dynamics: the pose moves only by teleport.
package dev.ryanhcode.sable.api.physics.handle;

import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.physics.impl.rapier.RapierPhysicsPipeline;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3d;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class RigidBodyHandle {
    private final ServerSubLevel sub;
    private boolean valid = true;
    private final Vector3d linearVelocity = new Vector3d();
    private final Vector3d angularVelocity = new Vector3d();
    private final Vector3d linearImpulse = new Vector3d();
    private final Vector3d angularImpulse = new Vector3d();
    private final Vector3d addedLinearVelocity = new Vector3d();
    private final Vector3d addedAngularVelocity = new Vector3d();
    private int teleports;

    public RigidBodyHandle(RapierPhysicsPipeline pipeline, ServerSubLevel sub) {
        this.sub = sub;
    }

    /** The body of {@code sub} in its level's pipeline, or null. */
    public static @Nullable RigidBodyHandle of(ServerSubLevel sub) {
        if (sub == null) return null;
        ServerSubLevelContainer c = SubLevelContainer.getContainer(sub.getLevel());
        return c == null ? null : c.physicsSystem().getPipeline().getHandle(sub);
    }

    public boolean isValid() { return valid && !sub.isRemoved(); }

    public void invalidate() { valid = false; }

    public double getMass() {
        MassData m = sub.getMassTracker();
        return m.isInvalid() ? 0 : m.getMass();
    }

    public Vector3d getLinearVelocity(Vector3d dest) { return dest.set(linearVelocity); }

    public Vector3d getAngularVelocity(Vector3d dest) { return dest.set(angularVelocity); }

    public void setLinearVelocity(Vector3dc v) { linearVelocity.set(v); }

    /** World-frame velocity changes. */
    public void addLinearAndAngularVelocity(Vector3dc linear, Vector3dc angular) {
        linearVelocity.add(linear);
        angularVelocity.add(angular);
        addedLinearVelocity.add(linear);
        addedAngularVelocity.add(angular);
    }

    /** Impulses (in the body's frame when {@code local}); they change the velocity by J/m and I^-1 J. */
    public void applyLinearAndAngularImpulse(Vector3dc linear, Vector3dc angular, boolean local) {
        Quaterniondc q = sub.logicalPose().orientation();
        Vector3d lin = new Vector3d(linear), ang = new Vector3d(angular);
        Vector3d angLocal = local ? new Vector3d(ang) : q.transformInverse(ang, new Vector3d());
        if (local) { q.transform(lin); q.transform(ang); }
        linearImpulse.add(lin);
        angularImpulse.add(ang);
        MassData m = sub.getMassTracker();
        if (m.isInvalid()) return;
        linearVelocity.add(lin.div(m.getMass()));
        Matrix3d inv = new Matrix3d(m.getInertiaTensor());
        if (Math.abs(inv.determinant()) > 1e-12) angularVelocity.add(q.transform(inv.invert().transform(angLocal)));
    }

    /** Sets the pose's position and orientation. */
    public void teleport(Vector3dc position, Quaterniondc orientation) {
        sub.logicalPose().position().set(position);
        sub.logicalPose().orientation().set(orientation);
        teleports++;
    }

    /** Glue: sum of the linear impulses applied (world frame). */
    public Vector3dc totalLinearImpulse() { return linearImpulse; }

    /** Glue: sum of the angular impulses applied (world frame). */
    public Vector3dc totalAngularImpulse() { return angularImpulse; }

    /** Glue: sum of the velocity changes added directly. */
    public Vector3dc totalAddedLinearVelocity() { return addedLinearVelocity; }

    public int teleportCount() { return teleports; }
}
