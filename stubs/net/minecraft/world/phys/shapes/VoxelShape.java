// Stand-in for Minecraft 1.21.1: block shapes (VoxelShape), kept as a list of boxes in block units.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
    final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    public boolean isEmpty() { return boxes.isEmpty(); }
    public List<AABB> toAabbs() { return new ArrayList<>(boxes); }
    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB b = boxes.get(0);
        for (AABB a : boxes) b = b.minmax(a);
        return b;
    }
    public double min(Direction.Axis axis) { return boxes.isEmpty() ? Double.POSITIVE_INFINITY : bounds().min(axis); }
    public double max(Direction.Axis axis) { return boxes.isEmpty() ? Double.NEGATIVE_INFINITY : bounds().max(axis); }
    public VoxelShape move(double x, double y, double z) {
        List<AABB> out = new ArrayList<>();
        for (AABB a : boxes) out.add(a.move(x, y, z));
        return new VoxelShape(out);
    }
    @Override public String toString() { return "VoxelShape" + boxes; }
}
