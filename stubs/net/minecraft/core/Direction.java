// Stand-in for Minecraft 1.21.1: the six block faces (Direction) with Axis, AxisDirection and Plane.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import net.minecraft.util.Mth;
import net.minecraft.util.StringRepresentable;

public enum Direction implements StringRepresentable {
    DOWN(0, 1, -1, "down", AxisDirection.NEGATIVE, Axis.Y, 0, -1, 0),
    UP(1, 0, -1, "up", AxisDirection.POSITIVE, Axis.Y, 0, 1, 0),
    NORTH(2, 3, 2, "north", AxisDirection.NEGATIVE, Axis.Z, 0, 0, -1),
    SOUTH(3, 2, 0, "south", AxisDirection.POSITIVE, Axis.Z, 0, 0, 1),
    WEST(4, 5, 1, "west", AxisDirection.NEGATIVE, Axis.X, -1, 0, 0),
    EAST(5, 4, 3, "east", AxisDirection.POSITIVE, Axis.X, 1, 0, 0);

    private static final Direction[] BY_3D = { DOWN, UP, NORTH, SOUTH, WEST, EAST };
    private static final Direction[] BY_2D = { SOUTH, WEST, NORTH, EAST };

    private final int data3d, opposite, data2d;
    private final String name;
    private final AxisDirection axisDirection;
    private final Axis axis;
    private final Vec3i normal;

    Direction(int data3d, int opposite, int data2d, String name, AxisDirection ad, Axis axis, int x, int y, int z) {
        this.data3d = data3d; this.opposite = opposite; this.data2d = data2d; this.name = name;
        this.axisDirection = ad; this.axis = axis; this.normal = new Vec3i(x, y, z);
    }

    public int get3DDataValue() { return data3d; }
    public int get2DDataValue() { return data2d; }
    public Axis getAxis() { return axis; }
    public Direction getOpposite() { return BY_3D[opposite]; }
    public Vec3i getNormal() { return normal; }
    public int getStepX() { return normal.getX(); }
    public int getStepY() { return normal.getY(); }
    public int getStepZ() { return normal.getZ(); }
    public String getName() { return name; }
    @Override public String getSerializedName() { return name; }
    @Override public String toString() { return name; }
    public float toYRot() { return (data2d & 3) * 90; }

    public Direction getClockWise() {
        return switch (this) {
            case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }
    public Direction getCounterClockWise() {
        return switch (this) {
            case NORTH -> WEST; case WEST -> SOUTH; case SOUTH -> EAST; case EAST -> NORTH;
            default -> throw new IllegalStateException("Unable to get CCW facing of " + this);
        };
    }

    public static Direction from3DDataValue(int v) { return BY_3D[Mth.abs(v % BY_3D.length)]; }
    public static Direction from2DDataValue(int v) { return BY_2D[Mth.abs(v % BY_2D.length)]; }
    public static Direction fromYRot(double yRot) { return from2DDataValue(Mth.floor(yRot / 90.0 + 0.5) & 3); }

    public static Direction get(AxisDirection ad, Axis axis) {
        for (Direction d : BY_3D) if (d.axisDirection == ad && d.axis == axis) return d;
        throw new IllegalArgumentException("No such direction: " + ad + " " + axis);
    }

    // The face whose normal has the largest dot product with (x, y, z); NORTH for a zero vector.
    public static Direction getNearest(double x, double y, double z) { return getNearest((float) x, (float) y, (float) z); }
    public static Direction getNearest(float x, float y, float z) {
        Direction best = NORTH;
        float max = Float.MIN_VALUE;
        for (Direction d : BY_3D) {
            float dot = x * d.normal.getX() + y * d.normal.getY() + z * d.normal.getZ();
            if (dot > max) { max = dot; best = d; }
        }
        return best;
    }

    public enum Axis implements StringRepresentable {
        X("x") {
            public int choose(int x, int y, int z) { return x; }
            public double choose(double x, double y, double z) { return x; }
        },
        Y("y") {
            public int choose(int x, int y, int z) { return y; }
            public double choose(double x, double y, double z) { return y; }
        },
        Z("z") {
            public int choose(int x, int y, int z) { return z; }
            public double choose(double x, double y, double z) { return z; }
        };

        private final String name;
        Axis(String name) { this.name = name; }
        @Override public String getSerializedName() { return name; }
        @Override public String toString() { return name; }
        public boolean isVertical() { return this == Y; }
        public boolean isHorizontal() { return this != Y; }
        public abstract int choose(int x, int y, int z);
        public abstract double choose(double x, double y, double z);
    }

    public enum AxisDirection {
        POSITIVE("Towards positive"), NEGATIVE("Towards negative");
        private final String name;
        AxisDirection(String name) { this.name = name; }
        @Override public String toString() { return name; }
    }

    public enum Plane implements Iterable<Direction> {
        /**
         * Only HORIZONTAL here; the game also has VERTICAL, for UP and DOWN.
         */
        HORIZONTAL(NORTH, EAST, SOUTH, WEST);
        private final List<Direction> faces;
        Plane(Direction... faces) { this.faces = List.of(faces); }
        @Override public Iterator<Direction> iterator() { return faces.iterator(); }
    }
}
