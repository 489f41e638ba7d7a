/*
 * Tracks bodies joined to a walker. update scans the constraints of the hull and leg bodies, skips
 * joins the walker made itself and free joins, and records each other joined body as a Carried
 * load. Each load gets contact filters against every walker body, and loads no longer joined are
 * let go. updateGrips searches each leg from its end for a foreign join and stores it as leg.grip.
 * substep moves loads on driven leg bodies onto their holder's new pose every physics sub-step.
 * dropEmptied releases loads whose holder lost its blocks, finding their walkers through CARRIERS.
 */
package dev.torbevia.walker;

import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.constraint.FixedConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.FreeConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Loads the walker carries and holds. A body joined to the hull or a leg body (welded, on a
 * bearing, stuck on) rides along as cargo: terrain probes look through it, it does not collide
 * with the walker, and a load on a driven leg body is moved with that body each physics sub-step,
 * so the join is not torn by the leg's teleports. A leg body joined to the world, or to something
 * the world holds, is a grip instead: the leg reaches for the held spot rather than walking.
 */
public final class WalkerCargo {
    /** Walkers that carry something; {@link #dropEmptied} is given only a body. */
    private static final Set<WalkerCoreBlockEntity> CARRIERS = Collections.newSetFromMap(new WeakHashMap<>());

    /** A load: its body, the walker body holding it, the join, and the contact filters the walker added. */
    public static final class Carried {
        final UUID id;
        final UUID holder;
        /**
         * Compared by reference in update: a different handle for the same body means the join was
         * replaced, and the load is rebuilt.
         */
        final PhysicsConstraintHandle joint;
        /**
         * Owned by this load and removed by drop.
         */
        final List<PhysicsConstraintHandle> filters = new ArrayList<>();

        Carried(UUID id, UUID holder, PhysicsConstraintHandle joint) {
            this.id = id;
            this.holder = holder;
            this.joint = joint;
        }
    }

    /** A leg body held elsewhere: its segment, the held point in that segment's plot, and where it is held in the world. */
    public record Grip(int segment, Vec3 plot, Vec3 world) {}

    /** Where and how fast a driven body was placed this sub-step (world frame). */
    public record Pose(Vector3d position, Quaterniond orientation, Vector3d rotationPoint, Vector3d velocity,
                       Vector3d angularVelocity) {}

    private WalkerCargo() {}

    /** Finds the loads joined to the walker's bodies, takes on new ones and lets go of the rest. */
    public static void update(WalkerCoreBlockEntity be, ServerSubLevel hull) {
        if (!(be.getLevel() instanceof ServerLevel level)) return;
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return;
        PhysicsPipeline pipeline = container.physicsSystem().getPipeline();
        // own holds the hull first, then the leg bodies. ours is compared by identity, so only the
        // exact handles the walker made are skipped.
        Map<UUID, ServerSubLevel> own = bodies(be, hull, container);
        Set<PhysicsConstraintHandle> ours = ours(be);
        Set<UUID> seen = new HashSet<>();
        for (ServerSubLevel body : own.values()) {
            for (PhysicsConstraintHandle c : pipeline.getConstraints(body)) {
                // Every free join is passed over, the walker's own contact filters among them, so
                // a free join never makes a load.
                if (ours.contains(c) || c.getConfiguration() instanceof FreeConstraintConfiguration) continue;
                // A join to no second body is taken here as a join to the world.
                ServerSubLevel other = c.getBodyA() == body ? c.getBodyB() : c.getBodyA();
                // The world is no load, the walker's own bodies neither, and a body the world holds is gripped.
                if (other == null || other.isRemoved() || own.containsKey(other.getUniqueId())
                        || seen.contains(other.getUniqueId()) || pinned(pipeline, other, ours)) continue;
                // seen keeps a body joined to two walker bodies from being taken twice. The first
                // holder met in own's order wins, and the hull comes first.
                seen.add(other.getUniqueId());
                Carried load = be.carried.get(other.getUniqueId());
                // A load whose join or holder changed loses its filters and is made again; put
                // replaces the old entry under the same id.
                if (load != null && (load.joint != c || !load.holder.equals(body.getUniqueId()))) {
                    drop(load);
                    load = null;
                }
                if (load == null) {
                    load = new Carried(other.getUniqueId(), body.getUniqueId(), c);
                    be.carried.put(load.id, load);
                }
                // Filters are rebuilt when there are none or any has become invalid. A load on an
                // empty body gets none and is retried on every update.
                if (load.filters.isEmpty() || !load.filters.stream().allMatch(PhysicsConstraintHandle::isValid)) {
                    filter(load, other, own.values(), pipeline);
                }
            }
        }
        // Loads not met on this pass, or whose join is gone, lose their filters and are forgotten.
        be.carried.values().removeIf(load -> {
            if (seen.contains(load.id) && load.joint.isValid()) return false;
            drop(load);
            return true;
        });
        // CARRIERS mirrors whether this walker carries anything, so dropEmptied only visits
        // carriers.
        if (be.carried.isEmpty()) CARRIERS.remove(be);
        else CARRIERS.add(be);
    }

