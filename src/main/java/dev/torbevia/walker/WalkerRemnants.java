/*
 * Keeps a snapshot of each broken walker core, keyed by the sub-level id of its hull, in level
 * saved data, and holds the waiting legs as a damped physics ragdoll. store records the old core
 * position and its saved legs and marks the data dirty. Every 10 game ticks, tick rebuilds the
 * constraints of any waiting hull whose handle list is missing, empty or partly invalid. adopt
 * removes the snapshot, releases the ragdoll, moves the saved coordinates onto the new core and
 * reads the starting joint angles from the segments as they hang. Snapshots persist through save
 * and load, while constraint handles live only in the static RAGDOLLS map.
 */
package dev.torbevia.walker;

import dev.torbevia.TorbeVia;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.constraint.FreeConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.physics.constraint.RotaryConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.RotaryConstraintHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Keeps the leg profile of a broken Walker Core per hull. A fresh core placed in
 * the same hull adopts those legs; until then the legs hang as a limp ragdoll.
 */
public final class WalkerRemnants extends SavedData {
    /**
     * Key in the level's data storage; renaming it would leave earlier saved snapshots unread.
     */
    private static final String NAME = "let_it_walk_remnants";
    /** Motor damping applied to each ragdoll hinge. */
    private static final double JOINT_DAMPING = 1.5;

    /** Hull → saved leg profile of the broken core inside that hull. */
    private final Map<UUID, CompoundTag> entries = new HashMap<>();

    /**
     * Instances come only from get, through the data-storage factory, either empty or built by
     * load.
     */
    private WalkerRemnants() {
    }

