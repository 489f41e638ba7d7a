/*
 * Holds one limb's joints, the rest geometry they were built with, and the pose state the walker
 * code changes each tick. The constructor copies the joint and segment lists and builds a
 * JointChain from the rest pivots, axes and foot with LIMIT. It then solves the stand pose from
 * restOffsets, while angles start at zero, the built pose. save and load handle every per-joint
 * array in joint order, then the segments, foot and foot kind. The two must keep the same keys and
 * the same index order.
 */
package dev.torbevia.walker;

import dev.torbevia.content.LegFootBlock;
import dev.torbevia.core.JointChain;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;

/**
 * The geometry of one assembled leg (or arm) and the runtime arrays that drive it.
 *
 * <p>The built pose is every angle at 0: the blocks stand where they were built. Rest points are
 * relative to the core block's lower corner; plot points are in the plot of the body named.
 */
public final class BuiltLeg {
    /** Every joint turns at most this far either way from where it was built. */
    public static final double LIMIT = Math.toRadians(90);

    /** One joint: the body it hangs from, the body it turns, and where it sits in each. */
    public static final class Joint {
        public final UUID parent, child;
        public final Vec3 parentPlot, childPlot, axis;
        /**
         * Each joint's flag is copied into the boolean array the constructor hands to JointChain,
         * one entry per joint.
         */
        public final boolean swivel;

        public Joint(UUID parent, UUID child, Vec3 parentPlot, Vec3 childPlot, Vec3 axis, boolean swivel) {
            this.parent = parent;
            this.child = child;
            this.parentPlot = parentPlot;
            this.childPlot = childPlot;
            this.axis = axis;
            this.swivel = swivel;
        }
    }

    public final List<Joint> joints;
    /** The body each joint turns, index-aligned with {@link #joints}; a BOTH joint names it twice. */
    public final List<UUID> segments;
    /**
     * One three-component pivot and one axis per joint, in joint order. They feed the chain and
     * are saved inside each joint's tag.
     */
    public final double[][] restPivots;
    public final double[][] restAxes;
    public final double[] restFoot;
    /** The foot at the rest angles: the very array {@link #restFoot} while they leave it in place. */
    public final double[] standFoot;
    /**
     * Stored and saved as given; the constructor does not derive it from the joints' swivel flags.
     */
    public final boolean hasSwivel;
    /** The saved rest angle of each joint, radians. */
    public final double[] restOffsets;
    /**
     * The current angle of each joint. It starts all zeros, and load writes the saved values in
     * after construction.
     */
    public final double[] angles;
    public final JointChain chain;
    /** The foot's contact point in the last segment's plot. */
    public Vec3 footPlot = Vec3.ZERO;
    public LegFootBlock.Kind footKind = LegFootBlock.Kind.NORMAL;
    /** False for a leg loaded from a save that never recorded its foot: the core reads it again. */
    public boolean footKindKnown = true;
    /** Each segment's plot offset from the core corner: hull-plot point = segment plot + offset + corner. */
    public Vec3[] segmentOffsets;
    /**
     * Runtime only: save writes none of these handles.
     */
    public final List<PhysicsConstraintHandle> contactFilters = new ArrayList<>();

    // Limb inertia: the springy give on top of the commanded angles.
    @Nullable
    public double[] wobble, wobbleRate;
    public double freedom;

    // The last commanded pose of each segment, for the velocity of the next sub-step.
    @Nullable
    public Vec3[] prevDesired;
    @Nullable
    public Quaterniond[] prevDesiredRot;
    public long lastLogTime;

    public BuiltLeg(List<Joint> joints, List<UUID> segments, double[][] restPivots, double[][] restAxes,
                    double[] restFoot, boolean hasSwivel, Vec3 hingeAxis, double[] restOffsets) {
        this.joints = new ArrayList<>(joints);
        this.segments = new ArrayList<>(segments);
        this.restPivots = restPivots;
        this.restAxes = restAxes;
        this.restFoot = restFoot;
        this.hasSwivel = hasSwivel;
        this.restOffsets = restOffsets;
        this.angles = new double[joints.size()];
        this.segmentOffsets = new Vec3[segments.size()];
        // Every offset starts at zero so save never meets a null entry; load replaces the whole
        // array afterwards.
        Arrays.fill(segmentOffsets, Vec3.ZERO);
        boolean[] swivels = new boolean[joints.size()];
        for (int i = 0; i < swivels.length; i++) swivels[i] = joints.get(i).swivel;
        this.chain = new JointChain(restPivots, restAxes, restFoot, LIMIT, swivels);
        // The last row of what forward returns is taken as the foot at the rest angles.
        double[][] stand = chain.forward(restOffsets, null);
        double[] foot = stand[stand.length - 1];
        // Kept as one array when the offsets leave the foot where it was built, so a re-base that
        // shifts restFoot moves the standing foot with it.
        this.standFoot = JointChain.dist(foot, restFoot) < 1.0e-6 ? restFoot : foot;
    }

    /** Whether joint {@code k} turns the same body as the joint before it (the swivel of a BOTH joint). */
    public boolean sharesBody(int k) {
        // Example: segments [A, B, B] make joint 2 share B with joint 1. Joint 0 never shares, and
        // an index past the list answers false rather than throwing.
        return k > 0 && k < segments.size() && segments.get(k).equals(segments.get(k - 1));
    }

