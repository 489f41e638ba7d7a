package dev.torbevia.walker;

import dev.torbevia.TorbeVia;
import dev.torbevia.content.AllayVesselBlockEntity;
import dev.torbevia.content.ClawFootBlock;
import dev.torbevia.content.ConnectorBlockEntity;
import dev.torbevia.content.CordLinks;
import dev.torbevia.content.JointMode;
import dev.torbevia.content.LegFootBlock;
import dev.torbevia.content.LegJointBlock;
import dev.torbevia.content.LegJointBlockEntity;
import dev.torbevia.content.LimbMode;
import dev.torbevia.content.SimpleFacingBlock;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Turns a built structure of hull, joints and feet into a walker made of Sable sub-levels, and
 * re-derives that walker when its blocks change.
 *
 * <p>The hull is the body flooded from the core. Every joint on it whose facing side leads out of
 * the hull starts a leg; each joint down a leg carries one segment, a rigid body of its own, and
 * the last segment's feet (or lowest blocks) are where the leg stands.
 */
public final class BuiltLegAssembler {
    private BuiltLegAssembler() {}

    /** Largest hull the assembler will lift. */
    private static final int MAX_BODY = 4096;

    /**
     * Largest body one joint may carry, and the cap of gatherAll.
     */
    private static final int MAX_SEGMENT = 512;

    // most joints followed down a single leg

    private static final int MAX_JOINTS_PER_LEG = 32;

    // counts structure edits

    private static final AtomicInteger EDITS
            = new AtomicInteger();

    /** Records that the structure was edited. */
    public static void markEdited() { EDITS.incrementAndGet(); }

    public static int edits() { return EDITS.get(); }

    /**
     * Lets the same planning run over the live world and over the snapshot rescan reads.
     */
    private interface View {
        BlockState state(BlockPos pos);
        /**
         * Swivel or hinge: a modal joint reads its current mode, any other joint its block type.
         */
        default boolean swivel(BlockPos pos, LegJointBlock block) {
            return block.isModal()
                    ? jointMode(pos) == JointMode.SWIVEL
                    : block.isSwivel();
        }
        default JointMode jointMode(BlockPos pos) {
            return JointMode.HINGE;
        }
        default boolean assemblable(BlockState state) { return WalkerAssembler.canAssembleState(state); }
        /** A saved rest angle, degrees. */
        default int offset(BlockPos pos) { return 0; }
        /** The second axis's saved rest angle, degrees. */
        default int offset2(BlockPos pos) { return 0; }
        /** Held rigid to its body: a plain block rather than a joint. */
        default boolean rigid(BlockPos pos) { return false; }
        /**
         * Leg or arm; LEG when nothing says otherwise.
         */
        default LimbMode mode(BlockPos pos) { return LimbMode.LEG; }
        /**
         * The face a joint is locked to, if any.
         */
        @Nullable
        default Direction lock(BlockPos pos) { return null; }
        /**
         * Whether two touching blocks belong to one body.
         */
        default boolean joins(BlockPos from, Direction d, BlockPos to) { return true; }
    }

    /**
     * A joint made rigid is handled as a plain block.
     */
    private static boolean isJoint(View view, BlockPos pos, BlockState state) {
        return state.getBlock() instanceof LegJointBlock && !view.rigid(pos);
    }

    /**
     * Whether a step of the flood is blocked by a locked joint: a locked joint connects only
     * through its locked face and its facing side.
     */
    private static boolean lockedOut(View view, BlockPos from, BlockState fs, Direction d,
                                     BlockPos to, BlockState ts) {
        // Tested from both ends of the step: the locked joint may be either side.
        if (isJoint(view, from, fs)) {
            Direction lock = view.lock(from);
            if (lock != null && d != lock && d != fs.getValue(LegJointBlock.FACING)) return true;
        }
        if (isJoint(view, to, ts)) {
            Direction lock = view.lock(to);
            return lock != null && d.getOpposite() != lock
                    && d.getOpposite() != ts.getValue(LegJointBlock.FACING);
        }
        return false;
    }

    /**
     * parentSet -1 means the hull. offset is in radians.
     */
    private record JointInfo(BlockPos pos, Direction facing, boolean swivel, double offset,
                             int parentSet, int childSet,
                             /** The face the joint is locked to, if any. */
                             @Nullable Direction locked) {}

    /** One leg: its joints from the hull down, and the body each joint carries below it. */
    private record ChainInfo(List<JointInfo> joints, List<Set<BlockPos>> segments, Vec3 foot,
                             boolean footed, boolean armed,
                             LegFootBlock.Kind footKind) {}

    private record Planned(ChainInfo chain, Vec3 hingeAxis, double baseYaw,
                           /** Measured over the hull: front/back and left/right, before rotation. */
                           double along, double across, boolean swivel) {
        BlockPos root() { return chain.joints.get(0).pos; }
    }

    /**
     * legs are sorted front first.
     */
    private record Plan(Set<BlockPos> hull, List<Planned> legs) {
        boolean isArm(Planned p) {
            // a footless chain is an arm only when some chain has a foot
            return p.chain.armed || (!p.chain.footed && legs.stream().anyMatch(q -> q.chain.footed));
        }

        long walkingLegs() { return legs.stream().filter(p -> !isArm(p)).count(); }
    }