    /**
     * Returns the cached instance for this level, loading it with load or creating an empty one on
     * first use; no data-fix type is passed.
     */
    private static WalkerRemnants get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(new Factory<>(WalkerRemnants::new,
                WalkerRemnants::load, null), NAME);
    }

    /**
     * A missing "walkers" list gives empty data, and an entry without a "hull" UUID is dropped
     * without notice.
     */
    private static WalkerRemnants load(CompoundTag tag, HolderLookup.Provider registries) {
        WalkerRemnants data = new WalkerRemnants();
        for (Tag element : tag.getList("walkers", Tag.TAG_COMPOUND)) {
            CompoundTag walker = (CompoundTag) element;
            if (walker.hasUUID("hull")) data.entries.put(walker.getUUID("hull"), walker.getCompound("data"));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (var e : entries.entrySet()) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("hull", e.getKey());
            entry.put("data", e.getValue());
            list.add(entry);
        }
        tag.put("walkers", list);
        return tag;
    }

    /** Snapshot the broken core's leg profile so a new core in the hull can adopt it. */
    public static void store(ServerLevel level, ServerSubLevel hull,
                             WalkerCoreBlockEntity core) {
        // The old core position is stored as a packed long so that adopt can later compute the
        // offset to whichever core takes over.
        CompoundTag data = new CompoundTag();
        data.putLong("core", core.getBlockPos().asLong());
        data.put("legs", core.saveLegs());

        WalkerRemnants remnants = get(level);
        // A second break in the same hull overwrites the earlier snapshot, and setDirty is needed
        // for the change to be saved.
        remnants.entries.put(hull.getUniqueId(), data);
        remnants.setDirty();
        TorbeVia.LOGGER.info("Walker core at {} broken: {} legs go limp",
                core.getBlockPos(), core.legs.size());
    }

    /**
     * True while this hull still has a snapshot that no core has adopted.
     */
    public static boolean waiting(ServerLevel level, UUID hull) {
        return get(level).entries.containsKey(hull);
    }

    /** Transfer an abandoned leg profile into a fresh core in this subhull. */
    public static void adopt(WalkerCoreBlockEntity core, ServerLevel level, ServerSubLevel hull) {
        WalkerRemnants remnants = get(level);
        // Removing the snapshot makes adoption one-shot: a later core in the same hull finds
        // nothing and returns here.
        CompoundTag data = remnants.entries.remove(hull.getUniqueId());
        if (data == null) return;
        remnants.setDirty();
        releaseRagdoll(hull.getUniqueId()); // the new core drives these legs now
        BlockPos oldCore = BlockPos.of(data.getLong("core"));
        // Saved coordinates are relative to the old core, so adding old minus new re-bases them;
        // with the old core at x=10 and the new one at x=12, a foot offset of 3 becomes 3 + (10 -
        // 12) = 1.
        Vec3 shift = Vec3.atLowerCornerOf(oldCore.subtract(core.getBlockPos()));

        List<LegRuntime> legs = new ArrayList<>();
        for (Tag element : data.getList("legs", Tag.TAG_COMPOUND)) {
            LegRuntime leg = LegRuntime.load((CompoundTag) element);
            if (leg == null) continue;
            BuiltLeg built = leg.built;

            // Re-base the saved core-relative coordinates onto the new core position.
            for (double[] pivot : built.restPivots) {
                pivot[0] += shift.x; pivot[1] += shift.y; pivot[2] += shift.z;
            }
            built.restFoot[0] += shift.x; built.restFoot[1] += shift.y; built.restFoot[2] += shift.z;
            // standFoot can be the same array as restFoot, and shifting it a second time would
            // move that foot twice.
            if (built.standFoot != built.restFoot) {
                built.standFoot[0] += shift.x;
                built.standFoot[1] += shift.y;
                built.standFoot[2] += shift.z;
            }
            // The offsets are Vec3 values, so each one is replaced with a shifted copy rather than
            // changed in place.
            for (int i = 0; i < built.segmentOffsets.length; i++)
                built.segmentOffsets[i] = built.segmentOffsets[i].add(shift);
            leg.state = LegRuntime.State.STANCE;
            leg.grounded = false;
            legs.add(leg);
        }
        // If no leg loads, the core is left as it was, but the snapshot is already gone and the
        // ragdoll released.
        if (legs.isEmpty()) return;

        core.setLegs(legs);
        // rescan, the signature and seenEdits come after setLegs so they describe the adopted
        // legs; the hanging pose is read last, from those legs.
        BuiltLegAssembler.rescan(core, level, hull);
        core.structureSignature = BuiltLegDriver.signature(core, level, hull);
        core.seenEdits = BuiltLegAssembler.edits();
        startFromHangingPose(core, level, hull);
        TorbeVia.LOGGER.info("Walker core at {} took over {} limp legs",
                core.getBlockPos(), core.legs.size());
    }

    /**
     * For each leg, sets the anchor to the world-space hanging foot and walks the segment chain
     * from the hull orientation. It takes each child rotation relative to its parent, projects
     * that rotation's vector part onto the joint's rest axis and takes 2·atan2(along, w) as the
     * angle. For example, a 90° turn about the axis gives along = w ≈ 0.707, so the angle is π/2.
     * The walk stops at the first missing segment, and those angles keep their loaded values.
     */
    private static void startFromHangingPose(WalkerCoreBlockEntity core, ServerLevel level,
                                             ServerSubLevel hull) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        // Without a sub-level container no angle or anchor is seeded, and the legs keep the stance
        // state set by adopt.
        if (container == null) return;
        for (LegRuntime leg : core.legs) {
            BuiltLeg built = leg.built;
            leg.grounded = false;
            leg.state = LegRuntime.State.STANCE;
            leg.anchor = hull.logicalPose().transformPosition(
                    leg.hangFootLocal(core.getBlockPos()));
            Quaterniond parent = new Quaterniond(hull.logicalPose().orientation());
            for (int k = 0; k < built.joints.size() && k < built.segments.size(); k++) {
                SubLevel seg = container.getSubLevel(built.segments.get(k));
                if (seg == null) break;
                Quaterniond child = new Quaterniond(seg.logicalPose().orientation());
                Quaterniond rel = new Quaterniond(parent).conjugate().mul(child);
                double[] axis = built.restAxes[k];
                double along = rel.x * axis[0] + rel.y * axis[1] + rel.z * axis[2];
                built.angles[k] = WalkerBrain.wrap(
                        2.0 * Math.atan2(along, rel.w));
                parent = child;
            }
        }
    }

    /**
     * A hull keeps its ragdoll only while its handle list is non-empty and every handle is valid.
     * An empty list, for example when no joint had both bodies, is retried every 10 ticks.
     */
    public static void tick(ServerLevel level) {
        // Check the ragdolls every 10 ticks.
        if (level.getGameTime() % 10 != 0) return;
        WalkerRemnants remnants = get(level);
        if (remnants.entries.isEmpty()) return;
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return;

        for (var e : remnants.entries.entrySet()) {
            List<PhysicsConstraintHandle> live = RAGDOLLS.get(e.getKey());
            // Any invalid handle rebuilds the whole ragdoll.
            if (live != null && !live.isEmpty()
                    && live.stream().allMatch(PhysicsConstraintHandle::isValid)) continue;
            // Any handles that are still valid are removed before rebuilding, so a partial ragdoll
            // is not stacked with a second set of constraints.
            releaseRagdoll(e.getKey());
            // A missing or removed hull gets no ragdoll, but its snapshot stays so a later tick or
            // adopt can still use it.
            if (!(container.getSubLevel(e.getKey()) instanceof ServerSubLevel hull)
                    || hull.isRemoved()) continue;
            RAGDOLLS.put(e.getKey(), buildRagdoll(container, e.getValue()));
        }
    }

    // ----------------------------------------------------------------------------------------
    //  THE RAGDOLL
    // ----------------------------------------------------------------------------------------

    /** Live constraint handles per abandoned hull, rebuilt when they break. */
    private static final Map<UUID, List<PhysicsConstraintHandle>> RAGDOLLS = new HashMap<>();

    /**
     * Rebuild the broken walker's joint chain as physics constraints: a damped,
     * contact-free rotary hinge per joint, plus a contact-free free constraint
     * between the hull and every deeper segment.
     */
    private static List<PhysicsConstraintHandle> buildRagdoll(ServerSubLevelContainer container,
                                                              CompoundTag data) {
        // The legs are read again from the saved compound on every rebuild. A joint is skipped
        // when either body is missing, removed or reported empty by ConstraintGuard.
        PhysicsPipeline pipeline = container.physicsSystem().getPipeline();
        List<PhysicsConstraintHandle> out = new ArrayList<>();
        for (Tag element : data.getList("legs", Tag.TAG_COMPOUND)) {
            LegRuntime leg = LegRuntime.load((CompoundTag) element);
            if (leg == null) continue;
            BuiltLeg built = leg.built;
            for (int k = 0; k < built.joints.size(); k++) {
                BuiltLeg.Joint j = built.joints.get(k);
                ServerSubLevel parent = body(container, j.parent);
                ServerSubLevel child = body(container, j.child);
                if (parent == null || child == null
                        || ConstraintGuard.empty(parent) || ConstraintGuard.empty(child))
                    continue;
                // The hinge axis is normalized and given to both bodies, with a separate vector
                // for each.
                Vector3d axis = new Vector3d(j.axis.x, j.axis.y, j.axis.z).normalize();
                RotaryConstraintHandle hinge = (RotaryConstraintHandle) pipeline.addConstraint(parent, child,
                        new RotaryConstraintConfiguration(
                                new Vector3d(j.parentPlot.x, j.parentPlot.y, j.parentPlot.z),
                                new Vector3d(j.childPlot.x, j.childPlot.y, j.childPlot.z),
                                axis, new Vector3d(axis)));
                // A failed hinge also skips this joint's link to the hull.
                if (hinge == null) continue;
                hinge.setContactsEnabled(false);
                // Zero-target motor: the hinge only damps its swing.
                hinge.setMotor(RotaryConstraintHandle.DEFAULT_AXIS, 0, 0,
                        JOINT_DAMPING, false, 0);
                out.add(hinge);
                // Link deeper segments to the hull with contacts disabled.
                if (k > 0) {
                    // The hull is taken as the first joint's parent body. The free link joins it
                    // at that joint's parent point to this joint's child point, with an identity
                    // relative rotation, and it is skipped when the child is the hull itself.
                    ServerSubLevel hull = body(container, built.joints.get(0).parent);
                    if (hull != null && hull != child) {
                        PhysicsConstraintHandle filter = pipeline.addConstraint(hull, child,
                                new FreeConstraintConfiguration(
                                        new Vector3d(built.joints.get(0).parentPlot.x,
                                                built.joints.get(0).parentPlot.y,
                                                built.joints.get(0).parentPlot.z),
                                        new Vector3d(j.childPlot.x, j.childPlot.y,
                                                j.childPlot.z),
                                        new Quaterniond()));
                        if (filter != null) {
                            filter.setContactsEnabled(false);
                            out.add(filter);
                        }
                    }
                }
            }
        }
        return out;
    }

    /**
     * Removes the hull's handle list, then removes only handles that are still valid; an unknown
     * hull is a no-op.
     */
    private static void releaseRagdoll(UUID hull) {
        List<PhysicsConstraintHandle> live = RAGDOLLS.remove(hull);
        if (live == null) return;
        for (PhysicsConstraintHandle handle : live) if (handle.isValid()) handle.remove();
    }

    @Nullable
    private static ServerSubLevel body(ServerSubLevelContainer container, UUID id) {
        // Null for an absent id, a sub-level that is not a ServerSubLevel, or one marked removed.
        return container.getSubLevel(id) instanceof ServerSubLevel s && !s.isRemoved() ? s : null;
    }

    /**
     * Drops only the handle references and leaves both the constraints in the pipeline and the
     * saved snapshots as they are.
     */
    public static void clear() {
        RAGDOLLS.clear();
    }

}
