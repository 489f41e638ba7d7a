// Stand-in for Sable: a sub-level's plot, a region of the same level far out (x >= 2,000,000) holding its blocks.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class LevelPlot {
    public static final int START_X = 2_000_000;
    /** Width of each plot's region along x and z. */
    public static final int SIZE = 4096;

    private final int index;
    private final BoundingBox3i box;

    public LevelPlot(Level level, int index, BoundingBox3ic box) {
        this.index = index;
        this.box = new BoundingBox3i(box);
    }

    /** Index of the plot region holding (x, z), or -1 outside all plot regions. */
    public static int indexOf(int x, int z) {
        if (x < START_X || z < -SIZE / 2 || z >= SIZE / 2) return -1;
        return Math.floorDiv(x - START_X, SIZE);
    }

    /** x of the middle of region {@code index} (a multiple of 16). */
    public static int centerX(int index) {
        return START_X + index * SIZE + SIZE / 2;
    }

    public int getIndex() { return index; }

    /** The blocks' box in plot coordinates (inclusive); grows as blocks are moved in. */
    public BoundingBox3ic getBoundingBox() { return box; }

    public void expandTo(BlockPos pos) { box.expandTo(pos.getX(), pos.getY(), pos.getZ()); }
}