    /** Gives each leg its grip: the body nearest its end that is joined to the world or to something held there. */
    public static void updateGrips(WalkerCoreBlockEntity be) {
        if (!(be.getLevel() instanceof ServerLevel level)) return;
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return;
        PhysicsPipeline pipeline = container.physicsSystem().getPipeline();
        Set<UUID> own = new HashSet<>();
        for (LegRuntime leg : be.legs) own.addAll(leg.built.segments);
        // The parent of each leg's first joint, the body the leg hangs from, also counts as the
        // walker's own.
        for (LegRuntime leg : be.legs) if (!leg.built.joints.isEmpty()) own.add(leg.built.joints.get(0).parent);
        Set<PhysicsConstraintHandle> ours = ours(be);
        for (LegRuntime leg : be.legs) {
            BuiltLeg b = leg.built;
            Grip grip = null;
            // n keeps k a valid index into both segments and segmentOffsets.
            int n = Math.min(b.segments.size(), b.segmentOffsets.length);
            Set<UUID> looked = new HashSet<>();
            // The search runs from the leg's end toward its root; the first segment with a foreign
            // join gives the grip and ends it.
            for (int k = n - 1; k >= 0 && grip == null; k--) {
                // A segment id listed twice is examined only once.
                if (!looked.add(b.segments.get(k))) continue;
                ServerSubLevel seg = BuiltLegDriver.sub(container, b.segments.get(k));
                if (seg == null) continue;
                for (PhysicsConstraintHandle c : pipeline.getConstraints(seg)) {
                    if (ours.contains(c) || c.getConfiguration() instanceof FreeConstraintConfiguration) continue;
                    boolean first = c.getBodyA() == seg;
                    ServerSubLevel other = first ? c.getBodyB() : c.getBodyA();
                    // Joins to the walker's own bodies or to its loads are not grips. A join to no
                    // body, or to any other body, is.
                    if (other != null && (own.contains(other.getUniqueId()) || be.carried.containsKey(other.getUniqueId()))) continue;
                    PhysicsConstraintConfiguration cfg = c.getConfiguration();
                    // pos1 belongs to body A and pos2 to body B, so mine is the point on this
                    // segment and theirs is the point on the far side.
                    Vector3dc mine = first ? cfg.pos1() : cfg.pos2(), theirs = first ? cfg.pos2() : cfg.pos1();
                    // With no other body, theirs is already a world point; otherwise it is mapped
                    // out of the other body's plot by that body's pose.
                    Vector3d world = other == null ? new Vector3d(theirs)
                            : other.logicalPose().transformPosition(theirs, new Vector3d());
                    grip = new Grip(k, new Vec3(mine.x(), mine.y(), mine.z()), new Vec3(world.x, world.y, world.z));
                    break;
                }
            }
            // A leg let go hangs and plants again.
            if (grip == null && leg.grip != null) leg.grounded = false;
            leg.grip = grip;
        }
    }

