package dev.torbevia.walker;

import dev.torbevia.TorbeVia;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.core.JointChain;
import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.constraint.FixedConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.FreeConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Drives built-hull walkers from the controller's computed stance pose. */
public final class BuiltLegDriver {
    private static final double MAX_SPEED = 40.0;    // cap on the linear and angular velocity given to a leg body

    /**
     * Radians per tick for each joint.
     */
    private static final double MAX_JOINT_STEP = 0.2;
    /// Per-tick joint slewing cap for a piloted limb
    private static final double MANUAL_JOINT_STEP = 0.15;
    /// Per-tick cap on a piloted limb's hand travel, as a fraction of the chain's reach
    private static final double MANUAL_HAND_STEP = 0.08;
    /**
     * Largest lift, in blocks, that liftClear applies for buried feet, before CLEAR is added.
     */
    private static final double MAX_LIFT = 1.5;
    private static final double CLEAR = 0.02;

    private BuiltLegDriver() {}

    /// Keeps a leg's segments from colliding with each other or the frame. Adjacent
    /// rigid segments overlap at a joint, so without filters they shove each other apart.
    /// Filters each segment against the hull and against the segment before it; filters
    /// between different legs come from ensureCrossFilters. Returns false while a body is missing.
    public static boolean ensureContactFilters(WalkerCoreBlockEntity be, ServerLevel level) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return false;
        PhysicsPipeline pipeline = container.physicsSystem().getPipeline();
        boolean ready = true;
        for (LegRuntime leg : be.legs) {
            BuiltLeg built = leg.built;
            if (built.joints.isEmpty()) {
                continue;
            }
            if (!built.contactFilters.isEmpty()
                    && built.contactFilters.stream().allMatch(PhysicsConstraintHandle::isValid)) {
                continue;
            }
            releaseFilters(built);
            // The first joint's parent is taken as the hull. Every segment's filter against the
            // hull uses that joint's parent anchor.
            ServerSubLevel hull = sub(container, built.joints.get(0).parent);
            if (hull == null) {
                ready = false;
                continue;
            }
            net.minecraft.world.phys.Vec3 hullAnchor = built.joints.get(0).parentPlot;
            for (int k = 0; k < built.segments.size() && k < built.joints.size(); k++) {
                ServerSubLevel seg = sub(container, built.segments.get(k));
                if (seg == null) {
                    ready = false;
                    releaseFilters(built);
                    break;
                }
                net.minecraft.world.phys.Vec3 segAnchor = built.joints.get(k).childPlot;
                // Consecutive segments that share one body need no filter between them.
                if (!built.sharesBody(k)) {
                    addFilter(pipeline, built, hull, seg, hullAnchor, segAnchor);
                    if (k > 0) {
                        ServerSubLevel parent = sub(container, built.segments.get(k - 1));
                        if (parent != null) {
                            addFilter(pipeline, built,
                                    parent, seg, built.joints.get(k).parentPlot, segAnchor);
                        }
                    }
                }
            }
        }
        // The cross-filter pass is the left operand, so it runs even when a leg body is missing.
        return ensureCrossFilters(be, container, pipeline) && ready;
    }

    /// Disables contacts between the segments of different legs, so legs sweeping through one
    /// another are not pushed apart by the solver. Each filter is anchored at the segments'
    /// joint anchors. Returns false while a segment is missing.
    private static boolean ensureCrossFilters(WalkerCoreBlockEntity be, ServerSubLevelContainer container,
                                              PhysicsPipeline pipeline) {
        // An empty list is rebuilt on every call. With one leg or all-empty bodies this adds
        // nothing and returns ready.
        if (!be.crossFilters.isEmpty() && be.crossFilters.stream().allMatch(PhysicsConstraintHandle::isValid)) {
            return true;
        }
        for (PhysicsConstraintHandle h : be.crossFilters) {
            if (h.isValid()) h.remove();
        }
        be.crossFilters.clear();
        boolean ready = true;
        for (int i = 0; i < be.legs.size(); i++) {
            BuiltLeg a = be.legs.get(i).built;
            for (int j = i + 1; j < be.legs.size(); j++) {
                BuiltLeg b = be.legs.get(j).built;
                for (int ka = 0; ka < a.segments.size() && ka < a.joints.size(); ka++) {
                    // Segments on a shared body are skipped so each pair of bodies gets one
                    // filter.
                    if (a.sharesBody(ka)) continue;
                    ServerSubLevel sa = sub(container, a.segments.get(ka));
                    if (sa == null) { ready = false; continue; }
                    for (int kb = 0; kb < b.segments.size() && kb < b.joints.size(); kb++) {
                        if (b.sharesBody(kb)) continue;
                        ServerSubLevel sb = sub(container, b.segments.get(kb));
                        if (sb == null) { ready = false; continue; }
                        // No filter against a body the guard reports empty.
                        if (ConstraintGuard.empty(sa) || ConstraintGuard.empty(sb)) continue;
                        net.minecraft.world.phys.Vec3 pa = a.joints.get(ka).childPlot;
                        net.minecraft.world.phys.Vec3 pb = b.joints.get(kb).childPlot;
                        PhysicsConstraintHandle h = pipeline.addConstraint(sa, sb,
                                new FreeConstraintConfiguration(
                                        new Vector3d(pa.x, pa.y, pa.z),
                                        new Vector3d(pb.x, pb.y, pb.z),
                                        new Quaterniond()));
                        if (h != null) {
                            h.setContactsEnabled(false);
                            be.crossFilters.add(h);
                        }
                    }
                }
            }
        }
        if (!ready) {
            for (PhysicsConstraintHandle h : be.crossFilters) if (h.isValid()) h.remove();
            be.crossFilters.clear();
        }
        return ready;
    }

    /// Adds one contact-disabling filter between two bodies, unless either is empty
    private static void addFilter(PhysicsPipeline pipeline, BuiltLeg built, ServerSubLevel a,
                                  ServerSubLevel b, net.minecraft.world.phys.Vec3 anchorA,
                                  net.minecraft.world.phys.Vec3 anchorB) {
        if (ConstraintGuard.empty(a) || ConstraintGuard.empty(b)) {
            return;
        }
        PhysicsConstraintHandle h = pipeline.addConstraint(a, b,
                new FreeConstraintConfiguration(
                new Vector3d(anchorA.x, anchorA.y, anchorA.z),
                new Vector3d(anchorB.x, anchorB.y, anchorB.z),
                new Quaterniond()));
        if (h != null) {
            h.setContactsEnabled(false);
            built.contactFilters.add(h);
        }
    }

    /// Solve each built leg toward the controller's foot target and set its joint angles
    /// Each joint moves at most {@link #MAX_JOINT_STEP} per tick ({@link #MANUAL_JOINT_STEP}
    /// for a piloted limb). Sets angles only
    public static void solve(WalkerCoreBlockEntity be, ServerSubLevel hull, long now) {
        if (be.parkFrozen) return; // legs are frozen with the hull - no command while locked
        BlockPos core = be.getBlockPos();
        Pose3dc frame =
                WalkerFrame.pose(hull.logicalPose(), be.toSurface, WalkerFrame.scaleOf(hull.logicalPose()));
        for (LegRuntime leg : be.legs) {
            // An arm that is neither piloted nor gripping keeps its angles.
            if (leg.arm && leg.manualFoot == null && leg.grip == null) continue; // held arm parks; a driven one reaches
            BuiltLeg built = leg.built;
            // This leg holds something: steer the chain to put the gripping segment's grip
            // point on the held item's world spot, instead of chasing the foot target
            if (leg.grip != null && leg.grip.segment() < built.segmentOffsets.length) {
                WalkerCargo.Grip g = leg.grip;
                net.minecraft.world.phys.Vec3 off = built.segmentOffsets[g.segment()];
                // The grip point in chain space is the grip's plot position plus its segment's
                // offset.
                double[] rest = {g.plot().x + off.x, g.plot().y + off.y, g.plot().z + off.z};
                // The held item's world spot is divided by the hull scale and then brought into
                // the frame. Subtracting the core puts it in the same core-local space as the
                // chain.
                net.minecraft.world.phys.Vec3 at = frame.transformPositionInverse(
                        g.world().scale(1.0 / WalkerFrame.scaleOf(hull.logicalPose())))
                        .subtract(net.minecraft.world.phys.Vec3.atLowerCornerOf(core));
                double[] goal = built.angles.clone();
                leg.gripStrain =
                        built.chain.solvePoint(g.segment(), rest, new double[] {at.x, at.y, at.z}, goal, 10);
                for (int j = 0; j < goal.length; j++) {
                    double step = goal[j] - built.angles[j];
                    // Angles are radians, since they feed fromAxisAngleRad. A 0.5 rad gap closes
                    // by 0.2 this tick.
                    built.angles[j] += Math.max(-MAX_JOINT_STEP, Math.min(MAX_JOINT_STEP, step));
                }
                continue;
            }
            // Foot target in core-local coordinates
            Vec3 target = footTarget(leg, core, frame, now);

            double[] goal = built.angles.clone();
            // An arm with its own chain solves on that one; every other limb uses the leg's chain.
            JointChain chain = leg.arm && leg.armChain != null ? leg.armChain : built.chain;
            // A piloted limb takes the plain solve; every other leg the robust one
            boolean piloted = leg.manualFoot != null;
            double err = piloted
                    ? chain.solve(new double[] {target.x, target.y, target.z}, goal, 10)
                    : chain.solveRobust(new double[] {target.x, target.y, target.z}, goal, 6, 0.05);
            double cap = piloted ? MANUAL_JOINT_STEP : MAX_JOINT_STEP;
            double[] step = new double[goal.length];
            for (int j = 0; j < goal.length; j++) {
                step[j] = Math.max(-cap, Math.min(cap, goal[j] - built.angles[j]));
            }
            if (piloted) {
                // Scale the whole step down so the hand travels at most the hand-travel cap
                // (direction preserved), measured against the current angles
                double[] probe = built.angles.clone();
                for (int j = 0; j < probe.length; j++) probe[j] += step[j];
                var here = chain.forward(built.angles, null);
                var there = chain.forward(probe, null);
                // The last point of forward() is the chain's end, which is taken as the hand.
                double hand = dev.torbevia.core.JointChain.dist(
                        here[here.length - 1], there[there.length - 1]);
                // For example, a reach of 5 gives a cap of 0.4, and a reach of 1 is raised to the
                // 0.1 floor. A hand move of 0.8 against a cap of 0.4 halves every joint step.
                double handCap = Math.max(0.1, MANUAL_HAND_STEP * chain.reach());
                // Scaling all joint steps by one factor keeps the joint-space direction. Because
                // the chain is nonlinear in its angles, the hand's travel shrinks only roughly by
                // that factor.
                if (hand > handCap) {
                    double s = handCap / hand;
                    for (int j = 0; j < step.length; j++) step[j] *= s;
                }
            }
            for (int j = 0; j < goal.length; j++) built.angles[j] += step[j];
            // Logs only the first leg, once every 20 ticks. lastLogTime stops a second solve in
            // the same tick from logging again.
            if (WalkerPhysics.DEBUG && now % 20 == 0 && leg == be.legs.get(0) && now != built.lastLogTime) {
                built.lastLogTime = now;
                log("t={} {} target=({}, {}, {}) err={} hErr={}",
                        now,
                        leg.state,
                        f(target.x),
                        f(target.y),
                        f(target.z),
                        f(err),
                        f(be.heightError));
            }
        }
    }

    /// One physics sub-step: teleports each leg body to the pose its shown joint angles put it at
    /// and gives it the velocity of that commanded motion ({@code dt} = sub-step seconds), capped
    /// at {@link #MAX_SPEED}. Returns the placed pose of every driven body. A leg with non-finite
    /// angles or hull position is reset instead.
    public static Map<UUID, WalkerCargo.Pose> substep(WalkerCoreBlockEntity be, ServerSubLevel hull, double dt) {
        Map<UUID, WalkerCargo.Pose> posed = new HashMap<>();
        if (!(be.getLevel() instanceof ServerLevel level)) return posed;
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return posed;
        Quaterniondc qHull = hull.logicalPose().orientation();
        Vec3 coreWorld = Vec3.atLowerCornerOf(be.getBlockPos());
        for (LegRuntime leg : be.legs) {
            BuiltLeg built = leg.built;
            // n is the shortest of the three per-segment lists, so mismatched lists are never
            // indexed past their end.
            int n = Math.min(Math.min(built.segments.size(), built.joints.size()), built.segmentOffsets.length);
            // A non-finite angle or hull position would spread into every teleport. The wobble and
            // the velocity history are cleared too, so the next sub-step starts from rest at zero
            // angles.
            if (!finite(built.angles) || !finite(hull.logicalPose().position())) {
                badPose(be, leg);
                Arrays.fill(built.angles, 0.0);
                built.wobble = null;
                built.prevDesired = null;
                continue;
            }
            // The wobble is added only to this copy, and only when its length matches. The stored
            // angles never carry it.
            double[] shown = built.angles.clone();
            if (built.wobble != null && built.wobble.length == shown.length) {
                for (int j = 0; j < shown.length; j++) shown[j] += built.wobble[j];
            }
            // Both history arrays are reallocated together whenever the segment count changes.
            // This keeps index k valid, and the new slots start null, which means zero velocity.
            if (built.prevDesired == null || built.prevDesired.length != n) {
                built.prevDesired = new Vec3[n];
                built.prevDesiredRot = new Quaterniond[n];
            }
            double[][] pts = built.chain.forward(shown, null);
            if (leg.grip == null && be.upright()) {
                WalkerSnap.posed(be, hull, leg, shown);
            }
            Quaterniond q = new Quaterniond();
            for (int k = 0; k < n; k++) {
                double[] ax = built.restAxes[k];
                // Post-multiplying applies each joint's axis in the frame already turned by the
                // joints before it. q is updated before any skip below, so a body placed at a
                // later joint includes this joint's rotation.
                q.mul(new Quaterniond().fromAxisAngleRad(ax[0], ax[1], ax[2], shown[k]));
                // A body shared with the next joint is placed at that joint
                if (k + 1 < n && built.sharesBody(k + 1)) continue;
                if (welded(be, leg, built.segments.get(k))) continue; // a park-welded foot stays put
                ServerSubLevel seg = sub(container, built.segments.get(k));
                if (seg == null || ConstraintGuard.empty(seg)) continue;
                RigidBodyHandle h = RigidBodyHandle.of(seg);
                if (h == null || !h.isValid()) continue;
                Vector3dc origin = seg.logicalPose().rotationPoint();
                Vec3 desired = segmentAt(built, k, q, pts, seg, hull, coreWorld);
                // Hull orientation goes first so the chain rotation, which is relative to the
                // hull, is carried into world space.
                Quaterniond qDesired = new Quaterniond(qHull).mul(q);
                // Linear and angular velocity of the commanded motion since the last sub-step
                Vec3 prev = built.prevDesired[k];
                // When there is no previous pose, the velocity is zero. This covers the first
                // sub-step and the one after a reset or a segment-count change, so the body is not
                // given the whole jump from an unknown pose.
                Vector3d v = prev == null ? new Vector3d()
                        : new Vector3d((desired.x - prev.x) / dt, (desired.y - prev.y) / dt,
                        (desired.z - prev.z) / dt);
                // normalize(MAX_SPEED) keeps the direction and sets the length to 40. A 3-block
                // move in a 0.05 s sub-step (60 blocks/s) is cut to 40.
                if (v.length() > MAX_SPEED) v.normalize(MAX_SPEED);
                Quaterniond prevRot = built.prevDesiredRot[k];
                Vector3d w = new Vector3d();
                if (prevRot != null) {
                    // d = current · previous⁻¹ is the world-frame rotation from the last commanded
                    // orientation to this one. The conjugate is the inverse only for unit
                    // quaternions.
                    Quaterniond d = new Quaterniond(qDesired).mul(new Quaterniond(prevRot).conjugate());
                    if (d.w < 0.0) d.set(-d.x, -d.y, -d.z, -d.w); // shortest arc
                    double sh = Math.sqrt(d.x * d.x + d.y * d.y + d.z * d.z);
                    // A near-zero vector part means no rotation. This leaves w at zero instead of
                    // dividing by zero.
                    if (sh > 1e-9) {
                        // The rotation angle is 2·atan2(|xyz|, w), and the axis is xyz/|xyz|, so
                        // this is axis times angle over dt. For example, a quarter turn about y
                        // gives d = (0, 0.7071, 0, 0.7071) and an angle of π/2 ≈ 1.571; with dt =
                        // 0.05 that is w = (0, 31.4, 0) rad/s, which is under the cap.
                        w = new Vector3d(d.x, d.y, d.z).mul(2.0 * Math.atan2(sh, d.w) / sh / dt);
                    }
                    if (w.length() > MAX_SPEED) w.normalize(MAX_SPEED);
                }
                built.prevDesired[k] = desired;
                built.prevDesiredRot[k] = new Quaterniond(qDesired);
                h.teleport(new Vector3d(desired.x, desired.y, desired.z), qDesired);
                Vector3d vNow = h.getLinearVelocity(new Vector3d());
                Vector3d wNow = h.getAngularVelocity(new Vector3d());
                posed.put(built.segments.get(k),
                        new WalkerCargo.Pose(new Vector3d(desired.x, desired.y, desired.z),
                                new Quaterniond(qDesired), new Vector3d(origin), new Vector3d(v),
                                new Vector3d(w)));
                // Add only the difference, so the body ends at the commanded velocity
                h.addLinearAndAngularVelocity(v.sub(vNow, new Vector3d()), w.sub(wNow, new Vector3d()));
            }
        }
        return posed;
    }

    private static Vec3 footTarget(LegRuntime leg, BlockPos core, Pose3dc frame, long now) {
        // A stance foot that is not grounded follows its anchor in the air
        if (leg.state == LegRuntime.State.STANCE && !leg.grounded) {
            return leg
                    .airFootLocal(core, now, frame::transformPositionInverse)
                    .subtract(Vec3.atLowerCornerOf(core));
        }
        // The target is taken one tick ahead and raised 0.04 above the foot position.
        Vec3 foot = leg.footWorld(now + 1).add(0, 0.04, 0);
        return frame.transformPositionInverse(foot).subtract(Vec3.atLowerCornerOf(core));
    }

    /// Re-solves a walking leg toward its foot target after a sub-step, moving both the shown
    /// and the stored angles by at most {@link #MAX_JOINT_STEP}. Arms, piloted limbs and
    /// gripping legs are left alone.
    static void solveAfterStep(WalkerCoreBlockEntity be, ServerSubLevel hull, LegRuntime leg, long now, double[] shown) {
        if (leg.arm || leg.manualFoot != null || leg.grip != null) return;
        if (be.parkFrozen) return; // a locked walker holds every leg
        BuiltLeg built = leg.built;
        // shown and the stored angles are stepped index by index, so they must be the same length.
        if (shown.length != built.angles.length) return;
        Pose3dc frame =
                WalkerFrame.pose(hull.logicalPose(), be.toSurface, WalkerFrame.scaleOf(hull.logicalPose()));
        Vec3 target = footTarget(leg, be.getBlockPos(), frame, now);
        double[] goal = shown.clone();
        built.chain.solve(
                new double[] {target.x, target.y, target.z}, goal, 6);
        // A non-finite solve changes neither array. The whole step is dropped, not just the bad
        // joints.
        for (double g : goal) {
            if (!Double.isFinite(g)) return;
        }
        for (int j = 0; j < goal.length; j++) {
            double step = goal[j] - shown[j];
            double d = Math.max(-MAX_JOINT_STEP, Math.min(MAX_JOINT_STEP, step));
            // The same delta goes to both arrays, so the offset between the shown and stored
            // angles is kept.
            shown[j] += d;
            built.angles[j] += d;
        }
    }

    private static Vec3 segmentAt(
            BuiltLeg built, int k, Quaterniondc q, double[][] pts, ServerSubLevel seg, ServerSubLevel hull, Vec3 coreWorld) {
        Vector3dc rp = seg.logicalPose().rotationPoint(); // the body's rotation point (not the AABB centre)
        net.minecraft.world.phys.Vec3 off = built.segmentOffsets[k];
        double[] rp0 = built.restPivots[k], cur = pts[k];
        // The body's rotation point, shifted by the segment offset, is measured from the segment's
        // rest pivot. That offset is rotated by the chain rotation and added to the joint's
        // current position. For example, an offset of (0, -1, 0) rotated a quarter turn about z
        // becomes (1, 0, 0); at pivot (2, 3, 0) this gives (3, 3, 0).
        Vector3d v = q.transform(new Vector3d(
                        rp.x() + off.x - rp0[0],
                        rp.y() + off.y - rp0[1],
                        rp.z() + off.z - rp0[2]))
                .add(cur[0], cur[1], cur[2]);
        // v is relative to the core block's lower corner. The core position is added before the
        // hull pose is applied, so the hull pose takes the sum to world space.
        return hull.logicalPose().transformPosition(coreWorld.add(v.x, v.y, v.z));
    }

    static void placeAfterStep(
            WalkerCoreBlockEntity be, ServerSubLevel hull, LegRuntime leg, double[] shown) {
        if (!(be.getLevel() instanceof ServerLevel level)) return;
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return;
        // Place only at a finite pose.
        if (!finite(shown) || !finite(hull.logicalPose().position())) return;
        BuiltLeg built = leg.built;
        int n = Math.min(
                Math.min(built.segments.size(), built.joints.size()),
                Math.min(built.segmentOffsets.length, shown.length));
        Vec3 coreWorld = Vec3.atLowerCornerOf(be.getBlockPos());
        double[][] pts = built.chain.forward(shown, null);
        Quaterniond q = new Quaterniond();
        for (int k = 0; k < n; k++) {
            double[] ax = built.restAxes[k];
            q.mul(new Quaterniond().fromAxisAngleRad(ax[0], ax[1], ax[2], shown[k]));
            // A body shared with the next joint is placed at that joint
            if (k + 1 < n && built.sharesBody(k + 1)) continue;
            if (welded(be, leg,
                    built.segments.get(k))) continue; // a park-welded foot stays put
            ServerSubLevel seg = sub(container, built.segments.get(k));
            if (seg == null || seg.isRemoved() || ConstraintGuard.empty(seg)) continue;
            RigidBodyHandle h = RigidBodyHandle.of(seg);
            if (h == null || !h.isValid()) continue;
            Vec3 desired = segmentAt(built, k, q, pts, seg, hull, coreWorld);
            Quaterniond qDesired = new Quaterniond(hull.logicalPose().orientation()).mul(q);
            // One sum catches any NaN or infinite component of the position or of the w term.
            if (!Double.isFinite(desired.x + desired.y + desired.z + qDesired.w)) continue;
            h.teleport(new Vector3d(desired.x, desired.y, desired.z), qDesired);
            container.physicsSystem().updatePose(seg);
            // Record the placed pose so the next sub-step's velocity is measured from it
            if (built.prevDesired != null && k < built.prevDesired.length) {
                built.prevDesired[k] = desired;
                built.prevDesiredRot[k] = new Quaterniond(qDesired);
            }
        }
    }

    /// Holds a walker that is part of the world: a fixed constraint pins every leg body to the
    /// world where it stands, with contacts on.
    public static void holdInWorld(WalkerCoreBlockEntity be, ServerLevel level) {
        // All holds are kept only when every one is valid; otherwise all are dropped and rebuilt.
        // If no body qualifies, the list stays empty and every call retries.
        if (!be.worldHolds.isEmpty()
                && be.worldHolds.stream().allMatch(PhysicsConstraintHandle::isValid)) {
            return;
        }
        releaseWorldHolds(be);
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return;
        PhysicsPipeline pipeline = container.physicsSystem().getPipeline();
        for (LegRuntime leg : be.legs) {
            for (java.util.UUID id : leg.built.bodies()) {
                ServerSubLevel seg = sub(container, id);
                if (seg == null || ConstraintGuard.empty(seg)) continue;
                dev.ryanhcode.sable.companion.math.Pose3dc p = seg.logicalPose();
                // The anchors are the body's rotation point and its current world position, with
                // its current orientation inverted. The constraint holds it exactly where it is
                // when added.
                PhysicsConstraintHandle h = pipeline.addConstraint(seg, null,
                        new dev.ryanhcode.sable.api.physics.constraint.FixedConstraintConfiguration(
                                new Vector3d(p.rotationPoint()), new Vector3d(p.position()),
                                new org.joml.Quaterniond(p.orientation()).conjugate()));
                if (h != null) be.worldHolds.add(h); // contacts ON: a block of the world now
            }
        }
        if (!be.worldHolds.isEmpty()) {
            dev.torbevia.TorbeVia.LOGGER.info(
                    "Walker core at {} is a block of the world: its {} leg bodies held where they are",
                    be.getBlockPos(), be.worldHolds.size());
        }
    }

    // ---- Park welds: freeze the legs to the hull -------------------------

    /// Freezes a parked walker: lifts it clear of the ground, then welds each leg's foot body
    /// rigidly to the hull at its current pose, with contacts off.
    public static void weldForPark(WalkerCoreBlockEntity be, ServerSubLevel hull) {
        if (!be.parkWelds.isEmpty() && be.parkWelds.stream().allMatch(PhysicsConstraintHandle::isValid)) {
            return;
        }
        releaseParkWelds(be);
        // Old welds are released before this check, so a non-server level or an empty hull also
        // leaves no welds.
        if (!(be.getLevel() instanceof ServerLevel level) || ConstraintGuard.empty(hull)) return;
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return;
        PhysicsPipeline pipeline = container.physicsSystem().getPipeline();
        // Bring the feet clear of the ground first, as one rigid lift of hull and legs
        liftClear(be, hull, container, level);
        Pose3dc hp = hull.logicalPose();
        for (LegRuntime leg : be.legs) {
            // Arms have no foot and are not welded
            java.util.UUID endId = footBody(leg);
            if (endId == null) continue;
            ServerSubLevel seg = sub(container, endId);
            // A foot body not there yet: weld none, so the next call welds them all.
            if (seg == null) {
                releaseParkWelds(be);
                return;
            }
            if (seg == hull || ConstraintGuard.empty(seg)) continue;
            // The weld keeps the foot's current pose relative to the hull
            Pose3dc sp = seg.logicalPose();
            // The attach point is the foot's position in hull-local space. The relative rotation
            // is hull⁻¹ · foot, so the weld keeps the present offset.
            Vec3 attach = hp.transformPositionInverse(new Vec3(
                    sp.position().x(), sp.position().y(), sp.position().z()));
            PhysicsConstraintHandle h = pipeline.addConstraint(hull, seg,
                    new FixedConstraintConfiguration(
                            new Vector3d(attach.x, attach.y, attach.z),
                            new Vector3d(sp.rotationPoint()),
                            new org.joml.Quaterniond(hp.orientation()).conjugate()
                                    .mul(sp.orientation())));
            if (h != null) {
                // no contacts between the hull and its welded foot
                h.setContactsEnabled(false);
                be.parkWelds.add(h);
            }
        }
    }

    /// If any foot's bottom corner is below the ground, rigidly lifts the hull and every leg body
    /// by that depth (at most {@link #MAX_LIFT}) plus {@link #CLEAR}
    private static void liftClear(WalkerCoreBlockEntity be, ServerSubLevel hull,
                                   ServerSubLevelContainer container, ServerLevel level) {
        double maxDepth = 0;
        for (LegRuntime leg : be.legs) {
            java.util.UUID endId = footBody(leg);
            ServerSubLevel seg = endId == null ? null : sub(container, endId);
            if (seg == null || seg == hull || ConstraintGuard.empty(seg)) continue;
            BoundingBox3ic box = seg.getPlot().getBoundingBox();
            dev.ryanhcode.sable.companion.math.Pose3dc pose = seg.logicalPose();
            // Every bottom corner, probed down from a block above it with the hull excluded
            for (int x : new int[] {box.minX(), box.maxX() + 1}) {
                for (int z : new int[] {box.minZ(), box.maxZ() + 1}) {
                    Vec3 c = pose.transformPosition(new Vec3(x, box.minY(), z));
                    TerrainProbe.Ground g = TerrainProbe.down(level,
                            c.add(0, 1, 0), 2.0, hull);
                    if (g != null) maxDepth = Math.max(maxDepth, g.point().y - c.y);
                }
            }
        }
        if (maxDepth <= 1e-3) return;
        // For example, a depth of 0.3 lifts 0.32, and a depth of 2 is held to 1.5 + 0.02 = 1.52.
        double lift = Math.min(MAX_LIFT, maxDepth) + CLEAR;
        java.util.List<ServerSubLevel> bodies = new java.util.ArrayList<>();
        bodies.add(hull);
        for (LegRuntime leg : be.legs) {
            for (java.util.UUID id : leg.built.bodies()) {
                ServerSubLevel s = sub(container, id);
                // Bodies are collected without repeats and the hull is added only once, so each is
                // lifted exactly one time.
                if (s != null && s != hull && !bodies.contains(s) && !ConstraintGuard.empty(s)) bodies.add(s);
            }
        }
        for (ServerSubLevel s : bodies) {
            RigidBodyHandle h = RigidBodyHandle.of(s);
            if (h == null || !h.isValid()) continue;
            Pose3dc p = s.logicalPose();
            h.teleport(new Vector3d(p.position()).add(0, lift, 0), new Quaterniond(p.orientation()));
            container.physicsSystem().updatePose(s);
        }
    }

    /// The leg's last driven segment, its foot. Null for an arm or a leg with no segments
    @org.jetbrains.annotations.Nullable
    static java.util.UUID footBody(LegRuntime leg) {
        // An arm has no foot
        if (leg.arm) return null;
        BuiltLeg built = leg.built;
        int n = Math.min(
                Math.min(built.segments.size(), built.joints.size()),
                built.segmentOffsets.length);
        // The foot is the last index all three lists share. It can differ from the last entry of
        // segments.
        return n == 0 ? null : built.segments.get(n - 1);
    }

    ///  True when {@code body} is its leg's foot while the walker is parked with welds in place;
    ///  such a body is left where the weld holds it
    private static boolean welded(WalkerCoreBlockEntity be, LegRuntime leg, java.util.UUID body) {
        // A foot counts as welded only while the walker is frozen and some weld exists.
        return be.parkFrozen && !be.parkWelds.isEmpty()
                && body.equals(footBody(leg));
    }

    public static void releaseParkWelds(WalkerCoreBlockEntity be) {
        for (PhysicsConstraintHandle h : be.parkWelds) if (h.isValid()) h.remove();
        be.parkWelds.clear();
    }

    /// Drops the in-world holds
    public static void releaseWorldHolds(WalkerCoreBlockEntity be) {
        for (PhysicsConstraintHandle h : be.worldHolds) if (h.isValid()) h.remove();
        be.worldHolds.clear();
    }

    public static boolean valid(ServerSubLevel sub) {
        RigidBodyHandle h = RigidBodyHandle.of(sub);
        return h != null && h.isValid();
    }

    static boolean finite(double[] values) {
        for (double v : values) {
            if (!Double.isFinite(v)) return false;
        }
        return true;
    }

    static boolean finite(org.joml.Vector3dc v) {
        return Double.isFinite(v.x()) && Double.isFinite(v.y()) && Double.isFinite(v.z());
    }

    private static long lastBadPoseLog = -1L;

    private static void badPose(WalkerCoreBlockEntity be, LegRuntime leg) {
        long now = be.getLevel() == null ? 0L : be.getLevel().getGameTime();
        // The time is static and shared, so all walkers together warn at most once per 100 ticks.
        if (now - lastBadPoseLog < 100L) return;
        lastBadPoseLog = now;
        dev.torbevia.TorbeVia.LOGGER.warn(
                "Walker at {}: leg {} (arm {}) has joint angles {} - reset; state {}, manual foot {}, held limb {}, grip {}, anchor {}",
                be.getBlockPos(), be.legs.indexOf(leg), leg.arm, java.util.Arrays.toString(leg.built.angles),
                leg.state, leg.manualFoot, be.manualLimb, leg.grip != null, leg.anchor);
    }

    /// Records each built leg's actual foot from its last segment's real pose, in the walker frame
    public static void updateActualFeet(WalkerCoreBlockEntity be, ServerLevel level) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return;
        for (LegRuntime leg : be.legs) {
            if (leg.built.segments.isEmpty()) continue;
            ServerSubLevel last = sub(
                    container, leg.built.segments.get(leg.built.segments.size() - 1));
            leg.actualFoot = last == null
                    ? null
                    : WalkerFrame.intoFrame(
                    be.toSurface, be.frameScale, last.logicalPose().transformPosition(leg.built.footPlot));
        }
    }

    /// Every existing leg body of the walker
    public static List<SubLevel> segments(WalkerCoreBlockEntity be) {
        List<SubLevel> out = new ArrayList<>();
        if (!(be.getLevel() instanceof ServerLevel level)) return out;
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return out;
        for (LegRuntime leg : be.legs) {
            for (java.util.UUID s : leg.built.bodies()) {
                SubLevel sub = container.getSubLevel(s);
                if (sub != null) out.add(sub);
            }
        }
        return out;
    }

    /// A signature of the body-set's physics inputs: each sub-level's mass and centre-of-mass.
    /// It omits the ids; a missing body still changes the result
    public static long signature(WalkerCoreBlockEntity be, ServerLevel level, ServerSubLevel hull) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        // These are the 64-bit FNV offset basis and prime, used here as multiply-then-add. The
        // result depends on leg and body order.
        long h = 1469598103934665603L;
        h = mix(h, hull);
        for (LegRuntime leg : be.legs) {
            for (java.util.UUID id : leg.built.bodies()) {
                ServerSubLevel s = container != null ? sub(container, id) : null;
                // A missing body adds 7 and a body without valid mass data adds 3, so the two
                // cases hash differently.
                h = s != null ? mix(h, s) : h * 1099511628211L + 7L;
            }
        }
        return h;
    }

    private static long mix(long h, ServerSubLevel s) {
        dev.ryanhcode.sable.api.physics.mass.MassData md = s.getSelfMassTracker();
        if (md == null || md.isInvalid()) return h * 1099511628211L + 3L;
        // Values are rounded to thousandths. A mass of 12.3456 adds 12346, so changes below 0.0005
        // do not alter the signature.
        h = h * 1099511628211L + Math.round(md.getMass() * 1000.0);
        org.joml.Vector3dc com = md.getCenterOfMass();
        if (com != null) {
            h = h * 1099511628211L + Math.round(com.x() * 1000.0);
            h = h * 1099511628211L + Math.round(com.y() * 1000.0);
            h = h * 1099511628211L + Math.round(com.z() * 1000.0);
        }
        return h;
    }

    /// The walker's total mass: the hull's mass plus each leg body's own mass
    public static double totalMass(WalkerCoreBlockEntity be, ServerLevel level, ServerSubLevel hull) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        double mass = 0;
        dev.ryanhcode.sable.api.physics.mass.MassData hullMd = hull.getMassTracker();
        if (hullMd != null && !hullMd.isInvalid()) mass += hullMd.getMass();
        for (LegRuntime leg : be.legs) {
            for (java.util.UUID id : leg.built.bodies()) {
                ServerSubLevel s = container != null ? sub(container, id) : null;
                dev.ryanhcode.sable.api.physics.mass.MassData md =
                        s != null ? s.getSelfMassTracker() : null;
                if (md == null || md.isInvalid()) continue;
                mass += md.getMass();
            }
        }
        return mass;
    }

    /// The number of leg bodies that no longer exist
    public static int missingBodies(WalkerCoreBlockEntity be, ServerLevel level) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return 0;
        int missing = 0;
        for (LegRuntime leg : be.legs) {
            // A removed body counts as missing, since sub() returns null for it.
            for (java.util.UUID id : leg.built.bodies()) if (sub(container, id) == null) missing++;
        }
        return missing;
    }

    public static void releaseAll(WalkerCoreBlockEntity be) {
        for (LegRuntime leg : be.legs) releaseFilters(leg.built);
        for (PhysicsConstraintHandle h : be.crossFilters) if (h.isValid()) h.remove();
        be.crossFilters.clear();
        WalkerCargo.releaseAll(be);
    }

    private static void releaseFilters(BuiltLeg built) {
        for (PhysicsConstraintHandle h : built.contactFilters) if (h.isValid()) h.remove();
        built.contactFilters.clear();
    }

    @Nullable
    static ServerSubLevel sub(ServerSubLevelContainer container, java.util.UUID id) {
        SubLevel s = container.getSubLevel(id);
        // A removed sub-level is treated the same as an absent one.
        return s instanceof ServerSubLevel ss && !ss.isRemoved() ? ss : null;
    }

    private static String f(double v) {
        return String.format(java.util.Locale.ROOT, "%.2f", v); // log text must not shift with locale
    }

    static void log(String msg, Object... args) {
        TorbeVia.LOGGER.info("[built-leg] " + msg, args);
    }
}