    @Nullable
    private static Plan analyse(View view, BlockPos corePos, Direction facing) {
        // null means too many blocks, an empty set a core that cannot start a body.
        Set<BlockPos> hull = gather(view, corePos, Set.of(), MAX_BODY);
        if (hull == null) return null;
        // used is shared by every chain, so a leg found earlier claims contested blocks first and
        // no chain floods back into the hull.
        Set<BlockPos> used = new HashSet<>(hull);

        List<ChainInfo> chains = new ArrayList<>();
        for (BlockPos root : roots(view, hull)) {
            ChainInfo chain = walkChain(view, root, used);
            if (chain != null) chains.add(chain);
        }

        // centre of the leg roots, for measuring where each leg stands on the hull
        Vec3 fwd = Vec3.atLowerCornerOf(facing.getNormal());
        Vec3 right = Vec3.atLowerCornerOf(facing.getClockWise().getNormal());
        double cx = 0;
        double cz = 0;
        for (ChainInfo c : chains) {
            cx += c.joints.get(0).pos.getX() + 0.5;
            cz += c.joints.get(0).pos.getZ() + 0.5;
        }
        // With no chains the sums stay zero and the loop below never runs; the max only guards the
        // division.
        cx /= Math.max(1, chains.size());
        cz /= Math.max(1, chains.size());

        // A footless chain is an arm only when another chain has a foot; a chain marked as an arm
        // always is one.
        boolean anyFooted = chains.stream().anyMatch(ChainInfo::footed);
        List<Planned> planned = new ArrayList<>();
        for (ChainInfo c : chains) {
            // Same rule as Plan.isArm; the two must agree, or plane choice and arm handling
            // diverge.
            boolean arm = c.armed || (!c.footed && anyFooted);
            JointInfo root = c.joints.get(0);
            boolean swivel = c.joints.stream().anyMatch(JointInfo::swivel);
            // Outward direction: straight ahead for a swivelling leg hanging straight down, else the
            // horizontal reach from the root to the foot, else a horizontal root facing, else away
            // from the centre of the roots.
            Vec3 builtReach = new Vec3(c.foot.x - (root.pos.getX() + 0.5), 0,
                    c.foot.z - (root.pos.getZ() + 0.5));
            // 0.25 is half a block squared: a reach within half a block counts as straight down.
            boolean hanging = builtReach.lengthSqr() <= 0.25 && root.facing == Direction.DOWN;
            Vec3 out;
            if (swivel && hanging) out = fwd;
            else if (builtReach.lengthSqr() > 0.25) out = builtReach.normalize();
            else if (root.facing.getAxis().isHorizontal()) {
                out = Vec3.atLowerCornerOf(root.facing.getNormal());
            } else {
                out = new Vec3(root.pos.getX() + 0.5 - cx, 0, root.pos.getZ() + 0.5 - cz);
                // 0.09 is 0.3 squared: a root within 0.3 of the centre of the roots falls back to
                // the right direction.
                out = out.lengthSqr() < 0.09 ? right : out.normalize();
            }
            // the first vertical swivel's saved rest angle turns that direction
            for (JointInfo j : c.joints) {
                if (j.swivel && j.facing.getAxis() == Direction.Axis.Y) {
                    // A joint facing down turns the other way to one facing up.
                    double turn = j.offset * j.facing.getStepY();
                    // Rotation about the vertical axis. Example: out (1,0,0) turned by 90° gives
                    // (0,0,-1).
                    out = new Vec3(out.x * Math.cos(turn) + out.z * Math.sin(turn), 0,
                            -out.x * Math.sin(turn) + out.z * Math.cos(turn));
                    break;
                }
            }
            // Arms, and non-swivelling legs hanging straight down, hinge in the forward plane;
            // every other leg in its outward plane.
            Vec3 plane = (arm || (!swivel && root.facing == Direction.DOWN)) ? fwd : out;
            // Horizontal and perpendicular to the plane. Example: plane (1,0,0) gives axis
            // (0,0,-1).
            Vec3 axis = new Vec3(0, 1, 0).cross(plane).normalize();
            // root position relative to the centre, along and across the walking direction
            double dx = root.pos.getX() + 0.5 - cx;
            double dz = root.pos.getZ() + 0.5 - cz;
            // baseYaw is the plane's heading: plane (1,0,0) gives 0, plane (0,0,-1) gives 90°.
            planned.add(new Planned(c, axis, Math.atan2(-plane.z, plane.x),
                    dx * fwd.x + dz * fwd.z, dx * right.x + dz * right.z, swivel));
        }

        // front legs first
        planned.sort(Comparator.comparingDouble(p -> -p.along));
        return new Plan(hull, planned);
    }

    /** A joint in the body whose facing side leads to a block outside it: a leg's start. */
    private static List<BlockPos> roots(View view, Set<BlockPos> body) {
        List<BlockPos> out = new ArrayList<>();
        for (BlockPos p : body) {
            BlockState s = view.state(p);
            if (!isJoint(view, p, s)) continue;
            BlockPos child = p.relative(s.getValue(LegJointBlock.FACING));
            // The child must be outside the body and assemblable.
            if (!body.contains(child) && view.assemblable(view.state(child))) out.add(p);
        }
        // sorted, so the leg order does not depend on HashSet iteration
        out.sort(Comparator.comparingLong(BlockPos::asLong));
        return out;
    }

    /**
     * Follow one leg from its root joint down, one segment per joint.
     *
     * <p>Where a segment has several outgoing joints, the chain continues through the one whose
     * blocks reach a foot (or else reach lowest); the other branches are merged into the segment.
     */
    @Nullable
    private static ChainInfo walkChain(View view, BlockPos rootJoint, Set<BlockPos> used) {
        List<JointInfo> joints = new ArrayList<>();
        List<Set<BlockPos>> segments = new ArrayList<>();
        int parentSet = -1;
        // The cap is checked before each block, and a BOTH joint then adds two entries.
        for (BlockPos joint = rootJoint; joint != null && joints.size() < MAX_JOINTS_PER_LEG;) {
            BlockState js = view.state(joint);
            Direction facing = js.getValue(LegJointBlock.FACING);
            Set<BlockPos> seg = gather(view, joint.relative(facing), used, MAX_SEGMENT);
            if (seg == null || seg.isEmpty()) break;
            used.addAll(seg);
            segments.add(seg);

            // Both the root and every chosen exit passed isJoint, so the cast holds.
            boolean swivel = view.swivel(joint, (LegJointBlock) js.getBlock());
            joints.add(new JointInfo(joint, facing, swivel,
                    Math.toRadians(view.offset(joint)), parentSet, segments.size() - 1,
                    view.lock(joint)));
            // a modal joint in BOTH mode also swivels: a second joint on the same block
            if (((LegJointBlock) js.getBlock()).isModal()
                    && view.jointMode(joint) == JointMode.BOTH) {
                joints.add(new JointInfo(joint, facing, true,
                        Math.toRadians(view.offset2(joint)), parentSet,
                        segments.size() - 1, view.lock(joint)));
            }
            // Segments are indexed in chain order, and the next joint hangs from the segment just
            // added.
            parentSet = segments.size() - 1;

            // joints in this segment that lead on to blocks not yet used
            List<BlockPos> exits = new ArrayList<>();
            for (BlockPos p : seg) {
                BlockState s = view.state(p);
                if (!isJoint(view, p, s)) continue;
                BlockPos child = p.relative(s.getValue(LegJointBlock.FACING));
                if (!seg.contains(child) && !used.contains(child) && view.assemblable(view.state(child)))
                    exits.add(p);
            }
            exits.sort(Comparator.comparingLong(BlockPos::asLong));
            BlockPos next = null;
            Set<BlockPos> nextTree = Set.of();
            double bestScore = Double.NEGATIVE_INFINITY;
            for (BlockPos p : exits) {
                Set<BlockPos> tree = gatherAll(view,
                        p.relative(view.state(p).getValue(LegJointBlock.FACING)), used);
                boolean foot = false;
                int minY = Integer.MAX_VALUE;
                for (BlockPos t : tree) {
                    foot |= view.state(t).getBlock() instanceof LegFootBlock;
                    minY = Math.min(minY, t.getY());
                }
                // A foot outweighs any height, and among equals the lower tree wins. Example: a
                // foot tree with minY 70 scores 999930, a footless tree with minY 10 scores -10.
                // The strict > keeps the earliest exit in asLong order on a tie.
                double score = (foot ? 1_000_000 : 0) - minY;
                if (score > bestScore) {
                    bestScore = score;
                    next = p;
                    nextTree = tree;
                }
            }
            // every other exit's blocks are folded into this segment
            for (BlockPos p : exits) {
                if (p.equals(next)) continue;
                // The chosen continuation's blocks are excluded too, so a side branch never
                // swallows the blocks of the leg that goes on.
                Set<BlockPos> exclude = new HashSet<>(used);
                exclude.addAll(nextTree);
                Set<BlockPos> branch =
                        gatherAll(view, p.relative(view.state(p).getValue(LegJointBlock.FACING)), exclude);
                seg.addAll(branch);
                used.addAll(branch);
            }
            joint = next;
        }

        if (segments.isEmpty()) return null;
        Set<BlockPos> last = segments.get(segments.size() - 1);
        LegFootBlock.Kind kind = null;
        for (BlockPos p : last) {
            if (view.state(p).getBlock() instanceof LegFootBlock f) kind = f.kind;
        }
        return new ChainInfo(joints, segments, footContact(view, last), kind != null,
                joints.stream().anyMatch(j -> view.mode(j.pos) == LimbMode.ARM),
                kind != null ? kind : LegFootBlock.Kind.NORMAL);
    }

