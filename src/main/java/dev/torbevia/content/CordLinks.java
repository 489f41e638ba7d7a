package dev.torbevia.content;

import dev.torbevia.ModContent;
import dev.torbevia.walker.BuiltLegAssembler;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Cord ports and connections between block entities: port poses, which port a hit lands on,
 * and tying two ports together with a fresh cord. A cord has exactly two ends.
 * <ul>
 * <li>a <b>connector</b> has 13 ports — 0–11 at the marker nubs, 12 the big top box;</li>
 * <li>a <b>leg</b> (joint) has 2 ports.</li>
 * </ul>
 * The registries map a cord id to the block entities holding its ends, weakly, per side.
 */
public final class CordLinks {
    private CordLinks() {
    }

    /** World-space port: face centre point + outward normal + a frame (rotation) + its button box. */
    public record Port(Vec3 face, Vec3 out, Quaternionf rotation, AABB box) {
    }

    // ---- the unified Walker connector ----
    /** Marker nubs in pixels: face x, y, z, then the outward direction x, y, z. */
    private static final int[][] HUB_MARKERS = {{13, 13, -1, 0, 0, -1}, {8, 13, -1, 0, 0, -1}, {3, 13, -1, 0, 0, -1},
            {17, 13, 3, 1, 0, 0}, {17, 13, 8, 1, 0, 0}, {17, 13, 13, 1, 0, 0}, {13, 13, 17, 0, 0, 1},
            {8, 13, 17, 0, 0, 1}, {3, 13, 17, 0, 0, 1}, {-1, 13, 3, -1, 0, 0}, {-1, 13, 8, -1, 0, 0},
            {-1, 13, 13, -1, 0, 0}};
    /** Port ids per Walker: 0–11 are the marker nubs, the big top box follows. */
    public static final int HUB_PORTS = 12;
    /** The big box's port id. */
    public static final int BIG_PORT = HUB_PORTS;
    public static final int HUB_SLOTS = HUB_PORTS + 1;

    // ---- the leg ----
    public static final int JOINT_PORTS = 2;

    /** The big port's button box on top of a connector. */
    public static final AABB BIG_BOX = new AABB(3 / 16.0, 1.0, 3 / 16.0, 13 / 16.0, 1 + 2 / 16.0, 13 / 16.0);

    /**
     * In pixels, the two port faces are the centres of the block's −Z and +Z sides, 3 px up.
     */
    private static final Vec3[] JOINT_FACE = {new Vec3(8, 3, 0), new Vec3(8, 3, 16)};
    private static final Vec3[] JOINT_OUT = {new Vec3(0, 0, -1), new Vec3(0, 0, 1)};

    // ---- runtime registry, per side: cord id -> block entities holding its ends ----
    private static final Map<UUID, List<WeakReference<BlockEntity>>> SERVER = new HashMap<>();
    /**
     * Separate maps keep the client's and the server's block entities apart when both sides run in
     * one process. Weak references let unloaded block entities be collected.
     */
    private static final Map<UUID, List<WeakReference<BlockEntity>>> CLIENT = new HashMap<>();

    /** The pose of connector port {@code port} for a block facing {@code blockFacing}. */
    public static Port hubPort(net.minecraft.core.Direction blockFacing, int port) {
        Quaternionf turn = hubTurn(blockFacing);
        if (port == BIG_PORT)
            // The top box: the node on the button's centre, facing up (out +Y).
            return new Port(turned(turn, new Vec3(0.5, 1.0625, 0.5)), new Vec3(0, 1, 0),
                    new Quaternionf(turn).mul(new Quaternionf().rotationX((float) Math.PI / 2)), BIG_BOX);
        // Port must be 0–12. Any other value indexes past HUB_MARKERS and throws.
        return markerPort(turn, HUB_MARKERS[port]);
    }

