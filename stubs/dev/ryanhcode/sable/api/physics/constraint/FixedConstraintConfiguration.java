// Stand-in for Sable: a weld; orientation is the second body's rotation in the first body's frame.
package dev.ryanhcode.sable.api.physics.constraint;

import org.joml.Quaterniondc;
import org.joml.Vector3dc;

public record FixedConstraintConfiguration(Vector3dc pos1, Vector3dc pos2, Quaterniondc orientation)
        implements PhysicsConstraintConfiguration {
}
