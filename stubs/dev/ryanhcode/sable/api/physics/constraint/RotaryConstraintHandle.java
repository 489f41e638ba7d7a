// Stand-in for Sable: a hinge constraint with a motor per axis (targets are kept, nothing is driven).
package dev.ryanhcode.sable.api.physics.constraint;

import dev.ryanhcode.sable.physics.impl.rapier.RapierPhysicsPipeline;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.util.HashMap;
import java.util.Map;
import org.jetbrains.annotations.Nullable;

public class RotaryConstraintHandle extends PhysicsConstraintHandle {
    public static final int DEFAULT_AXIS = 0;

    public record Motor(double target, double stiffness, double damping, boolean limitForce, double maxForce) {
    }

    private final Map<Integer, Motor> motors = new HashMap<>();

    public RotaryConstraintHandle(RapierPhysicsPipeline pipeline, ServerSubLevel bodyA, @Nullable ServerSubLevel bodyB,
                                  PhysicsConstraintConfiguration configuration) {
        super(pipeline, bodyA, bodyB, configuration);
    }

    public void setMotor(int axis, double target, double stiffness, double damping, boolean limitForce, double maxForce) {
        motors.put(axis, new Motor(target, stiffness, damping, limitForce, maxForce));
    }

    public @Nullable Motor getMotor(int axis) { return motors.get(axis); }
}