    /** The ground contact: the foot if there is one, else the lowest blocks of the last segment. */
    private static Vec3 footContact(View view, Set<BlockPos> seg) {
        double fx = 0;
        double fz = 0;
        int feet = 0;
        int fy = Integer.MAX_VALUE;
        for (BlockPos p : seg) {
            if (!(view.state(p).getBlock() instanceof LegFootBlock)) continue;
            // a normal foot is taken alone; the blocks of a big foot are averaged together
            if (feet != 0 && !ClawFootBlock.big(view.state(p))) continue;
            fx += p.getX() + 0.5;
            fz += p.getZ() + 0.5;
            fy = Math.min(fy, p.getY());
            feet++;
            if (!ClawFootBlock.big(view.state(p))) break;
        }
        // x and z are block centres, y is the lowest foot block's bottom. Example: big foot blocks
        // at x 3 and 4, z 7 give (4.0, y, 7.5).
        if (feet > 0) return new Vec3(fx / feet, fy, fz / feet);
        int minY = Integer.MAX_VALUE;
        for (BlockPos p : seg) minY = Math.min(minY, p.getY());
        double x = 0;
        double z = 0;
        int n = 0;
        for (BlockPos p : seg) {
            if (p.getY() != minY) continue;
            x += p.getX() + 0.5;
            z += p.getZ() + 0.5;
            n++;
        }
        // n is at least 1: walkChain only passes segments it has already found non-empty.
        return new Vec3(x / n, minY, z / n);
    }

    /**
     * Flood the rigid body at {@code origin}: never through a joint's facing side, never into
     * {@code exclude}, never beyond {@code max} (then {@code null}: it is too big to lift). An
     * empty set when {@code origin} cannot start a body.
     */
    @Nullable
    private static Set<BlockPos> gather(View view, BlockPos origin, Set<BlockPos> exclude, int max) {
        if (exclude.contains(origin) || !view.assemblable(view.state(origin))) return Set.of();
        Set<BlockPos> out = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        out.add(origin);
        queue.add(origin);
        while (!queue.isEmpty()) {
            BlockPos from = queue.poll();
            BlockState fromState = view.state(from);
            for (Direction d : Direction.values()) {
                BlockPos to = from.relative(d);
                if (out.contains(to) || exclude.contains(to)) continue;
                BlockState toState = view.state(to);
                if (!view.assemblable(toState)) continue;
                // a joint's facing side belongs to the limb it carries
                if (isJoint(view, from, fromState) && fromState.getValue(LegJointBlock.FACING) == d) continue;
                if (isJoint(view, to, toState) && toState.getValue(LegJointBlock.FACING) == d.getOpposite()) continue;
                if (lockedOut(view, from, fromState, d, to, toState)) continue;
                if (!view.joins(from, d, to)) continue;
                // Checked before adding, so a body of exactly max blocks is accepted and the next
                // one fails. Example with max 512: 512 blocks pass, 513 give null.
                if (out.size() >= max) return null;
                out.add(to);
                queue.add(to);
            }
        }
        return out;
    }

    /**
     * {@link #gather} without stopping at joints' facing sides, and capped at {@code MAX_SEGMENT}
     * blocks instead of failing.
     */
    private static Set<BlockPos> gatherAll(View view, BlockPos origin, Set<BlockPos> exclude) {
        Set<BlockPos> out = new HashSet<>();
        if (exclude.contains(origin) || !view.assemblable(view.state(origin))) return out;
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        out.add(origin);
        queue.add(origin);
        // The cap is checked per polled block, so the result can end up to six blocks past
        // MAX_SEGMENT.
        while (!queue.isEmpty() && out.size() < MAX_SEGMENT) {
            BlockPos from = queue.poll();
            for (Direction d : Direction.values()) {
                BlockPos to = from.relative(d);
                if (out.contains(to) || exclude.contains(to)) continue;
                if (!view.assemblable(view.state(to))) continue;
                if (lockedOut(view, from, view.state(from), d, to, view.state(to))) continue;
                if (!view.joins(from, d, to)) continue;
                out.add(to);
                queue.add(to);
            }
        }
        return out;
    }

    /**
     * Without a hub, wired is null and no joint is rigid.
     */
    private static View worldView(ServerLevel level, BlockPos corePos) {
        // A cord hub (other than an allay vessel) names the wired joints; every other joint is
        // then rigid.
        Set<BlockPos> wired = level.getBlockEntity(corePos) instanceof ConnectorBlockEntity hub
                && !(hub instanceof AllayVesselBlockEntity)
                ? CordLinks.wired(hub) : null;
        return new View() {
            @Override public boolean rigid(BlockPos pos) { return wired != null && !wired.contains(pos); }
            @Override public BlockState state(BlockPos pos) { return level.getBlockState(pos); }
            @Override public int offset(BlockPos pos) {
                return level.getBlockEntity(pos) instanceof LegJointBlockEntity j
                        ? j.restOffset() : 0;
            }
            @Override public int offset2(BlockPos pos) {
                return level.getBlockEntity(pos) instanceof LegJointBlockEntity j
                        ? j.restOffset2() : 0;
            }
            @Override public LimbMode mode(BlockPos pos) {
                return level.getBlockEntity(pos) instanceof LegJointBlockEntity j
                        ? j.limbMode() : LimbMode.LEG;
            }
            @Override public JointMode jointMode(BlockPos pos) {
                return level.getBlockEntity(pos) instanceof LegJointBlockEntity j
                        ? j.jointMode() : JointMode.HINGE;
            }
            @Override @Nullable public Direction lock(BlockPos pos) {
                return level.getBlockEntity(pos) instanceof LegJointBlockEntity j
                        ? j.locked() : null;
            }
        };
    }