    /** A marker's port: face at the marker position (in pixels), pointing along its outward
     *  direction, turned by {@code turn}. */
    public static Port markerPort(Quaternionf turn, int[] m) {
        Vec3 face = new Vec3(m[0] / 16.0, m[1] / 16.0, m[2] / 16.0);
        Vec3 out = new Vec3(m[3], m[4], m[5]);
        // The yaw makes the port frame's −Z point along out and its +Z inward. For out (0,0,−1),
        // atan2(0,1) = 0 and the frame is just turn; for out (1,0,0) the angle is −π/2, which
        // carries +Z to (−1,0,0).
        Quaternionf rot = new Quaternionf(turn).mul(new Quaternionf().rotationY((float) Math.atan2(-out.x, -out.z)));
        // The button box reaches one pixel inward from the face.
        Vec3 in = face.subtract(out.scale(0.5 * 0.125));
        // Across the out axis the box is ±2 px wide, and it is ±2 px in y. Along out it spans only
        // the one pixel between face and in. The box stays in the unturned frame, while face and
        // out are turned.
        double hx = out.x == 0 ? 0.125 : 0, hz = out.z == 0 ? 0.125 : 0;
        return new Port(turned(turn, face), normal(turn, out), rot, new AABB(
                Math.min(face.x, in.x) - hx, face.y - 0.125, Math.min(face.z, in.z) - hz,
                Math.max(face.x, in.x) + hx, face.y + 0.125, Math.max(face.z, in.z) + hz));
    }

    public static boolean isBig(BlockEntity be, int port) {
        return be instanceof ConnectorBlockEntity && port == BIG_PORT;
    }

    public static Quaternionf hubTurn(net.minecraft.core.Direction blockFacing) {
        // Minecraft's 2D values run south 0, west 1, north 2, east 3, so adding 3 mod 4 makes west
        // the unturned frame (step 0). North gives step 1, a quarter turn of −π/2 about Y; east
        // gives step 2, a half turn.
        int step = (blockFacing.get2DDataValue() + 3) % 4;
        return new Quaternionf().rotationY((float) (-step * Math.PI / 2));
    }

    /** A joint port: port 0 faces −Z, port 1 +Z, both turned into the joint's base frame. */
    public static Port jointPort(Quaternionf base, int i) {
        Vec3 f = JOINT_FACE[i].scale(1 / 16.0);
        // Port 1 gets a half turn so that its frame's −Z points out along +Z, matching port 0,
        // whose −Z is already out.
        Quaternionf rot = new Quaternionf(base).mul(new Quaternionf().rotationY(i == 0 ? 0 : (float) Math.PI));
        // Each box is 2 px deep against its own face: z 0–2 px for port 0 and 14–16 px for port 1.
        // It is 3 px wide around x 8 and spans y 1.5–4.5 px around 3.
        double z0 = i == 0 ? 0 : 14 / 16.0;
        return new Port(turned(base, f), normal(base, JOINT_OUT[i]), rot,
                new AABB(6.5 / 16, 1.5 / 16, z0, 9.5 / 16, 4.5 / 16, z0 + 2 / 16.0));
    }

    /** A joint's base frame: up points away from its mount side (the stored one, else the back of
     *  a swivel, else derived from the facing). When a non-swivel's axis runs along that up, the
     *  facing serves as up instead. */
    public static Quaternionf jointBase(net.minecraft.world.level.Level level, LegJointBlockEntity be) {
        net.minecraft.core.Direction fwd = be.getBlockState().getValue(LegJointBlock.FACING);
        boolean swivel = be.getBlockState().getBlock() instanceof LegJointBlock b && b.isSwivel(level, be.getBlockPos());
        // Mount fallbacks, in order: the stored mount, then the back of a swivel, then the side
        // LegJointBlock derives from the facing.
        net.minecraft.core.Direction mount = be.mount() != null ? be.mount()
                : swivel ? fwd.getOpposite() : LegJointBlock.mountSide(level, be.getBlockPos(), fwd);
        Vector3f aim = be.axis();
        net.minecraft.core.Direction up = mount.getOpposite();
        // An axis lying close to up would flatten to almost nothing in upright, so a non-swivel
        // then uses the facing as up.
        if (!swivel && aim != null && Math.abs(aim.dot(up.getStepX(), up.getStepY(), up.getStepZ())) > 0.9f)
            return upright(fwd, aim);
        return upright(up, aim);
    }

