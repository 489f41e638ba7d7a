/*
 * Spiked jet mounts grab and release through welds. toggle gathers spiked mounts with mounts,
 * which scans the plot boxes of the hull and of every body WalkerCargo.bodies returns. If any
 * mount grips, toggle releases all of them; otherwise each mount tries take. take finds the point
 * REACH past the nozzle, prefers another body that is solid there over a solid world cell, and
 * welds at that point. The weld keeps the present relative pose, and its handle goes to the mount.
 */
package dev.torbevia.walker;

import dev.torbevia.content.JetMountBlockEntity;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.constraint.FixedConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Grabbing with Spiked Feet fitted to jet mounts: a spike takes hold of whatever lies just past
 * its claws, the world or another body, with a weld that holds until it lets go.
 */
public final class WalkerGrab {
    /** How far past the claws a spike reaches. */
    private static final double REACH = 0.6;

    /** A mount on one of the walker's bodies. */
    record Mounted(JetMountBlockEntity mount, ServerSubLevel body) {}

    private WalkerGrab() {}

    /**
     * The grab key: lets every spike go if any is holding on, otherwise each spike takes hold of
     * what it touches.
     */
    public static void toggle(WalkerCoreBlockEntity be, ServerSubLevel sub) {
        // Does nothing outside a server level.
        if (!(be.getLevel() instanceof ServerLevel level)) return;
        List<Mounted> spikes = mounts(be, sub, JetMountBlockEntity::hasSpike);
        if (spikes.isEmpty()) return;
        // One gripping spike is enough to make the key release all of them.
        boolean holding = spikes.stream().anyMatch(m -> m.mount().gripping());
        if (holding) {
            for (Mounted m : spikes) m.mount().letGo();
            WalkerFlight.tell(be, sub, "let_it_walk.grab.release");
            return;
        }
        int took = 0;
        // Each spike tries on its own; the count only picks the message.
        for (Mounted m : spikes) if (take(level, m.mount())) took++;
        WalkerFlight.tell(be, sub, took > 0 ? "let_it_walk.grab.hold" : "let_it_walk.grab.nothing");
    }

    /** A spike takes hold of the block just past its claws. False if it has nothing to hold. */
    public static boolean take(ServerLevel level, JetMountBlockEntity mount) {
        if (!mount.hasSpike()) return false;
        SubLevel on = Sable.HELPER.getContaining(level, mount.getBlockPos());
        if (!(on instanceof ServerSubLevel body) || ConstraintGuard.empty(body)) return false;
        Pose3dc pose = body.logicalPose();
        // A nozzle at world (5, 70, 5) pointing down gives the grab point (5, 69.4, 5), in cell
        // (5, 69, 5).
        Vec3 at = pose.transformPosition(mount.nozzlePlot())
                .add(pose.transformNormal(mount.nozzleAxis()).scale(REACH));
        ServerSubLevel other = bodyAt(level, at, body);
        BlockPos cell = BlockPos.containing(at);
        // Another body at the point is used first; the world cell counts only when there is none.
        if (other == null && !solid(level, cell)) return false;
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return false;
        // The grab point in the mount body's own frame, one end of the weld.
        Vector3d onMount = pose.transformPositionInverse(new Vector3d(at.x, at.y, at.z), new Vector3d());
        // The inverse of the body's turn. It stands alone for a world weld and is multiplied by
        // the other body's turn for a body weld.
        Quaterniond mine = new Quaterniond(pose.orientation()).conjugate();
        // The weld keeps the two as they are now: the other side's turn in the mount body's frame.
        FixedConstraintConfiguration config = other == null
                ? new FixedConstraintConfiguration(onMount, new Vector3d(at.x, at.y, at.z), mine)
                : new FixedConstraintConfiguration(onMount,
                        other.logicalPose().transformPositionInverse(new Vector3d(at.x, at.y, at.z), new Vector3d()),
                        mine.mul(other.logicalPose().orientation()));
        // A null other goes with the world-coordinate anchor built above.
        PhysicsConstraintHandle handle = container.physicsSystem().getPipeline().addConstraint(body, other, config);
        // If no constraint is made, the mount is given nothing to hold.
        if (handle == null) return false;
        mount.holdWith(handle);
        return true;
    }

    /** The mounts on the hull and the leg bodies that pass {@code which}. */
    static List<Mounted> mounts(WalkerCoreBlockEntity be, ServerSubLevel hull, Predicate<JetMountBlockEntity> which) {
        List<Mounted> out = new ArrayList<>();
        if (!(be.getLevel() instanceof ServerLevel level)) return out;
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        // Without a container only the hull is searched.
        Collection<ServerSubLevel> bodies = container == null ? List.of(hull)
                : WalkerCargo.bodies(be, hull, container).values();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (ServerSubLevel body : bodies) {
            BoundingBox3ic b = body.getPlot().getBoundingBox();
            for (int x = b.minX(); x <= b.maxX(); x++) {
                for (int y = b.minY(); y <= b.maxY(); y++) {
                    for (int z = b.minZ(); z <= b.maxZ(); z++) {
                        // Checked for loading first, so unloaded cells are skipped and never
                        // loaded just to be read.
                        if (level.isLoaded(at.set(x, y, z)) && level.getBlockEntity(at) instanceof JetMountBlockEntity m
                                && which.test(m)) out.add(new Mounted(m, body));
                    }
                }
            }
        }
        return out;
    }

    /** Another body with a solid block at this world point, or null. */
    @Nullable
    private static ServerSubLevel bodyAt(Level level, Vec3 at, ServerSubLevel self) {
        // A box of 0.2 blocks around the point picks the bodies that might hold it.
        BoundingBox3d box = new BoundingBox3d(at.x - 0.1, at.y - 0.1, at.z - 0.1, at.x + 0.1, at.y + 0.1, at.z + 0.1);
        for (SubLevel s : Sable.HELPER.getAllIntersecting(level, box)) {
            if (s == self || s.isRemoved() || !(s instanceof ServerSubLevel other)) continue;
            // The point is mapped into that body's plot and tested for a solid block there.
            if (solid(level, BlockPos.containing(s.logicalPose().transformPositionInverse(at)))) return other;
        }
        return null;
    }

    private static boolean solid(Level level, BlockPos pos) {
        // Solid means a non-empty collision shape; air and an unloaded position both count as not
        // solid.
        return level.isLoaded(pos) && !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }
}