    /**
     * null plan means a body went over its block cap.
     */
    @Nullable
    private static Component problem(@Nullable Plan plan) {
        if (plan == null) {
            return Component.translatable("let_it_walk.assembly.failed",
                    Component.literal("too many blocks"));
        }
        if (plan.walkingLegs() == 0) {
            return Component.translatable("let_it_walk.assembly.too_few_legs", 0);
        }
        return null;
    }

    /** What would assemble right now, or why it cannot. */
    public record Preview(@Nullable Component problem,
                          /** hull first, then one entry per leg/arm. Empty when there is a problem. */
                          List<Set<BlockPos>> parts) {}

    /** The same bodies the assembler would build, without building them. */
    public static Preview preview(ServerLevel level, BlockPos corePos) {
        BlockState coreState = level.getBlockState(corePos);
        if (!coreState.hasProperty(SimpleFacingBlock.FACING)) {
            return new Preview(Component.translatable("let_it_walk.assembly.failed",
                    Component.literal("no Walker Core at " + corePos.toShortString())), List.of());
        }
        Plan plan = analyse(worldView(level, corePos), corePos, walkFacing(level, corePos, coreState));
        Component problem = problem(plan);
        if (problem != null || plan == null) return new Preview(problem, List.of());
        List<Set<BlockPos>> parts = new ArrayList<>();
        parts.add(plan.hull);
        for (Planned p : plan.legs) {
            Set<BlockPos> limb = new HashSet<>();
            for (Set<BlockPos> seg : p.chain.segments) limb.addAll(seg);
            parts.add(limb);
        }
        return new Preview(null, parts);
    }

    /**
     * Every joint the assembly would drive, in leg order.
     */
    public static List<BlockPos> joints(ServerLevel level, BlockPos corePos) {
        BlockState coreState = level.getBlockState(corePos);
        if (!coreState.hasProperty(SimpleFacingBlock.FACING)) return List.of();
        Plan plan = analyse(worldView(level, corePos), corePos, walkFacing(level, corePos, coreState));
        if (plan == null) return List.of();
        // A BOTH joint appears twice in a chain; the set keeps it once, in order.
        LinkedHashSet<BlockPos> out = new LinkedHashSet<>();
        for (Planned p : plan.legs) {
            for (JointInfo j : p.chain.joints) out.add(j.pos);
        }
        return List.copyOf(out);
    }

    /** The walking direction: the vessel's big cord hub's, else the core's, else the block's facing. */
    private static Direction walkFacing(ServerLevel level, BlockPos corePos, BlockState coreState) {
        if (level.getBlockEntity(corePos) instanceof AllayVesselBlockEntity vessel
                && vessel.bigCordHub() != null) {
            return vessel.bigCordHub().facing();
        }
        if (level.getBlockEntity(corePos) instanceof WalkerCoreBlockEntity core) {
            return core.facing();
        }
        return coreState.getValue(SimpleFacingBlock.FACING);
    }

    /**
     * Turn the structure behind {@code corePos} into a walker.
     *
     * @return the success or failure message for the player
     */
    public static Component assemble(ServerLevel level, BlockPos corePos) {
        BlockState coreState = level.getBlockState(corePos);
        if (!coreState.hasProperty(SimpleFacingBlock.FACING)) {
            return Component.translatable("let_it_walk.assembly.failed",
                    Component.literal("no Walker Core at " + corePos.toShortString()));
        }
        // the heading is stored on the vessel before planning
        Direction walkFacing = walkFacing(level, corePos, coreState);
        if (level.getBlockEntity(corePos) instanceof AllayVesselBlockEntity vessel) {
            vessel.setWalkFacing(walkFacing);
        }
        Plan plan = analyse(worldView(level, corePos), corePos, walkFacing);
        Component problem = problem(plan);
        if (problem != null) return problem;

        // Ground under every foot, measured while the structure still stands where it was built.
        List<TerrainProbe.Ground> grounds = new ArrayList<>();
        for (Planned p : plan.legs) {
            // Starts just under the foot's bottom face, since foot.y is a block's lower edge.
            TerrainProbe.Ground g = TerrainProbe.down(level, p.chain.foot.add(0, -0.01, 0), 4.0, null);
            // an arm is never anchored to the ground
            grounds.add(g != null && TerrainProbe.standable(g) && !plan.isArm(p) ? g : null);
        }

        ServerSubLevel hull = SubLevelAssemblyHelper.assembleBlocks(level, corePos, plan.hull,
                bounds(plan.hull));
        Vec3 hullOff = offsetOf(hull, Vec3.atCenterOf(corePos), null, Vec3.ZERO);

        List<List<ServerSubLevel>> segs = new ArrayList<>();
        List<List<Vec3>> offs = new ArrayList<>();
        for (Planned p : plan.legs) {
            List<ServerSubLevel> s = new ArrayList<>();
            List<Vec3> o = new ArrayList<>();
            for (Set<BlockPos> seg : p.chain.segments) {
                // Any block of the segment will do as anchor; segments are never empty.
                BlockPos anchor = seg.iterator().next();
                ServerSubLevel sub = SubLevelAssemblyHelper.assembleBlocks(level, anchor, seg,
                        bounds(seg));
                s.add(sub);
                o.add(offsetOf(sub, Vec3.atCenterOf(anchor), null, Vec3.ZERO));
            }
            segs.add(s);
            offs.add(o);
        }

        List<LegRuntime> legs = buildLegs(level, plan, hull, hullOff, segs, offs,
                Vec3.atLowerCornerOf(corePos));
        for (int i = 0; i < legs.size(); i++) {
            LegRuntime leg = legs.get(i);
            TerrainProbe.Ground g = grounds.get(i);
            // An ungrounded leg is anchored where its foot was built.
            leg.anchor = g != null ? g.point() : plan.legs.get(i).chain.foot;
            leg.grounded = g != null;
            if (g != null) leg.friction = g.friction();
        }

        // plot position of the core block inside the hull
        BlockPos corePlot = BlockPos.containing(Vec3.atCenterOf(corePos).subtract(hullOff));
        var core = WalkerCoreBlockEntity.at(level, corePlot);
        if (core != null) {
            core.setLegs(legs);
            BuiltLegDriver.ensureContactFilters(core, level);
            core.structureSignature = BuiltLegDriver.signature(core, level, hull);
        }

        int total = plan.hull.size();
        // Counts every block lifted: hull and all segments.
        for (Planned p : plan.legs) for (Set<BlockPos> s : p.chain.segments) total += s.size();
        return Component.translatable("let_it_walk.assembly.success",
                legs.stream().filter(l -> !l.arm).count(), total);
    }