    /** A frame with +Y along {@code up} and +Z along {@code order} flattened onto the plane
     *  perpendicular to it. Without a usable order, +Z is world +Z flattened the same way (or
     *  world +X when {@code up} runs nearly along Z); a given order keeps that side's sign. */
    public static Quaternionf upright(net.minecraft.core.Direction up, @org.jetbrains.annotations.Nullable Vector3f order) {
        Vector3f u = new Vector3f(up.getStepX(), up.getStepY(), up.getStepZ());
        Vector3f slide = null;
        if (order != null) { // the order's part perpendicular to up
            Vector3f flat = new Vector3f(order).sub(new Vector3f(u).mul(order.dot(u)));
            // A squared length of 1e-4 is a length of 0.01. An order nearly parallel to up falls
            // back to the canonical axis.
            if (flat.lengthSquared() > 1.0e-4f) slide = flat.normalize();
        }
        // Up is a block direction, so u.z is 0 or ±1. The plane axis is therefore world +Z for any
        // up off the Z axis, and world +X for up ±Z, where flattening Z would leave nothing.
        Vector3f plane = Math.abs(u.z) < 0.9f
                ? new Vector3f(0, 0, 1).sub(new Vector3f(u).mul(u.z)).normalize()
                : new Vector3f(1, 0, 0);
        if (slide == null) slide = plane; // no order: the canonical plane axis
        else if (slide.dot(plane) < 0) slide.negate(); // keep the order on the canonical axis's side
        Vector3f x = new Vector3f(u).cross(slide);
        // The columns are local X, Y, Z. Slide is a unit vector perpendicular to u, so (u × slide,
        // u, slide) is orthonormal and right-handed, which setFromNormalized needs. For up +Y with
        // no order, slide is +Z, x is +X, and the result is the identity.
        return new Quaternionf().setFromNormalized(new org.joml.Matrix3f(x, u, slide));
    }

    public static Port[] ports(BlockEntity be) {
        if (be instanceof CordEnd cord)
            return cord.cordPorts();
        if (be instanceof ConnectorBlockEntity hub) {
            // An allay vessel only offers the big top port.
            Port[] out = new Port[HUB_SLOTS];
            boolean vessel = hub instanceof AllayVesselBlockEntity;
            // For an allay vessel the array still has 13 slots, but only slot 12 is filled.
            // Callers must skip null entries.
            for (int i = 0; i < out.length; i++)
                if (!vessel || i == BIG_PORT) out[i] = hubPort(hub.getBlockState().getValue(ConnectorBlock.FACING), i);
            return out;
        }
        // A joint that is not modal offers no ports at all.
        if (be instanceof LegJointBlockEntity joint && be.getLevel() != null
                && joint.getBlockState().getBlock() instanceof LegJointBlock b && b.isModal()) {
            Quaternionf base = jointBase(be.getLevel(), joint);
            return new Port[]{jointPort(base, 0), jointPort(base, 1)};
        }
        return new Port[0];
    }

    public static int portAt(BlockEntity be, Vec3 local) {
        return portAt(be, local, false);
    }

