// Stand-in for Sable: mass, centre of mass (plot coordinates) and inertia tensor of a body.
package dev.ryanhcode.sable.api.physics.mass;

import org.joml.Matrix3dc;
import org.joml.Vector3dc;

public interface MassData {
    double getMass();

    Vector3dc getCenterOfMass();

    Matrix3dc getInertiaTensor();

    boolean isInvalid();
}
