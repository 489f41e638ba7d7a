// Stand-in for Sable: a hinge about axis1 (first body's frame) = axis2 (second body's frame).
package dev.ryanhcode.sable.api.physics.constraint;

import org.joml.Vector3dc;

public record RotaryConstraintConfiguration(Vector3dc pos1, Vector3dc pos2, Vector3dc axis1, Vector3dc axis2)
        implements PhysicsConstraintConfiguration {
}