    /**
     * Which port of {@code be} lies at the block-local point {@code local}, or -1. With
     * {@code big}, only the big box is tested. Otherwise the big box wins where it is hit; a cord
     * end tests its port boxes, anything else takes the nearest port face.
     */
    public static int portAt(BlockEntity be, Vec3 local, boolean big) {
        Port[] ports = ports(be);
        // The big box is tested before the nearest-face search. Otherwise a hit on the top box
        // would go to whichever marker face lies closest.
        if (!big && !(be instanceof CordEnd) && ports.length > BIG_PORT && ports[BIG_PORT] != null
                && portAt(be, local, true) == BIG_PORT)
            return BIG_PORT;
        if (big) {
            if (ports.length <= BIG_PORT || ports[BIG_PORT] == null) return -1;
            Vector3f bl = hubTurn(be.getBlockState().getValue(ConnectorBlock.FACING)).conjugate().transform(
                    new Vector3f((float) local.x - 0.5f, (float) local.y - 0.5f, (float) local.z - 0.5f))
                    .add(0.5f, 0.5f, 0.5f);
            // The box is grown by 1.5 px on every side so a hit near its edge still counts.
            return BIG_BOX.inflate(1.5 / 16).contains(bl.x, bl.y, bl.z) ? BIG_PORT : -1;
        }
        if (be instanceof CordEnd cord) {
            if (big) return -1;
            // test the port boxes in the end's own unturned frame
            Vector3f bl = cord.portTurn().conjugate().transform(
                    new Vector3f((float) local.x - 0.5f, (float) local.y - 0.5f, (float) local.z - 0.5f))
                    .add(0.5f, 0.5f, 0.5f);
            for (int i = 0; i < ports.length; i++)
                if (ports[i] != null && ports[i].box().inflate(1.01 / 16).contains(bl.x, bl.y, bl.z))
                    return i;
            return -1;
        }
        int best = -1;
        double bestD = Double.MAX_VALUE;
        for (int i = 0; i < ports.length; i++) {
            if (ports[i] != null && !isBig(be, i)) {
                double d = ports[i].face().distanceToSqr(local);
                // Distances are squared and the comparison is strict, so on a tie the lower port
                // id wins. There is no distance limit: any point yields a port when one exists,
                // and −1 only when there are none.
                if (d < bestD) {
                    bestD = d;
                    best = i;
                }
            }
        }
        return best;
    }

    public static Vec3 turned(Quaternionf q, Vec3 local) {
        // Positions are turned about the block centre (0.5, 0.5, 0.5). normal() turns directions
        // without that shift.
        Vector3f v = q.transform(new Vector3f((float) local.x - 0.5f, (float) local.y - 0.5f, (float) local.z - 0.5f));
        return new Vec3(v.x + 0.5, v.y + 0.5, v.z + 0.5);
    }

    private static Vec3 normal(Quaternionf q, Vec3 n) {
        Vector3f v = q.transform(new Vector3f((float) n.x, (float) n.y, (float) n.z));
        return new Vec3(v.x, v.y, v.z);
    }

    // ---- connections ----

    /** The cord id attached to {@code port} of {@code be}, or null. */
    @org.jetbrains.annotations.Nullable
    public static UUID cord(BlockEntity be, int port) {
        if (be instanceof CordEnd c)
            return c.cords().cord(port);
        if (be instanceof ConnectorBlockEntity h)
            return h.cord(port);
        if (be instanceof LegJointBlockEntity j)
            return j.cord(port);
        return null;
    }

    private static void setCord(BlockEntity be, int port, @org.jetbrains.annotations.Nullable UUID id) {
        if (be instanceof CordEnd c)
            c.cords().setCord(port, id, java.util.List.of());
        else if (be instanceof ConnectorBlockEntity h)
            h.setCord(port, id);
        else if (be instanceof LegJointBlockEntity j)
            j.setCord(port, id);
    }

    private static int portCount(BlockEntity be) {
        if (be instanceof CordEnd c)
            return c.cords().count();
        return be instanceof ConnectorBlockEntity ? HUB_SLOTS : be instanceof LegJointBlockEntity ? JOINT_PORTS : 0;
    }

    /** Registers all cords currently on {@code be}'s ports, weakly, so {@link #other} can find the far end. */
    public static void register(BlockEntity be, UUID[] cords) {
        if (be.getLevel() == null)
            return;
        Map<UUID, List<WeakReference<BlockEntity>>> map = be.getLevel().isClientSide ? CLIENT : SERVER;
        for (UUID id : cords) {
            if (id == null)
                continue;
            // A cord has two ends, hence room for two references.
            List<WeakReference<BlockEntity>> refs = map.computeIfAbsent(id, k -> new java.util.ArrayList<>(2));
            // Drop cleared or removed refs, and add be only if it is not held yet.
            boolean known = false;
            Iterator<WeakReference<BlockEntity>> it = refs.iterator();
            while (it.hasNext()) {
                BlockEntity o = it.next().get();
                if (o == null || o.isRemoved())
                    it.remove();
                else
                    known |= o == be;
            }
            // Duplicates are found by identity, so registering the same block entity again adds
            // nothing.
            if (!known) refs.add(new WeakReference<>(be));
        }
    }

