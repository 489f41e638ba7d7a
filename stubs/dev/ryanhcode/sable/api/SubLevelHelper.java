// Stand-in for Sable: look-ups of sub-levels by position or box, and plot-to-world mapping.
package dev.ryanhcode.sable.api;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class SubLevelHelper {
    /** The sub-level whose plot holds {@code pos}, or null. Generic (a SubLevel) so that callers may match it with {@code instanceof SubLevel} under Java 17. */
    public <T> T getContaining(Level level, BlockPos pos) {
        return find(level, pos.getX(), pos.getZ());
    }

    public <T> T getContaining(Level level, Vec3 pos) {
        return find(level, (int) Math.floor(pos.x), (int) Math.floor(pos.z));
    }

    @SuppressWarnings("unchecked")
    private static <T> T find(Level level, int x, int z) {
        SubLevelContainer c = SubLevelContainer.getContainer(level);
        return c == null ? null : (T) c.getContaining(x, z);
    }

    /** {@code pos} in the world: carried through the pose of the sub-level whose plot holds it. */
    public Vec3 projectOutOfSubLevel(Level level, Vec3 pos) {
        SubLevel s = getContaining(level, pos);
        return s == null ? pos : s.logicalPose().transformPosition(pos);
    }

    public double distanceSquaredWithSubLevels(Level level, Vec3 a, Vec3 b) {
        return projectOutOfSubLevel(level, a).distanceToSqr(projectOutOfSubLevel(level, b));
    }

    /** Sub-levels whose world box meets {@code box}. */
    public Iterable<SubLevel> getAllIntersecting(Level level, BoundingBox3d box) {
        List<SubLevel> out = new ArrayList<>();
        SubLevelContainer c = SubLevelContainer.getContainer(level);
        if (c != null) for (SubLevel s : c.getAllSubLevels()) if (s.boundingBox().intersects(box)) out.add(s);
        return out;
    }
}
