// Stand-in for Minecraft 1.21.1: shape factories and combination (Shapes).
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {}

    public static VoxelShape empty() { return EMPTY; }
    public static VoxelShape block() { return BLOCK; }
    public static VoxelShape create(AABB a) { return box(a.minX, a.minY, a.minZ, a.maxX, a.maxY, a.maxZ); }
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        // Inverted bounds give an empty shape here, while Minecraft's box throws
        // IllegalArgumentException.
        if (x2 - x1 < 1.0E-7 || y2 - y1 < 1.0E-7 || z2 - z1 < 1.0E-7) return EMPTY;
        return new VoxelShape(List.of(new AABB(x1, y1, z1, x2, y2, z2)));
    }

    public static VoxelShape or(VoxelShape a, VoxelShape b) { return join(a, b, BooleanOp.OR); }

    // OR keeps both box lists; other operations cut space into cells at every box edge and keep the cells the op selects.
    public static VoxelShape join(VoxelShape a, VoxelShape b, BooleanOp op) {
        // Minecraft merges OR results into one voxel grid, so toAabbs there can give fewer boxes,
        // with no overlaps.
        if (op == BooleanOp.OR) {
            List<AABB> all = new ArrayList<>(a.boxes);
            all.addAll(b.boxes);
            return new VoxelShape(all);
        }
        TreeSet<Double> xs = new TreeSet<>(), ys = new TreeSet<>(), zs = new TreeSet<>();
        for (VoxelShape s : List.of(a, b)) for (AABB q : s.boxes) {
            xs.add(q.minX); xs.add(q.maxX); ys.add(q.minY); ys.add(q.maxY); zs.add(q.minZ); zs.add(q.maxZ);
        }
        Double[] X = xs.toArray(new Double[0]), Y = ys.toArray(new Double[0]), Z = zs.toArray(new Double[0]);
        List<AABB> out = new ArrayList<>();
        for (int i = 0; i + 1 < X.length; i++) for (int j = 0; j + 1 < Y.length; j++) for (int k = 0; k + 1 < Z.length; k++) {
            double cx = (X[i] + X[i + 1]) / 2, cy = (Y[j] + Y[j + 1]) / 2, cz = (Z[k] + Z[k + 1]) / 2;
            if (op.apply(inside(a, cx, cy, cz), inside(b, cx, cy, cz))) out.add(new AABB(X[i], Y[j], Z[k], X[i + 1], Y[j + 1], Z[k + 1]));
        }
        return new VoxelShape(out);
    }

    private static boolean inside(VoxelShape s, double x, double y, double z) {
        for (AABB q : s.boxes) if (q.contains(x, y, z)) return true;
        return false;
    }
}
