// Stand-in for Create: the move of a structure (quarter turns about an axis, mirror).
package com.simibubi.create.content.contraptions;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;

public class StructureTransform {
    public final Direction.Axis rotationAxis;
    public final Rotation rotation;
    public final Mirror mirror;

    /**
     * The offset argument is dropped here; Create's transform keeps it and adds it when it moves
     * positions.
     */
    public StructureTransform(BlockPos offset, Direction.Axis rotationAxis, Rotation rotation, Mirror mirror) {
        this.rotationAxis = rotationAxis;
        this.rotation = rotation;
        this.mirror = mirror;
    }

    /** Mirror, then turn clockwise (seen from the axis' positive end) by the rotation's quarter turns. */
    private double[] turn(double x, double y, double z) {
        if (mirror == Mirror.FRONT_BACK) x = -x;
        else if (mirror == Mirror.LEFT_RIGHT) z = -z;
        for (int i = 0; i < rotation.ordinal(); i++) {
            double t;
            switch (rotationAxis) {
                case Y -> { t = x; x = -z; z = t; }
                case X -> { t = y; y = z; z = -t; }
                default -> { t = x; x = y; y = -t; }
            }
        }
        return new double[] {x, y, z};
    }

    public Direction rotateFacing(Direction facing) {
        double[] v = turn(facing.getStepX(), facing.getStepY(), facing.getStepZ());
        for (Direction d : Direction.values())
            if (d.getStepX() == Math.round(v[0]) && d.getStepY() == Math.round(v[1]) && d.getStepZ() == Math.round(v[2])) return d;
        return facing;
    }

    public Vec3 applyWithoutOffsetUncentered(Vec3 vec) {
        double[] v = turn(vec.x, vec.y, vec.z);
        return new Vec3(v[0], v[1], v[2]);
    }
}