    /**
     * Undo the rest rotation of every swivel joint above {@code upTo}, so the axis is given in the
     * frame those joints have at 0°.
     */
    private static Vec3 unturned(Vec3 axis, List<JointInfo> joints, int upTo) {
        // Walks from the joint nearest above upTo toward the root, undoing the closest swivel's
        // turn first.
        for (int i = upTo - 1; i >= 0; i--) {
            JointInfo s = joints.get(i);
            if (!s.swivel || s.offset == 0) continue;
            // Rodrigues rotation by -offset about k. Example: k=(0,1,0), offset 90°, axis (1,0,0)
            // gives (0,0,1).
            Vec3 k = Vec3.atLowerCornerOf(s.facing.getNormal()); // unit: one axis only
            double c = Math.cos(-s.offset);
            double sn = Math.sin(-s.offset);
            axis = axis.scale(c).add(k.cross(axis).scale(sn)).add(k.scale(k.dot(axis) * (1 - c)));
        }
        return axis.normalize();
    }

    /** Turn every planned leg into its runtime state. */
    private static List<LegRuntime> buildLegs(ServerLevel level, Plan plan, ServerSubLevel hull,
                                              Vec3 hullOff, List<List<ServerSubLevel>> segs,
                                              List<List<Vec3>> offs, Vec3 coreCorner) {
        List<LegRuntime> legs = new ArrayList<>();
        // walking legs are indexed within each side, front leg first
        List<Double> leftAlong = new ArrayList<>();
        List<Double> rightAlong = new ArrayList<>();
        for (Planned p : plan.legs) if (!plan.isArm(p)) (p.across < 0 ? leftAlong : rightAlong).add(p.along);

        for (int li = 0; li < plan.legs.size(); li++) {
            Planned p = plan.legs.get(li);
            List<ServerSubLevel> s = segs.get(li);
            List<Vec3> o = offs.get(li);

            List<BuiltLeg.Joint> joints = new ArrayList<>();
            double[][] pivots = new double[p.chain.joints.size()][];
            double[][] axes = new double[p.chain.joints.size()][];
            double[] offsets = new double[p.chain.joints.size()];
            for (int ji = 0; ji < p.chain.joints.size(); ji++) {
                JointInfo j = p.chain.joints.get(ji);
                Vec3 centre = Vec3.atCenterOf(j.pos);
                // a swivel turns about its facing; a hinge about the leg's hinge axis, with the
                // rest turns of the swivels above it undone
                Vec3 axis = j.swivel ? Vec3.atLowerCornerOf(j.facing.getNormal())
                        : unturned(p.hingeAxis, p.chain.joints, ji);

                // hull's local frame IS the plot frame (minus the assembly re-centering)
                ServerSubLevel parent = j.parentSet < 0 ? hull : s.get(j.parentSet);
                Vec3 parentOff = j.parentSet < 0 ? hullOff : o.get(j.parentSet);

                ServerSubLevel child = s.get(j.childSet);
                Vec3 parentPlot = centre.subtract(parentOff);
                joints.add(new BuiltLeg.Joint(parent.getUniqueId(), child.getUniqueId(),
                        parentPlot, centre.subtract(o.get(j.childSet)), axis, j.swivel));

                // Give the joint block its child and mount. A joint in BOTH mode appears twice in
                // the chain: only its first entry sets them.
                boolean secondHalf = ji > 0 && p.chain.joints.get(ji - 1).pos.equals(j.pos);
                // The joint block lives in its parent body's plot, so its block entity is found at
                // the parent-plot position.
                if (!secondHalf && level.getBlockEntity(BlockPos.containing(parentPlot))
                        instanceof LegJointBlockEntity jbe) {
                    jbe.setChild(child.getUniqueId(), axis, mountOf(plan, p, ji, jbe.mount()));
                    jbe.setInArm(plan.isArm(p));
                }
                offsets[ji] = j.offset;
                Vec3 rel = centre.subtract(coreCorner);
                pivots[ji] = new double[]{rel.x, rel.y, rel.z};
                axes[ji] = new double[]{axis.x, axis.y, axis.z};
            }

            Vec3 footRel = p.chain.foot.subtract(coreCorner);
            // across exactly 0 counts as the right side.
            int side = p.across < 0 ? -1 : 1;
            boolean arm = plan.isArm(p);

            List<UUID> ids = new ArrayList<>();
            List<Vec3> jointOffs = new ArrayList<>();
            for (JointInfo j : p.chain.joints) {
                ids.add(s.get(j.childSet).getUniqueId());
                jointOffs.add(o.get(j.childSet));
            }

            BuiltLeg built = new BuiltLeg(joints, ids, pivots, axes,
                    new double[]{footRel.x, footRel.y, footRel.z}, p.swivel, p.hingeAxis, offsets);
            // the foot in the last segment's plot frame, and every segment's offset relative to
            // the core corner
            built.footPlot = p.chain.foot.subtract(o.get(o.size() - 1));
            built.footKind = p.chain.footKind;
            built.segmentOffsets = new Vec3[ids.size()];
            for (int si = 0; si < ids.size(); si++) {
                built.segmentOffsets[si] = jointOffs.get(si).subtract(coreCorner);
            }
            // an arm starts at its rest angles
            if (arm) System.arraycopy(built.restOffsets, 0, built.angles, 0, built.angles.length);
            // Arms get index -1. Each side's list was filled front first, so 0 is its front leg.
            legs.add(new LegRuntime(built, p.baseYaw, (arm ? -1 : (side < 0 ? leftAlong : rightAlong).indexOf(p.along)), side, arm));
        }
        return legs;
    }