    /**
     * After the leg bodies were placed: each load on a driven body is put where its join wants it
     * on that body's new pose, moving with it.
     */
    public static void substep(WalkerCoreBlockEntity be, ServerSubLevel hull, Map<UUID, Pose> posed, double dt) {
        // posed holds only the bodies driven this sub-step, keyed by id; without loads or such
        // bodies there is nothing to move.
        if (be.carried.isEmpty() || posed.isEmpty() || !(be.getLevel() instanceof ServerLevel level)) return;
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return;
        for (Carried load : be.carried.values()) {
            // A load on the hull rides on its join; only the teleported leg bodies need carrying.
            Pose held = posed.get(load.holder);
            if (held == null || !load.joint.isValid()) continue;
            ServerSubLevel body = BuiltLegDriver.sub(container, load.id);
            ServerSubLevel holder = BuiltLegDriver.sub(container, load.holder);
            if (body == null || holder == null || ConstraintGuard.empty(body)) continue;
            RigidBodyHandle h = RigidBodyHandle.of(body);
            if (h == null || !h.isValid()) continue;
            PhysicsConstraintConfiguration cfg = load.joint.getConfiguration();
            // first means the holder is body A, so pos1 is the holder's side of the join.
            boolean first = load.joint.getBodyA() == holder;
            Vector3dc onHolder = first ? cfg.pos1() : cfg.pos2(), onLoad = first ? cfg.pos2() : cfg.pos1();
            Pose3dc now = body.logicalPose();
            // A weld fixes the load's turn on its holder; any other join leaves it as it is.
            Quaterniond turn = new Quaterniond(now.orientation());
            if (cfg instanceof FixedConstraintConfiguration fixed) {
                // Holder as A takes the holder's turn times the weld's turn. Holder as B uses the
                // conjugate, the inverse of that relative turn.
                turn = first ? new Quaterniond(held.orientation()).mul(fixed.orientation())
                        : new Quaterniond(held.orientation()).mul(new Quaterniond(fixed.orientation()).conjugate());
            }
            // A copy of the holder's pose keeps its other fields, such as scale, and takes the
            // position, turn and rotation point it was given this sub-step. anchor is then the
            // holder's join point in the world.
            Pose3d placed = new Pose3d(holder.logicalPose());
            placed.position().set(held.position());
            placed.orientation().set(held.orientation());
            placed.rotationPoint().set(held.rotationPoint());
            Vector3d anchor = placed.transformPosition(onHolder, new Vector3d());
            // Placed so the load's side of the join lands on the holder's side.
            Vector3d position = turn.transform(new Vector3d(onLoad).sub(now.rotationPoint()).mul(now.scale()))
                    .negate().add(anchor);
            if (!BuiltLegDriver.finite(position)) continue;
            // The holder's velocity plus its spin crossed with the offset from its position gives
            // the velocity the load would have riding rigidly on it. w copies that spin.
            Vector3d v = new Vector3d(held.angularVelocity()).cross(new Vector3d(position).sub(held.position()))
                    .add(held.velocity());
            Vector3d w = new Vector3d(held.angularVelocity());
            h.teleport(position, turn);
            // Adding the difference from the current velocities leaves the load moving with v and
            // w.
            h.addLinearAndAngularVelocity(v.sub(h.getLinearVelocity(new Vector3d())),
                    w.sub(h.getAngularVelocity(new Vector3d())));
        }
    }

    /** After blocks moved out of {@code body}: loads joined where it has no blocks left are let go. */
    public static void dropEmptied(ServerSubLevel body) {
        boolean empty = ConstraintGuard.empty(body);
        // A copy is iterated because CARRIERS is changed inside the loop.
        for (WalkerCoreBlockEntity be : new ArrayList<>(CARRIERS)) {
            be.carried.values().removeIf(load -> {
                if (!load.holder.equals(body.getUniqueId())) return false;
                // A load is kept while its holder still has mass, its join is valid and a block
                // remains in the cells around its anchor; otherwise it loses its filters and is
                // forgotten.
                if (!empty && load.joint.isValid() && !bare(body.getLevel(), anchorOn(load, body))) return false;
                drop(load);
                return true;
            });
            if (be.carried.isEmpty()) CARRIERS.remove(be);
        }
    }

    /** Removes every filter the walker added for its loads and forgets them; they are found again. */
    public static void releaseAll(WalkerCoreBlockEntity be) {
        // Only the walker's filters are removed; the loads' own joins are left in place.
        for (Carried load : be.carried.values()) drop(load);
        be.carried.clear();
        CARRIERS.remove(be);
    }

