// Stand-in for Sable: per-dimension physics settings (gravity).
package dev.ryanhcode.sable.physics.config.dimension_physics;

import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.world.level.Level;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class DimensionPhysicsData {
    public static final Vector3dc DEFAULT_GRAVITY = new Vector3d(0, -9.81, 0);
    private static final Map<Level, Vector3d> GRAVITY = new WeakHashMap<>();

    private DimensionPhysicsData() {
    }

    public static synchronized Vector3dc getGravity(Level level) {
        Vector3d g = level == null ? null : GRAVITY.get(level);
        return g != null ? g : DEFAULT_GRAVITY;
    }
}