    /** The other end of cord {@code id} as seen from {@code from}, or null if unpaired. */
    @org.jetbrains.annotations.Nullable
    public static End other(BlockEntity from, UUID id) {
        net.minecraft.world.level.Level level = from.getLevel();
        if (level == null)
            return null;
        List<WeakReference<BlockEntity>> refs = (level.isClientSide ? CLIENT : SERVER).get(id);
        if (refs == null)
            return null;
        for (WeakReference<BlockEntity> ref : refs) {
            BlockEntity be = ref.get();
            if (be == null || be == from || be.isRemoved() || be.getLevel() != level)
                continue;
            // A registered entity counts only if one of its slots still holds this id. An end that
            // has since been re-tied to another cord is passed over.
            for (int i = 0; i < portCount(be); i++)
                if (id.equals(cord(be, i)))
                    return new End(be, i); // the recorded slot positively claims this cord
        }
        return null;
    }

    /** Any live block entity registered under cord id {@code id} in {@code level}, or null. */
    @org.jetbrains.annotations.Nullable
    public static BlockEntity byId(@org.jetbrains.annotations.Nullable net.minecraft.world.level.Level level,
                                   UUID id) {
        if (level == null) return null;
        List<WeakReference<BlockEntity>> refs = (level.isClientSide ? CLIENT : SERVER).get(id);
        if (refs == null) return null;
        for (WeakReference<BlockEntity> ref : refs) {
            BlockEntity be = ref.get();
            // This may return the entity on either end, including the caller's own.
            if (be != null && !be.isRemoved() && be.getLevel() == level) return be;
        }
        return null;
    }

    public record End(BlockEntity be, int port) {
    }

    /** Whether these two ports may be tied together. Nothing ties to itself; a big box only ties
     *  to another big box, one on an allay vessel and one not; cord ends follow the board, socket
     *  and desk-arm rules; otherwise two connectors never tie, two non-connectors only via an
     *  outlet, and a connector ties to anything else. */
    public static boolean canConnect(BlockEntity a, int pa, BlockEntity b, int pb) {
        if (a == b) return false;
        if (isBig(a, pa) || isBig(b, pb))
            return isBig(a, pa) && isBig(b, pb) && (a instanceof AllayVesselBlockEntity)
                    != (b instanceof AllayVesselBlockEntity);
        if (a instanceof CordEnd || b instanceof CordEnd)
            return controlsRule(a, pa, b) || controlsRule(b, pb, a)
                    || socketRule(a, b) || socketRule(b, a)
                    || deskArm(a, b) || deskArm(b, a);
        boolean ha = a instanceof ConnectorBlockEntity, hb = b instanceof ConnectorBlockEntity;
        if (ha && hb) return false;        // no daisy-chaining
        if (!ha && !hb) return outlet(a, pa) || outlet(b, pb);
        return true;                       // connector ↔ anything else
    }

    /** A control board's port 0 ties only to a connector that is not an allay vessel; its other
     *  ports reach desks and plungers. */
    private static boolean controlsRule(BlockEntity a, int pa, BlockEntity b) {
        if (!(a instanceof ControlBoardBlockEntity)) return false;
        return pa == ControlBoardBlockEntity.INPUT ? b instanceof ConnectorBlockEntity && !(b instanceof AllayVesselBlockEntity)
                : b instanceof ControlDeskBlockEntity
                    || b instanceof RedstonePlungerBlockEntity;
    }

    /** A desk ties to a leg joint. */
    private static boolean deskArm(BlockEntity a, BlockEntity b) {
        return a instanceof ControlDeskBlockEntity && b instanceof LegJointBlockEntity;
    }

    /** A plunger ties to another plunger or to a desk. */
    private static boolean socketRule(BlockEntity a, BlockEntity b) {
        return a instanceof RedstonePlungerBlockEntity
                && (b instanceof RedstonePlungerBlockEntity
                    || b instanceof ControlDeskBlockEntity);
    }

