// Stand-in for Sable: a mutable pose (JOML position, orientation, rotation point and scale).
package dev.ryanhcode.sable.companion.math;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class Pose3d implements Pose3dc {
    private final Vector3d position = new Vector3d();
    private final Quaterniond orientation = new Quaterniond();
    private final Vector3d rotationPoint = new Vector3d();
    private final Vector3d scale = new Vector3d(1, 1, 1);

    public Pose3d() {
    }

    public Pose3d(Pose3dc other) {
        set(other);
    }

    public Pose3d(Vector3dc position, Quaterniondc orientation, Vector3dc rotationPoint, Vector3dc scale) {
        this.position.set(position);
        this.orientation.set(orientation);
        this.rotationPoint.set(rotationPoint);
        this.scale.set(scale);
    }

    public Pose3d set(Pose3dc other) {
        position.set(other.position());
        orientation.set(other.orientation());
        rotationPoint.set(other.rotationPoint());
        scale.set(other.scale());
        return this;
    }

    @Override public Vector3d position() { return position; }
    @Override public Quaterniond orientation() { return orientation; }
    @Override public Vector3d rotationPoint() { return rotationPoint; }
    @Override public Vector3d scale() { return scale; }

    /** Blends towards {@code to} by {@code t} (position, rotation point and scale linearly, orientation by slerp). */
    public Pose3d lerp(Pose3dc to, double t, Pose3d dest) {
        dest.position.set(position).lerp(to.position(), t);
        dest.rotationPoint.set(rotationPoint).lerp(to.rotationPoint(), t);
        dest.scale.set(scale).lerp(to.scale(), t);
        orientation.slerp(to.orientation(), t, dest.orientation);
        return dest;
    }

    @Override
    public String toString() {
        return "Pose3d[position=" + position + ", orientation=" + orientation + ", rotationPoint=" + rotationPoint + ", scale=" + scale + "]";
    }
}
