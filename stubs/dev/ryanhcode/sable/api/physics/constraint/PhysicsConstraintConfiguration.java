// Stand-in for Sable: what a constraint joins (anchor frames in each body's plot space).
package dev.ryanhcode.sable.api.physics.constraint;

import org.joml.Vector3dc;

public interface PhysicsConstraintConfiguration {
    /** Anchor in the first body's plot frame. */
    Vector3dc pos1();

    /** Anchor in the second body's plot frame (world position when there is no second body). */
    Vector3dc pos2();
}