    /** A joint port is an outlet when the joint's other port already holds a cord. */
    public static boolean outlet(BlockEntity be, int port) {
        // Here port must be 0 or 1; 1 − port is the joint's other port.
        return be instanceof LegJointBlockEntity && cord(be, 1 - port) != null;
    }

    /** Ties {@code a}[{@code pa}] to {@code b}[{@code pb}] with a fresh cord (cutting either port's
     *  previous cord first). */
    public static void connect(BlockEntity a, int pa, BlockEntity b, int pb) {
        connect(a, pa, b, pb, java.util.List.of());
    }

    /** As {@link #connect}, storing {@code viaAb} as the path on {@code a}'s side and its reverse
     *  on {@code b}'s. */
    public static void connect(BlockEntity a, int pa, BlockEntity b, int pb, java.util.List<UUID> viaAb) {
        // Cutting first clears the old cords' far ends as well, so no third block keeps pointing
        // at a reused port.
        cut(a, pa);
        cut(b, pb);
        // Connecting never registers the new id. Until register is called for an end, other()
        // cannot find that end.
        UUID id = java.util.UUID.randomUUID();
        // The path is copied before reversing, so the caller's list is left untouched.
        java.util.List<UUID> viaBa = new java.util.ArrayList<>(viaAb);
        java.util.Collections.reverse(viaBa);
        setCord(a, pa, id, viaAb);
        setCord(b, pb, id, viaBa);
        // Only a is passed to edited. The server check reads a's level.
        edited(a);
    }

    private static void setCord(BlockEntity be, int port, UUID id, java.util.List<UUID> via) {
        if (be instanceof CordEnd c) c.cords().setCord(port, id, via);
        else if (be instanceof ConnectorBlockEntity h) h.setCord(port, id, via);
        else if (be instanceof LegJointBlockEntity j) j.setCord(port, id, via);
    }

    /** The path stored with {@code be}'s cord at {@code port}, or empty. */
    public static java.util.List<UUID> path(BlockEntity be, int port) {
        if (be instanceof CordEnd c) return c.cords().path(port);
        if (be instanceof ConnectorBlockEntity h) return h.path(port);
        if (be instanceof LegJointBlockEntity j) return j.path(port);
        return java.util.List.of();
    }

    // ---- slack ----
    public static final float DEFAULT_SLACK = 0.22f;
    public static final float MIN_SLACK = 0.02f;
    public static final float MAX_SLACK = 1.2f;
    public static final float SLACK_STEP = 0.04f;

    /** Pins a raw value to the allowed slack range. */
    public static float clampSlack(float v) { return Math.max(MIN_SLACK, Math.min(MAX_SLACK, v)); }

    /** The slack at {@code port}; the default when {@code be} holds no cord ports. */
    public static float slack(BlockEntity be, int port) {
        if (be instanceof CordEnd e) return e.cords().slack(port);
        if (be instanceof ConnectorBlockEntity h) return h.slack(port);
        if (be instanceof LegJointBlockEntity j) return j.slack(port);
        return DEFAULT_SLACK;
    }

    /** Changes the slack at {@code port} by {@code steps} steps (clamped) and mirrors the value
     *  onto the other end. Returns the applied slack, or the default when the port is free. */
    public static float lengthen(BlockEntity be, int port, int steps) {
        UUID id = cord(be, port);
        // A free port stores nothing and reports the default.
        if (id == null) return DEFAULT_SLACK;
        // The range is 0.02–1.2 in steps of 0.04. Example: 0.22 plus 3 steps gives 0.34; 1.18 plus
        // 1 step would be 1.22 and is pinned to 1.2.
        float now = clampSlack(slack(be, port) + steps * SLACK_STEP);
        setSlack(be, port, now);
        End other = other(be, id);
        if (other != null) setSlack(other.be(), other.port(), now);
        return now;
    }

    // ---- colour: one colour across the whole cord ----
    public static int colour(BlockEntity be, int port) {
        if (be instanceof CordEnd e) return e.cords().colour(port);
        if (be instanceof ConnectorBlockEntity h) return h.colour(port);
        if (be instanceof LegJointBlockEntity j) return j.colour(port);
        return -1;
    }

