// Stand-in for Sable: read-only view of a pose (position, orientation, rotation point, scale) mapping plot space to the world.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.Vec3;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public interface Pose3dc {
    Vector3dc position();

    Quaterniondc orientation();

    Vector3dc rotationPoint();

    Vector3dc scale();

    /** world = orientation * ((plot - rotationPoint) * scale) + position */
    default Vector3d transformPosition(Vector3dc plot, Vector3d dest) {
        dest.set(plot).sub(rotationPoint()).mul(scale());
        return orientation().transform(dest).add(position());
    }

    default Vector3d transformPosition(Vector3d v) {
        return transformPosition(v, v);
    }

    default Vector3d transformPositionInverse(Vector3dc world, Vector3d dest) {
        dest.set(world).sub(position());
        Vector3dc s = scale();
        return orientation().transformInverse(dest).div(s.x(), s.y(), s.z()).add(rotationPoint());
    }

    default Vector3d transformPositionInverse(Vector3d v) {
        return transformPositionInverse(v, v);
    }

    default Vector3d transformNormal(Vector3dc n, Vector3d dest) {
        return orientation().transform(dest.set(n));
    }

    default Vector3d transformNormal(Vector3d v) {
        return transformNormal(v, v);
    }

    default Vector3d transformNormalInverse(Vector3dc n, Vector3d dest) {
        return orientation().transformInverse(dest.set(n));
    }

    default Vector3d transformNormalInverse(Vector3d v) {
        return transformNormalInverse(v, v);
    }

    default Vec3 transformPosition(Vec3 p) {
        return vec(transformPosition(new Vector3d(p.x, p.y, p.z)));
    }

    default Vec3 transformPositionInverse(Vec3 p) {
        return vec(transformPositionInverse(new Vector3d(p.x, p.y, p.z)));
    }

    default Vec3 transformNormal(Vec3 n) {
        return vec(transformNormal(new Vector3d(n.x, n.y, n.z)));
    }

    default Vec3 transformNormalInverse(Vec3 n) {
        return vec(transformNormalInverse(new Vector3d(n.x, n.y, n.z)));
    }

    private static Vec3 vec(Vector3dc v) {
        return new Vec3(v.x(), v.y(), v.z());
    }
}