    /** The distinct bodies of the leg, root first. */
    public List<UUID> bodies() {
        // Example: [A, B, B, C] gives [A, B, C], because the linked set keeps first-seen order.
        return new ArrayList<>(new LinkedHashSet<>(segments));
    }

    /** The foot block in the last segment's plot; the contact point is its bottom, so half a block up. */
    public BlockPos footBlockPlot() {
        // Example: a contact at y 3.0, the bottom face of block 3, becomes 3.5 and floors to 3. A
        // slightly low 2.9999 also lands in block 3.
        return BlockPos.containing(footPlot.x, footPlot.y + 0.5, footPlot.z);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag js = new ListTag();
        for (int i = 0; i < joints.size(); i++) {
            Joint j = joints.get(i);
            CompoundTag t = new CompoundTag();
            t.putUUID("parent", j.parent);
            t.putUUID("child", j.child);
            LegRuntime.putVec(t, "p", j.parentPlot);
            LegRuntime.putVec(t, "c", j.childPlot);
            LegRuntime.putVec(t, "a", j.axis);
            t.putBoolean("swivel", j.swivel);
            putArray(t, "r", restPivots[i]);
            putArray(t, "q", restAxes[i]);
            t.putDouble("rest", restOffsets[i]);
            // The pose is kept too, so a reloaded leg does not snap back to its built shape.
            t.putDouble("angle", angles[i]);
            js.add(t);
        }
        tag.put("joints", js);
        ListTag segs = new ListTag();
        for (int k = 0; k < segments.size(); k++) {
            CompoundTag t = new CompoundTag();
            t.putUUID("id", segments.get(k));
            // Guarded because segmentOffsets is public and reassignable. A shorter array saves
            // zero offsets for the segments it lacks.
            LegRuntime.putVec(t, "o", k < segmentOffsets.length ? segmentOffsets[k] : Vec3.ZERO);
            segs.add(t);
        }
        tag.put("segments", segs);
        putArray(tag, "foot", restFoot);
        tag.putBoolean("hasSwivel", hasSwivel);
        LegRuntime.putVec(tag, "footPlot", footPlot);
        // An unknown kind is not written, so the next load reads it off the foot block again.
        if (footKindKnown) tag.putString("footKind", footKind.name());
        return tag;
    }

    public static BuiltLeg load(CompoundTag tag) {
        List<Joint> joints = new ArrayList<>();
        ListTag js = tag.getList("joints", Tag.TAG_COMPOUND);
        double[][] pivots = new double[js.size()][];
        double[][] axes = new double[js.size()][];
        double[] offsets = new double[js.size()];
        double[] angles = new double[js.size()];
        for (int i = 0; i < js.size(); i++) {
            CompoundTag t = js.getCompound(i);
            joints.add(new Joint(t.getUUID("parent"), t.getUUID("child"), LegRuntime.getVec(t, "p"), LegRuntime.getVec(t, "c"),
                    LegRuntime.getVec(t, "a"), t.getBoolean("swivel")));
            pivots[i] = getArray(t, "r");
            axes[i] = getArray(t, "q");
            offsets[i] = t.getDouble("rest");
            angles[i] = t.getDouble("angle");
        }
        List<UUID> ids = new ArrayList<>();
        List<Vec3> offs = new ArrayList<>();
        for (Tag e : tag.getList("segments", Tag.TAG_COMPOUND)) {
            CompoundTag t = (CompoundTag) e;
            ids.add(t.getUUID("id"));
            offs.add(LegRuntime.getVec(t, "o"));
        }
        // The saved rest offsets go in, so standFoot is recomputed the same way as when the leg
        // was built.
        BuiltLeg leg = new BuiltLeg(joints, ids, pivots, axes, getArray(tag, "foot"), tag.getBoolean("hasSwivel"),
                Vec3.ZERO, offsets);
        // Replaces the zero-filled array the constructor made. A save with fewer segment tags
        // leaves this shorter than segments.
        leg.segmentOffsets = offs.toArray(new Vec3[0]);
        leg.footPlot = LegRuntime.getVec(tag, "footPlot");
        leg.footKindKnown = tag.contains("footKind");
        // A name that matches no Kind constant makes valueOf throw, which fails the whole load.
        if (leg.footKindKnown) leg.footKind = LegFootBlock.Kind.valueOf(tag.getString("footKind"));
        // Non-finite saved angles fall back to 0, the built pose for that joint.
        for (int i = 0; i < angles.length; i++) leg.angles[i] = Double.isFinite(angles[i]) ? angles[i] : 0;
        return leg;
    }

    private static void putArray(CompoundTag tag, String key, double[] v) {
        LegRuntime.putVec(tag, key, new Vec3(v[0], v[1], v[2]));
    }

    private static double[] getArray(CompoundTag tag, String key) {
        // Reads the key with x, y and z appended, the names putArray's putVec call must write.
        return new double[] {tag.getDouble(key + "x"), tag.getDouble(key + "y"), tag.getDouble(key + "z")};
    }
}