    /** Paints the cord at {@code port} and mirrors the colour onto the other end; false when the
     *  port is free. */
    public static boolean dye(BlockEntity be, int port, int colour) {
        UUID id = cord(be, port);
        if (id == null) return false;
        setColour(be, port, colour);
        End other = other(be, id);
        if (other != null) setColour(other.be(), other.port(), colour);
        return true;
    }

    private static void setColour(BlockEntity be, int port, int colour) {
        if (be instanceof CordEnd e) e.cords().setColour(port, colour);
        else if (be instanceof ConnectorBlockEntity h) h.setColour(port, colour);
        else if (be instanceof LegJointBlockEntity j) j.setColour(port, colour);
    }

    private static void setSlack(BlockEntity be, int port, float value) {
        if (be instanceof CordEnd e) e.cords().setSlack(port, value);
        else if (be instanceof ConnectorBlockEntity h) h.setSlack(port, value);
        else if (be instanceof LegJointBlockEntity j) j.setSlack(port, value);
    }

    // ---- cord anchors, per side, by id ----
    private static final Map<UUID, WeakReference<CordAnchorBlockEntity>> SERVER_ANCHORS = new HashMap<>();
    private static final Map<UUID, WeakReference<CordAnchorBlockEntity>> CLIENT_ANCHORS = new HashMap<>();

    public static void registerAnchor(CordAnchorBlockEntity anchor) {
        if (anchor.getLevel() == null) return;
        (anchor.getLevel().isClientSide ? CLIENT_ANCHORS : SERVER_ANCHORS).put(anchor.id(), new WeakReference<>(anchor));
    }

    /** The live anchor with this id in {@code level}, or null. */
    public static @org.jetbrains.annotations.Nullable CordAnchorBlockEntity anchor(
            @org.jetbrains.annotations.Nullable net.minecraft.world.level.Level level, UUID id) {
        if (level == null) return null;
        java.lang.ref.WeakReference<CordAnchorBlockEntity> ref = (level.isClientSide ? CLIENT_ANCHORS : SERVER_ANCHORS).get(id);
        CordAnchorBlockEntity a = ref == null ? null : ref.get();
        // The entry is kept under the id the anchor had when it registered. It is rejected once
        // the anchor's id differs, or once the anchor is gone or in another level.
        return a == null || a.isRemoved() || a.getLevel() != level || !a.id().equals(id) ? null : a;
    }

    /** Cuts the cord at {@code port} from BOTH ends (and drops it from the registry). */
    public static boolean cut(BlockEntity be, int port) {
        UUID id = cord(be, port);
        if (id == null)
            return false;
        // The far end must be found before the registry entry is removed below; afterwards other()
        // would return null.
        End other = other(be, id);
        setCord(be, port, null);
        if (other != null) {
            setCord(other.be(), other.port(), null);
        }
        (be.getLevel() != null && be.getLevel().isClientSide ? CLIENT : SERVER).remove(id);
        edited(be);
        return true;
    }

    /** Cuts every port of {@code be}, cords and amethyst links alike. */
    public static void cutAll(@org.jetbrains.annotations.Nullable BlockEntity be) { cutAll(be, null); }

    /** As above with a breaker: unless the breaker is in creative, each cut cord drops a cord item
     *  and each cleared link an amethyst link. */
    public static void cutAll(@org.jetbrains.annotations.Nullable BlockEntity be, @org.jetbrains.annotations.Nullable net.minecraft.world.entity.player.Player player) {
        if (be == null)
            return;
        // Nothing drops without a level, or when the breaker has instabuild (creative).
        boolean drop = be.getLevel() != null && (player == null || !player.getAbilities().instabuild);
        for (int i = 0; i < portCount(be); i++) {
            // The link flag is read before the cut. A linked port drops an amethyst link instead
            // of a cord item.
            boolean link = linked(be, i);
            if (cut(be, i) && !link && drop)
                net.minecraft.world.level.block.Block.popResource(be.getLevel(), be.getBlockPos(),
                        new net.minecraft.world.item.ItemStack(ModContent.CORD.get()));
            if (link) {
                setLinked(be, i, false);
                if (drop)
                    net.minecraft.world.level.block.Block.popResource(be.getLevel(), be.getBlockPos(),
                            new net.minecraft.world.item.ItemStack(ModContent.AMETHYST_LINK.get()));
            }
        }
    }