    public static void clear() {
        CARRIERS.clear();
    }

    /** Contacts off between the load and every body of the walker. */
    private static void filter(Carried load, ServerSubLevel body, Iterable<ServerSubLevel> walker, PhysicsPipeline pipeline) {
        // Old filters go first, so a rebuild never leaves duplicates.
        drop(load);
        if (ConstraintGuard.empty(body)) return;
        for (ServerSubLevel part : walker) {
            if (ConstraintGuard.empty(part)) continue;
            // One free join per walker body, anchored at both rotation points with no turn, exists
            // only to switch contacts off. Empty bodies are skipped and null handles ignored.
            PhysicsConstraintHandle h = pipeline.addConstraint(part, body, new FreeConstraintConfiguration(
                    new Vector3d(part.logicalPose().rotationPoint()), new Vector3d(body.logicalPose().rotationPoint()),
                    new Quaterniond()));
            if (h != null) {
                h.setContactsEnabled(false);
                load.filters.add(h);
            }
        }
    }

    private static void drop(Carried load) {
        for (PhysicsConstraintHandle h : load.filters) if (h.isValid()) h.remove();
        load.filters.clear();
    }

    /** Whether a body is held by the world: any join of it to no body at all. */
    private static boolean pinned(PhysicsPipeline pipeline, ServerSubLevel body, Set<PhysicsConstraintHandle> ours) {
        for (PhysicsConstraintHandle c : pipeline.getConstraints(body)) {
            // A join counts as a world hold when its second body is null and it is neither ours
            // nor free.
            if (!ours.contains(c) && c.getBodyB() == null
                    && !(c.getConfiguration() instanceof FreeConstraintConfiguration)) return true;
        }
        return false;
    }

    /** The hull and every existing leg body, by id. */
    static Map<UUID, ServerSubLevel> bodies(WalkerCoreBlockEntity be, ServerSubLevel hull,
                                            ServerSubLevelContainer container) {
        Map<UUID, ServerSubLevel> own = new LinkedHashMap<>();
        own.put(hull.getUniqueId(), hull);
        for (LegRuntime leg : be.legs) {
            for (UUID id : leg.built.bodies()) {
                ServerSubLevel s = BuiltLegDriver.sub(container, id);
                // Ids with no sub-level in the container are left out.
                if (s != null) own.put(id, s);
            }
        }
        return own;
    }

    /** The joins the walker made itself: filters, holds and welds. */
    private static Set<PhysicsConstraintHandle> ours(WalkerCoreBlockEntity be) {
        // Handles are compared by reference, not by equals.
        Set<PhysicsConstraintHandle> out = Collections.newSetFromMap(new IdentityHashMap<>());
        out.addAll(be.crossFilters);
        out.addAll(be.worldHolds);
        out.addAll(be.parkWelds);
        for (LegRuntime leg : be.legs) out.addAll(leg.built.contactFilters);
        for (Carried load : be.carried.values()) out.addAll(load.filters);
        return out;
    }

    /** The holder's side of a load's join, in the holder's plot. */
    private static Vector3dc anchorOn(Carried load, ServerSubLevel holder) {
        PhysicsConstraintConfiguration cfg = load.joint.getConfiguration();
        return load.joint.getBodyA() == holder ? cfg.pos1() : cfg.pos2();
    }

    /** Whether the blocks around a plot point are all air. */
    private static boolean bare(Level level, Vector3dc p) {
        for (int i = 0; i < 8; i++) {
            // The eight corners of a cube 0.98 wide around p, with i's bits choosing each sign.
            // x=3.5 checks only cell 3, while x=4.0 checks cells 3 and 4.
            BlockPos at = BlockPos.containing(p.x() + ((i & 1) == 0 ? -0.49 : 0.49),
                    p.y() + ((i & 2) == 0 ? -0.49 : 0.49), p.z() + ((i & 4) == 0 ? -0.49 : 0.49));
            // Unloaded cells count as air.
            if (level.isLoaded(at) && !level.getBlockState(at).isAir()) return false;
        }
        return true;
    }
}