    /**
     * Which face of the joint block is its mount: the locked face, else the previous mount while it
     * still touches the parent body or the previous joint, else the face toward the previous joint,
     * else the back face or any face touching the parent body.
     */
    private static Direction mountOf(Plan plan, Planned p, int ji, @Nullable Direction previous) {
        JointInfo j = p.chain.joints.get(ji);
        Set<BlockPos> parent = j.parentSet < 0 ? plan.hull : p.chain.segments.get(j.parentSet);
        BlockPos prev = ji > 0 ? p.chain.joints.get(ji - 1).pos : null;
        // Order: locked face, previous mount, face toward the previous joint, back face, any face
        // touching the parent.
        if (j.locked != null) return j.locked;
        if (previous != null && previous != j.facing
                && (parent.contains(j.pos.relative(previous)) || j.pos.relative(previous).equals(prev)))
            return previous;
        if (prev != null) for (Direction d : Direction.values()) {
            if (d != j.facing && j.pos.relative(d).equals(prev)) return d;
        }
        Direction back = j.facing.getOpposite();
        if (parent.contains(j.pos.relative(back))) return back;
        for (Direction d : Direction.values()) {
            if (d != j.facing && parent.contains(j.pos.relative(d))) return d;
        }
        return back; // nothing touches the joint: the back face
    }

    /**
     * The offset between {@code ref} and the same point in {@code body}'s plot frame, rounded to
     * whole blocks. When {@code from} is given, {@code ref} is first taken through its pose, with
     * {@code fromOff} as that body's offset.
     */
    private static Vec3 offsetOf(SubLevel body, Vec3 ref, @Nullable SubLevel from, Vec3 fromOff) {
        Vec3 world = from == null ? ref
                : from.logicalPose().transformPosition(ref.subtract(fromOff));
        Vec3 off = ref.subtract(body.logicalPose().transformPositionInverse(world));
        // Rounded to whole blocks so the offsets can be kept as BlockPos and added to plot
        // positions.
        return new Vec3(Math.round(off.x), Math.round(off.y), Math.round(off.z));
    }

    /** Where a live block came from, for carrying it to the body it belongs to. */
    private record Source(int body, BlockPos plot, BlockState state) {}

