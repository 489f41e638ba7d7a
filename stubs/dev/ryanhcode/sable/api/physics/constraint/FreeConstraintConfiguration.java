// Stand-in for Sable: a constraint that holds nothing (used to switch contacts off between two bodies).
package dev.ryanhcode.sable.api.physics.constraint;

import org.joml.Quaterniondc;
import org.joml.Vector3dc;

public record FreeConstraintConfiguration(Vector3dc pos1, Vector3dc pos2, Quaterniondc orientation)
        implements PhysicsConstraintConfiguration {
}