    /** Whether {@code port} is occupied by an amethyst link (not a cord). */
    public static boolean linked(BlockEntity be, int port) {
        if (be instanceof CordEnd c)
            return c.cords().linked(port);
        if (be instanceof ConnectorBlockEntity h)
            return h.linked(port);
        if (be instanceof LegJointBlockEntity j)
            return j.linked(port);
        return false;
    }

    /** Tells the leg assembler that wiring changed; server side only. */
    private static void edited(BlockEntity be) {
        // Wiring edits reach the leg assembler only on the server.
        if (be.getLevel() != null && !be.getLevel().isClientSide) BuiltLegAssembler.markEdited();
    }

    /** Sets or clears an amethyst link on {@code port}. */
    public static void setLinked(BlockEntity be, int port, boolean value) {
        if (be instanceof CordEnd c)
            c.cords().setLinked(port, value);
        else if (be instanceof ConnectorBlockEntity h)
            h.setLinked(port, value);
        else if (be instanceof LegJointBlockEntity j)
            j.setLinked(port, value);
    }

    /**
     * Positions of every leg joint reachable by cords from {@code hub} or its {@link #desks},
     * crawling on through the joints' own cords.
     */
    public static java.util.Set<BlockPos> wired(ConnectorBlockEntity hub) {
        java.util.Set<BlockPos> out = new java.util.HashSet<>();
        java.util.ArrayDeque<BlockEntity> queue = new java.util.ArrayDeque<>();
        queue.add(hub);
        // The identity set stops cycles, so each entity is queued once. The hub and the desks are
        // start points and are never added to the result. Only joints are crawled further.
        java.util.Set<BlockEntity> seen = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        seen.add(hub);
        for (ControlDeskBlockEntity desk : desks(hub))
            if (seen.add(desk)) queue.add(desk); // desks wired through a control board count as well
        while (!queue.isEmpty()) {
            BlockEntity be = queue.poll();
            for (int i = 0; i < portCount(be); i++) {
                UUID id = cord(be, i);
                End o = id == null ? null : other(be, id);
                if (o != null && o.be() instanceof LegJointBlockEntity && seen.add(o.be())) {
                    out.add(o.be().getBlockPos());
                    queue.add(o.be());
                }
            }
        }
        return out;
    }

    /**
     * Every desk reached from {@code hub} through a {@link ControlBoardBlockEntity} tied by its
     * port 0, together with each such desk's whole row.
     */
    public static java.util.List<ControlDeskBlockEntity> desks(ConnectorBlockEntity hub) {
        java.util.List<ControlDeskBlockEntity> out = new java.util.ArrayList<>();
        for (int i = 0; i < portCount(hub); i++) {
            UUID id = cord(hub, i);
            End board = id == null ? null : other(hub, id);
            // Only boards tied by their port 0 count.
            if (board == null || !(board.be() instanceof ControlBoardBlockEntity) || board.port() != ControlBoardBlockEntity.INPUT) continue;
            for (int j = 0; j < portCount(board.be()); j++) {
                // Port 0 is the board's own cord back to a connector.
                if (j == ControlBoardBlockEntity.INPUT) continue;
                UUID deskId = cord(board.be(), j);
                End desk = deskId == null ? null : other(board.be(), deskId);
                if (desk == null || !(desk.be() instanceof ControlDeskBlockEntity d)) continue;
                // Desks keep first-seen order, with no repeats across rows.
                for (ControlDeskBlockEntity r : d.row()) if (!out.contains(r)) out.add(r);
            }
        }
        return out;
    }

    @org.jetbrains.annotations.Nullable
    public static BlockEntity at(net.minecraft.world.level.Level level, BlockPos pos) {
        BlockEntity be = level.getBlockEntity(pos);
        return be instanceof ConnectorBlockEntity || be instanceof LegJointBlockEntity
                || be instanceof CordEnd ? be : null;
    }
}