    /**
     * Re-derive the walker's bodies from the blocks they carry now. Blocks whose body changed are
     * moved between the existing sub-levels, segments with no body to keep get new ones, and every
     * leg whose root joint survives keeps its gait state.
     *
     * <p>{@code false} = the structure cannot be read (a plot not loaded, a body with no blocks);
     * nothing is changed then.
     */
    public static boolean rescan(WalkerCoreBlockEntity be,
                                 ServerLevel level, ServerSubLevel hullSub) {
        // Blocks are moved and sub-levels assembled below.
        WalkerDeferred.checkNotInActorTick("Rebuilding a walker");
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return false;
        BlockPos corePlot = be.getBlockPos();
        Vec3 coreCorner = Vec3.atLowerCornerOf(corePlot);

        // Body 0 is the hull; the legs' segment sub-levels follow.
        List<ServerSubLevel> bodies = new ArrayList<>();
        List<BlockPos> bodyOffs = new ArrayList<>();
        Map<UUID, Integer> bodyIndex = new HashMap<>();
        bodies.add(hullSub);
        bodyOffs.add(BlockPos.ZERO);
        bodyIndex.put(hullSub.getUniqueId(), 0);
        for (LegRuntime leg : be.legs) {
            for (int k = 0; k < leg.built.segments.size() && k < leg.built.segmentOffsets.length; k++) {
                UUID id = leg.built.segments.get(k);
                if (bodyIndex.containsKey(id)) continue;
                if (!(container.getSubLevel(id) instanceof ServerSubLevel sub) || sub.isRemoved()) continue;
                // segmentOffsets are stored relative to the core corner; adding it back gives the
                // offset in the hull's plot frame, which is the frame rest is keyed in.
                Vec3 off = leg.built.segmentOffsets[k].add(coreCorner);
                bodyIndex.put(id, bodies.size());
                bodies.add(sub);
                bodyOffs.add(BlockPos.containing(
                        Math.round(off.x), Math.round(off.y), Math.round(off.z)));
            }
        }

        // Every block of every body, keyed by its position in the core's frame.
        Map<BlockPos, Source> rest = new LinkedHashMap<>();
        for (int b = 0; b < bodies.size(); b++) {
            // a body whose plot is not loaded cannot be read
            BoundingBox3ic box = bodies.get(b).getPlot().getBoundingBox();
            // Two corners of the plot box and the centre of its bottom must all be loaded.
            if (!level.isLoaded(new BlockPos(box.minX(), box.minY(), box.minZ()))
                    || !level.isLoaded(new BlockPos(box.maxX(), box.maxY(), box.maxZ()))
                    || !level.isLoaded(new BlockPos((box.minX() + box.maxX()) / 2, box.minY(),
                            (box.minZ() + box.maxZ()) / 2))) {
                return false;
            }
        }
        for (int b = 0; b < bodies.size(); b++) {
            BoundingBox3ic box = bodies.get(b).getPlot().getBoundingBox();
            BlockPos off = bodyOffs.get(b);
            BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
            int read = 0;
            for (int x = box.minX(); x <= box.maxX(); x++) {
                for (int y = box.minY(); y <= box.maxY(); y++) {
                    for (int z = box.minZ(); z <= box.maxZ(); z++) {
                        BlockState state = level.getBlockState(m.set(x, y, z));
                        if (state.isAir()) continue;
                        // fluids are never structure
                        if (state.getBlock() instanceof LiquidBlock) continue;
                        BlockPos plot = m.immutable();
                        // a position found in two bodies belongs to the first
                        rest.putIfAbsent(plot.offset(off), new Source(b, plot, state));
                        read++;
                    }
                }
            }
            // a body with no blocks in it cannot be read
            if (read == 0) return false;
        }

        Direction facing = be.facing();
        Set<BlockPos> wired = be instanceof ConnectorBlockEntity hub
                && !(hub instanceof AllayVesselBlockEntity)
                ? CordLinks.wired(hub) : null;
        Plan plan = analyse(new View() {
            @Override public BlockState state(BlockPos pos) {
                Source s = rest.get(pos);
                return s != null ? s.state : Blocks.AIR.defaultBlockState();
            }
            // with a cord hub, every joint it does not wire is rigid
            @Override public boolean rigid(BlockPos pos) {
                Source s = rest.get(pos);
                // With a cord hub, a position outside rest is also rigid.
                return wired != null && (s == null || !wired.contains(s.plot));
            }
            // These blocks are already carried, so they are tested with canCarry instead of
            // canAssembleState.
            @Override public boolean assemblable(BlockState state) { return WalkerAssembler.canCarry(state); }
            @Override public int offset(BlockPos pos) {
                Source s = rest.get(pos);
                return s != null && level.getBlockEntity(s.plot)
                        instanceof LegJointBlockEntity j ? j.restOffset() : 0;
            }
            @Override public int offset2(BlockPos pos) {
                Source s = rest.get(pos);
                return s != null && level.getBlockEntity(s.plot)
                        instanceof LegJointBlockEntity j ? j.restOffset2() : 0;
            }
            @Override public LimbMode mode(BlockPos pos) {
                Source s = rest.get(pos);
                return s != null && level.getBlockEntity(s.plot)
                        instanceof LegJointBlockEntity j ? j.limbMode() : LimbMode.LEG;
            }
            @Override public JointMode jointMode(BlockPos pos) {
                Source s = rest.get(pos);
                return s != null && level.getBlockEntity(s.plot)
                        instanceof LegJointBlockEntity j
                        ? j.jointMode() : JointMode.HINGE;
            }
            @Override @Nullable public Direction lock(BlockPos pos) {
                Source s = rest.get(pos);
                return s != null && level.getBlockEntity(s.plot)
                        instanceof LegJointBlockEntity j ? j.locked() : null;
            }
            // Blocks in two different bodies join only through a joint's facing side.
            @Override public boolean joins(BlockPos from, Direction d, BlockPos to) {
                Source a = rest.get(from);
                Source b = rest.get(to);
                // Positions outside rest, and neighbours in the same body, are left to the other
                // checks.
                if (a == null || b == null || a.body == b.body) return true;
                return (a.state.getBlock() instanceof LegJointBlock
                        && a.state.getValue(LegJointBlock.FACING) == d)
                        || (b.state.getBlock() instanceof LegJointBlock
                        && b.state.getValue(LegJointBlock.FACING) == d.getOpposite());
            }
        }, corePlot, facing);
        if (plan == null) return false;

        // Each planned segment keeps the old body that holds most of its blocks; the hull and
        // bodies already kept by another segment are not eligible.
        int segCount = plan.legs.stream().mapToInt(l -> l.chain.segments.size()).sum();
        int[] chosen = new int[segCount]; // the old body each target segment keeps, -1 = none
        Set<Integer> taken = new HashSet<>();
        int g = 0;
        boolean unchanged = true;
        for (Planned p : plan.legs) {
            for (Set<BlockPos> seg : p.chain.segments) {
                Map<Integer, Integer> votes = new HashMap<>();
                for (BlockPos pos : seg) votes.merge(rest.get(pos).body, 1, Integer::sum);
                int best = -1;
                int bestVotes = 0;
                for (var e : votes.entrySet()) {
                    // Index 0 is the hull and is never given to a segment. A vote tie keeps
                    // whichever body HashMap iteration reaches first.
                    if (e.getKey() == 0 || taken.contains(e.getKey())) continue; // two segments never keep one body
                    if (e.getValue() > bestVotes) {
                        bestVotes = e.getValue();
                        best = e.getKey();
                    }
                }
                if (best >= 0) taken.add(best);
                // chosen is flat over all segments in plan.legs order. The loops that read it use
                // the same order.
                chosen[g++] = best;
                // a segment with no body to keep, or spread over several, is a change
                if (best < 0 || votes.size() > 1) unchanged = false;
            }
        }

        // The target of every planned block: -1 for the hull, else its segment index.
        Map<BlockPos, Integer> role = new HashMap<>();
        for (BlockPos p : plan.hull) {
            role.put(p, -1);
            // A hull block found in a leg body means the bodies changed.
            if (rest.get(p).body != 0) unchanged = false;
        }
        g = 0;
        for (Planned p : plan.legs) {
            for (Set<BlockPos> seg : p.chain.segments) {
                for (BlockPos pos : seg) role.put(pos, g);
                g++;
            }
        }
        // Blocks no longer part of the plan, by body.
        Map<Integer, List<BlockPos>> leftovers = new HashMap<>();
        for (var e : rest.entrySet()) {
            if (role.containsKey(e.getKey())) continue;
            leftovers.computeIfAbsent(e.getValue().body, k -> new ArrayList<>()).add(e.getValue().plot);
        }
        // leftovers in a body that is kept are a change
        Set<Integer> keptBodies = new HashSet<>(taken);
        keptBodies.add(0);
        for (int b : leftovers.keySet()) {
            if (keptBodies.contains(b)) unchanged = false;
        }

        // a different number of segment bodies than before is a change too
        Set<UUID> oldSegments = new HashSet<>();
        for (LegRuntime leg : be.legs) oldSegments.addAll(leg.built.segments);
        // Compares kept bodies against all old segment ids.
        if (taken.size() != oldSegments.size()) unchanged = false;

        if (!unchanged) {
            // Move every block whose body changed, grouped by (from, to) body pair so each pair
            // moves once.
            Map<Long, List<BlockPos>> moves = new LinkedHashMap<>();
            for (var e : role.entrySet()) {
                int r = e.getValue();
                // A segment with no kept body (-1) is not moved here; it is gathered and assembled
                // further down.
                int target = r < 0 ? 0 : chosen[r];
                Source src = rest.get(e.getKey());
                if (target >= 0 && src.body != target) {
                    // Key packs the source body in the high 32 bits and the target in the low 32.
                    // The target is never negative here, so the OR cannot spill sign bits into the
                    // high half. Example: body 2 to body 5 gives 0x0000000200000005.
                    moves.computeIfAbsent(((long) src.body << 32) | target, k -> new ArrayList<>()).add(src.plot);
                }
            }
            for (var e : moves.entrySet()) {
                int from = (int) (e.getKey() >> 32);
                // The cast through long keeps only the low 32 bits, recovering the target body
                // packed above.
                int to = (int) (long) e.getKey();
                moveBetween(level, e.getValue(), bodyOffs.get(from), bodyOffs.get(to));
            }
            // the leftovers of a kept body are assembled into sub-levels of their own
            for (var e : leftovers.entrySet()) {
                if (!keptBodies.contains(e.getKey())) continue;
                Set<BlockPos> blocks = new HashSet<>(e.getValue());
                SubLevelAssemblyHelper.assembleBlocks(level, e.getValue().get(0), blocks, bounds(blocks));
            }
            // A segment with no body to keep gathers its blocks into the body contributing most of
            // them and is assembled from there into a new sub-level.
            g = 0;
            for (Planned p : plan.legs) {
                for (Set<BlockPos> seg : p.chain.segments) {
                    if (chosen[g] < 0) {
                        Map<Integer, List<BlockPos>> bySource = new HashMap<>();
                        for (BlockPos pos : seg) {
                            bySource.computeIfAbsent(rest.get(pos).body, k -> new ArrayList<>()).add(pos);
                        }
                        // With most starting at -1, the first source always takes home, so home is
                        // never left at its default when the segment has blocks.
                        int home = 0;
                        int most = -1;
                        for (var e : bySource.entrySet()) {
                            if (e.getValue().size() > most) {
                                most = e.getValue().size();
                                home = e.getKey();
                            }
                        }
                        for (var e : bySource.entrySet()) {
                            if (e.getKey() == home) continue;
                            List<BlockPos> plots = new ArrayList<>();
                            for (BlockPos pos : e.getValue()) plots.add(rest.get(pos).plot);
                            moveBetween(level, plots, bodyOffs.get(e.getKey()), bodyOffs.get(home));
                        }
                        BlockPos homeOff = bodyOffs.get(home);
                        Set<BlockPos> plots = new HashSet<>();
                        // After the moves above, every block of the segment sits in home's plot,
                        // so home's offset is subtracted.
                        for (BlockPos pos : seg) plots.add(pos.subtract(homeOff));
                        BlockPos anchor = plots.iterator().next();
                        ServerSubLevel sub = SubLevelAssemblyHelper.assembleBlocks(level, anchor, plots, bounds(plots));
                        // The anchor's core-frame centre is taken through home's pose to the
                        // world, then into the new sub-level's frame, giving that body's
                        // whole-block offset.
                        Vec3 off = offsetOf(sub, Vec3.atCenterOf(anchor.offset(homeOff)), bodies.get(home),
                                Vec3.atLowerCornerOf(homeOff));
                        chosen[g] = bodies.size();
                        bodies.add(sub);
                        bodyOffs.add(BlockPos.containing(off.x, off.y, off.z));
                    }
                    g++;
                }
            }
        }

        // cargo is checked in every body, whether or not anything moved
        for (ServerSubLevel body : bodies) {
            WalkerCargo.dropEmptied(body);
        }

        // controller state is about to index a new leg structure
        BuiltLegDriver.releaseAll(be);

        List<List<ServerSubLevel>> segs = new ArrayList<>();
        List<List<Vec3>> offs = new ArrayList<>();
        g = 0;
        for (Planned p : plan.legs) {
            List<ServerSubLevel> s = new ArrayList<>();
            List<Vec3> o2 = new ArrayList<>();
            for (int k = 0; k < p.chain.segments.size(); k++, g++) {
                s.add(bodies.get(chosen[g]));
                o2.add(Vec3.atLowerCornerOf(bodyOffs.get(chosen[g])));
            }
            segs.add(s);
            offs.add(o2);
        }

        // Clear every joint block's child; buildLegs sets the ones still in use again.
        for (var e : rest.entrySet()) {
            if (!(e.getValue().state.getBlock() instanceof LegJointBlock)) continue;
            if (!(level.getBlockEntity(e.getValue().plot)
                    instanceof LegJointBlockEntity jbe)) continue;
            // The mount is kept, so mountOf can reuse it as the previous face.
            jbe.setChild(null, null, jbe.mount());
        }

        // The hull offset is zero because rest, and so the plan, is keyed in the hull's own plot
        // frame.
        List<LegRuntime> legs = buildLegs(level, plan, hullSub, Vec3.ZERO, segs, offs, coreCorner);
        // Each new leg inherits the state of the old leg with the same root joint.
        Map<BlockPos, LegRuntime> old = new HashMap<>();
        for (LegRuntime leg : be.legs) {
            // The root pivot is the root joint's centre relative to the core corner. Adding the
            // corner back and flooring gives the same block position that plan.legs.get(i).root()
            // returns.
            old.put(BlockPos.containing(coreCorner.add(
                    leg.built.restPivots[0][0], leg.built.restPivots[0][1], leg.built.restPivots[0][2])), leg);
        }
        for (int i = 0; i < legs.size(); i++) {
            LegRuntime leg = legs.get(i);
            LegRuntime prev = old.get(plan.legs.get(i).root());
            // State is carried over only when the joint count and the arm flag both match, since
            // the angle arrays are indexed per joint.
            if (prev != null && prev.built.angles.length == leg.built.angles.length && prev.arm == leg.arm) {
                System.arraycopy(prev.built.angles, 0, leg.built.angles, 0, leg.built.angles.length);
                leg.state = prev.state;
                leg.grounded = prev.grounded;
                leg.anchor = prev.anchor;
                leg.swingFrom = prev.swingFrom;
                leg.swingTo = prev.swingTo;
                leg.swingStart = prev.swingStart;
                leg.swingTicks = prev.swingTicks;
                leg.swingHeight = prev.swingHeight;
                leg.friction = prev.friction;
            } else {
                leg.state = LegRuntime.State.STANCE; // a leg with no predecessor stands
                leg.grounded = false;                // anchored at its rest foot in the world
                // The rest foot taken from the hull's plot frame into the world.
                leg.anchor = hullSub.logicalPose().transformPosition(leg.restFootLocal(corePlot));
            }
        }
        // Released again right before the new legs are installed.
        BuiltLegDriver.releaseAll(be);
        be.setLegs(legs);
        // Records whether contact filters are ready.
        be.jointsReady = BuiltLegDriver.ensureContactFilters(be, level);
        be.syncToClients();

        long arms = legs.stream().filter(l -> l.arm).count();
        TorbeVia.LOGGER.info("Walker at {} rebuilt: {} legs{}{}", corePlot,
                legs.size() - arms, arms > 0 ? ", " + arms + " arms" : "",
                unchanged ? " (same bodies)" : "");
        return true;
    }

    /** Carry {@code plots} from one body's coordinate frame to another's, as whole blocks. */
    static void moveBetween(ServerLevel level, List<BlockPos> plots,
                                    BlockPos fromOff, BlockPos toOff) {
        if (plots.isEmpty()) return;
        BlockPos anchor = plots.get(0);
        // a block's core-relative position (plot + fromOff) in the destination frame is
        // plot + fromOff - toOff
        BlockPos target = anchor.offset(fromOff).subtract(toOff);
        Set<BlockPos> blocks = new HashSet<>(plots);
        // A pure translation from anchor to target, with no rotation.
        SubLevelAssemblyHelper.moveBlocks(level, new SubLevelAssemblyHelper.AssemblyTransform(
                anchor, target, 0, Rotation.NONE, level), blocks);
    }

    /**
     * Every caller here passes at least one block.
     */
    private static BoundingBox3i bounds(Set<BlockPos> blocks) {
        int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE;
        int x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE, z1 = Integer.MIN_VALUE;
        for (BlockPos p : blocks) {
            x0 = Math.min(x0, p.getX());
            y0 = Math.min(y0, p.getY());
            z0 = Math.min(z0, p.getZ());
            x1 = Math.max(x1, p.getX());
            y1 = Math.max(y1, p.getY());
            z1 = Math.max(z1, p.getZ());
        }
        return new BoundingBox3i(x0, y0, z0, x1, y1, z1);
    }

}
