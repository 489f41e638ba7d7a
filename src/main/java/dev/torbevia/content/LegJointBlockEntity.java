/*
 * Holds the state of one joint in a built limb: its child link, hinge axis, mount and lock sides,
 * rest offsets, arm and swing flags, joint and limb modes, and per-port cord data (cord id, node
 * path, slack, colour, link flag). Setters mark the entity changed and, on the server, push a
 * block update, so clients receive the same fields through getUpdateTag and onDataPacket. write
 * and read share one NBT layout for saving and syncing, with clientPacket choosing whether the
 * WalkerCopy schematic steps run. Cord and spirit ids are registered with CordLinks on load, after
 * each read and whenever a cord changes.
 */
package dev.torbevia.content;

import dev.torbevia.ModContent;
import dev.torbevia.walker.BuiltLegAssembler;
import dev.torbevia.walker.WalkerCopy;
import dev.ryanhcode.sable.api.schematic.SubLevelSchematicSerializationContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

public class LegJointBlockEntity extends BlockEntity {
    public static final int OFFSET_STEP = 5;
    /**
     * Both rest offsets are clamped to the range -90 to 90 in their setters and on read.
     */
    public static final int MAX_POSE = 90;

    @Nullable private UUID child;
    @Nullable private Vector3f axis;
    /**
     * mount is the side stored by setChild; locked overrides it in mount() whenever it is
     * non-null.
     */
    @Nullable private Direction mount, locked;

    public int colour(int port) {
        // Out-of-range ports read as -1, the same default the constructor fills in and
        // setCord(port, null) restores.
        return port >= 0 && port < colour.length ? colour[port] : -1;
    }

    public void setColour(int port, int value) {
        // Out-of-range ports are ignored silently, as in the other per-port setters.
        if (port < 0 || port >= colour.length) return;
        colour[port] = value;
        setChanged();
        if (level != null && !level.isClientSide) sendData();

    }

    public boolean linked(int port) {
        return port >= 0 && port < links.length && links[port];
    }

    public void setLinked(int port, boolean value) {
        if (port < 0 || port >= links.length) return;
        links[port] = value;
        setChanged();
        if (level != null && !level.isClientSide) sendData();
    }

    public float slack(int port) {
        // Out-of-range ports read the default slack rather than failing.
        return port >= 0 && port < slack.length ? slack[port] : CordLinks.DEFAULT_SLACK;
    }

    public void setSlack(int port, float value) {
        if (port < 0 || port >= slack.length) return;
        slack[port] = value;
        setChanged();
        if (level != null && !level.isClientSide) sendData();
    }

    public List<UUID> path(int port) {
        return port >= 0 && port < paths.size() ? paths.get(port) : List.of();
    }

    public void setCord(int port, @Nullable UUID id, List<UUID> ids) {
        // A null id stores an empty path whatever ids holds; otherwise ids is copied into an
        // immutable list, and the two-argument setCord then stores the id.
        if (port >= 0 && port < paths.size()) paths.set(port, id == null ? List.of() : List.copyOf(ids));
        setCord(port, id);
    }

    @Nullable
    public UUID cord(int port) {
        return port >= 0 && port < cords.length ? cords[port] : null;
    }

    public void setCord(int port, @Nullable UUID id) {
        if (port < 0 || port >= cords.length) return;
        // Clearing a cord resets its path, slack and colour to defaults but leaves the port's link
        // flag as it is.
        if (id == null) {
            paths.set(port, List.of());
            slack[port] = CordLinks.DEFAULT_SLACK;
            colour[port] = -1;
        }
        cords[port] = id;
        // The whole cords array is re-registered, not just the changed port.
        CordLinks.register(this, cords);
        changed();
    }

    public UUID spirit() {
        // Created lazily on first request and registered with CordLinks straight away; once set,
        // the same id is returned and saved.
        if (spirit == null) {
            spirit = UUID.randomUUID();
            CordLinks.register(this, new UUID[]{spirit});
            setChanged();
            if (level != null && !level.isClientSide) sendData();
        }
        return spirit;
    }

    /** Every joint loaded on the client. */
    public static final Set<LegJointBlockEntity> CLIENT_LOADED = Collections.newSetFromMap(new WeakHashMap<>());

    @Override
    public void onLoad() {
        super.onLoad();
        CordLinks.register(this, cords);
        if (spirit != null) CordLinks.register(this, new UUID[]{spirit});
        // CLIENT_LOADED is backed by a WeakHashMap, so a joint that is unloaded and garbage
        // collected drops out without an explicit removal.
        if (level != null && level.isClientSide) CLIENT_LOADED.add(this);
    }
    private int restOffset;
    private boolean inArm;
    private boolean still;
    private int restOffset2;
    /**
     * All four per-port arrays have length CordLinks.JOINT_PORTS and are indexed by the same port
     * number.
     */
    private final UUID[] cords = new UUID[CordLinks.JOINT_PORTS];
    private final int[] colour = new int[CordLinks.JOINT_PORTS];
    private final boolean[] links = new boolean[CordLinks.JOINT_PORTS];
    private final float[] slack = new float[CordLinks.JOINT_PORTS];
    /**
     * The constructor adds two empty paths; this list's size bounds the path loops in write and
     * read.
     */
    private final List<List<UUID>> paths = new ArrayList<>();
    @Nullable private UUID spirit;
    private JointMode jointMode = JointMode.BOTH;
    private LimbMode limbMode = LimbMode.LEG;

    public LegJointBlockEntity(BlockPos pos, BlockState state) {
        super(ModContent.LEG_JOINT_BE.get(), pos, state);
        // The arrays start at the same defaults read uses for missing keys, so a fresh entity
        // matches one loaded from a tag without these entries.
        Arrays.fill(colour, -1);
        Arrays.fill(slack, CordLinks.DEFAULT_SLACK);
        this.paths.add(List.of()); this.paths.add(List.of());
        this.jointMode = JointMode.BOTH;
    }
    public boolean modal() { return getBlockState().getBlock() instanceof LegJointBlock block && block.isModal(); }
    /**
     * Non-modal joints always report HINGE, whatever jointMode holds.
     */
    public JointMode jointMode() { return modal() ? jointMode : JointMode.HINGE; }
    public void setJointMode(JointMode mode) {
        // Setting the same mode returns early, so no edit is signalled and no update is sent.
        if (mode == jointMode) return;
        jointMode = mode;
        BuiltLegAssembler.markEdited();
        changed();
    }

    /**
     * Modal joints always report LEG; the stored limbMode only matters on non-modal joints.
     */
    public LimbMode limbMode() { return modal() ? LimbMode.LEG : limbMode; }
    public void setLimbMode(LimbMode mode) {
        if (mode == limbMode) return;
        limbMode = mode;
        BuiltLegAssembler.markEdited();
        changed();
    }

    @Nullable public UUID child() {
        return child;
    }

    @Nullable public Vector3f axis() {
        return axis;
    }

    @Nullable public Direction mount() {
        // A lock takes precedence over the stored mount.
        return locked != null ? locked : mount;
    }

    /**
     * Maps mount, locked and axis through the supplied operators so they follow a transform of the
     * block; fields that are null stay null.
     */
    public void turned(UnaryOperator<Direction> side, UnaryOperator<Vec3> vector) {
        if (mount != null) mount = side.apply(mount);
        if (locked != null) locked = side.apply(locked);
        if (axis != null) {
            // The axis is widened to a double Vec3 for the operator and stored back as floats.
            Vec3 v = vector.apply(new Vec3(axis.x(), axis.y(), axis.z()));
            axis = new Vector3f((float) v.x, (float) v.y, (float) v.z);
        }
        changed();
    }

    @Nullable public Direction locked() {
        return locked;
    }

    public void setLocked(@Nullable Direction side) {
        locked = side;
        changed();
    }

    public int restOffset() {
        return restOffset;
    }

    public boolean inArm() {
        // Either the stored arm flag or an ARM limb mode makes the joint count as part of an arm;
        // for modal joints only the stored flag can, since their limb mode reads as LEG.
        return inArm || limbMode() == LimbMode.ARM;
    }

    public void setInArm(boolean a) {
        if (a == inArm) return;
        inArm = a;
        changed();
    }

    public boolean still() {
        return still;
    }

    public void setStill(boolean s) {
        still = s; changed();
    }

    public int restOffset2() {
        return restOffset2;
    }

    public int setRestOffset2(int offset) {
        // Same clamp as setRestOffset: 120 becomes 90 and -200 becomes -90, and the clamped value
        // is returned.
        int clamped = Math.max(-MAX_POSE, Math.min(MAX_POSE, offset));
        restOffset2 = clamped; changed(); return clamped;
    }

    /** Returns the clamped offset. */
    public int setRestOffset(int offset) {
        int clamped = Math.max(-MAX_POSE, Math.min(MAX_POSE, offset));
        restOffset = clamped; changed(); return clamped;
    }

    public void setChild(@Nullable UUID child, @Nullable Vec3 axis, @Nullable Direction mount) {
        // Axes count as equal when their squared distance is below 1e-6, that is closer than 0.001
        // apart, which absorbs rounding from the double-to-float conversion.
        boolean sameAxis = axis == null ? this.axis == null : this.axis != null
                && this.axis.distanceSquared((float) axis.x, (float) axis.y, (float) axis.z) < 1e-6f;
        // Returns without marking or syncing when nothing changed, so repeated calls with the same
        // values send no updates.
        if (Objects.equals(child, this.child) && sameAxis && mount == this.mount) return;
        this.child = child;
        this.axis = axis == null ? null : new Vector3f((float) axis.x, (float) axis.y, (float) axis.z);
        this.mount = mount;

        changed();
    }

    public void sendData() {
        // Re-announcing the unchanged block state with UPDATE_ALL makes the server send this
        // entity's update packet to clients tracking the chunk.
        if (level != null && !level.isClientSide) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // clientPacket true leaves out the WalkerCopy save step.
        write(tag, registries, true);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet is built from getUpdateTag, so clients receive the same fields as in the
        // initial chunk sync.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        read(tag, registries, true);
    }

    @Override
    public void onDataPacket(Connection net, ClientboundBlockEntityDataPacket packet, HolderLookup.Provider registries) {
        // Both sync paths read with clientPacket true, matching how the tag was written.
        read(packet.getTag(), registries, true);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // A full save passes clientPacket false, which also runs the schematic save step.
        write(tag, registries, false);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        read(tag, registries, false);
    }

    private void changed() {
        // setChanged flags the entity for saving; the block update that syncs clients is sent only
        // on the server.
        setChanged();
        if (level != null && !level.isClientSide) sendData();
    }

    public void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        // Only one mode is stored under ScrollValue: the joint mode for modal joints, the limb
        // mode otherwise.
        tag.putInt("ScrollValue", modal() ? jointMode.ordinal() : limbMode.ordinal());
        if (child != null) tag.putUUID("child", child);
        if (!clientPacket) {
            WalkerCopy.schematicJoint(tag, SubLevelSchematicSerializationContext.Type.SAVE);
        }
        if (axis != null) {
            tag.putFloat("ax", axis.x);
            tag.putFloat("ay", axis.y);
            tag.putFloat("az", axis.z);
        }
        if (mount != null) tag.putByte("mount", (byte) mount.get3DDataValue());
        // Default values are left out (offsets of 0, default slack, colour -1, false flags); read
        // restores those same defaults when a key is missing.
        if (restOffset != 0) tag.putInt("offset", restOffset);
        if (restOffset2 != 0) tag.putInt("offset2", restOffset2);
        if (locked != null) tag.putByte("lock", (byte)locked.get3DDataValue());
        if (inArm) tag.putBoolean("arm", true);
        if (still) tag.putBoolean("still", true);
        for (int i = 0; i < cords.length; ++i) if (cords[i] != null) tag.putUUID("cord" + i, cords[i]);
        for (int i = 0; i < paths.size(); ++i) if (!paths.get(i).isEmpty()) {
            ListTag ps = new ListTag();
            // Each path node is written as a UUID int-array tag, which is the element type read
            // asks for.
            for (UUID node : paths.get(i)) ps.add(NbtUtils.createUUID(node));
            tag.put("path" + i, ps); }
        for (int i = 0; i < slack.length; ++i) if (slack[i] != CordLinks.DEFAULT_SLACK) tag.putFloat("slack" + i, slack[i]);
        for (int i = 0; i < colour.length; ++i) if (colour[i] != -1) tag.putInt("colour" + i, colour[i]);
        for (int i = 0; i < links.length; ++i) if (links[i]) tag.putBoolean("link" + i, true);
        if (spirit != null) tag.putUUID("spirit", spirit);

    }

    public void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        // WalkerCopy.placedIds runs before any field is read, and only for saves and loads, not
        // for network syncs.
        if (!clientPacket) WalkerCopy.placedIds(tag);

        if (tag.contains("ScrollValue")) {
            int mode = tag.getInt("ScrollValue");
            // floorMod keeps any stored number inside each enum's range; for example, ScrollValue
            // -1 with the two LimbMode values gives index 1, ARM.
            this.jointMode = JointMode.values()[Math.floorMod(mode, JointMode.values().length)];
            this.limbMode = LimbMode.values()[Math.floorMod(mode, LimbMode.values().length)];

        }
        if (!clientPacket) {
            WalkerCopy.schematicJoint(tag, SubLevelSchematicSerializationContext.Type.PLACE);
        }
        // Apart from spirit, each field is overwritten even when its key is absent, so a missing
        // key resets it to null, 0 or false.
        child = tag.hasUUID("child") ? tag.getUUID("child") : null;
        axis = tag.contains("ax") ? new Vector3f(tag.getFloat("ax"), tag.getFloat("ay"), tag.getFloat("az")) : null;
        mount = tag.contains("mount") ? Direction.from3DDataValue(tag.getByte("mount")) : null;
        // Clamp rest offsets to the allowed pose range.
        restOffset = Math.max(-MAX_POSE, Math.min(MAX_POSE, tag.getInt("offset")));
        restOffset2 = Math.max(-MAX_POSE, Math.min(MAX_POSE, tag.getInt("offset2")));
        locked = tag.contains("lock") ? Direction.from3DDataValue(tag.getByte("lock")) : null;
        inArm = tag.getBoolean("arm");
        this.still = tag.getBoolean("still");

        for (int i = 0; i < cords.length; ++i) cords[i] = tag.hasUUID("cord" + i) ? tag.getUUID("cord" + i) : null;
        for (int i = 0; i < paths.size(); ++i) {
            List<UUID> ids = new ArrayList<>();
            // A missing path key yields an empty list, so that port's path becomes empty.
            for (Tag entry : tag.getList("path" + i, Tag.TAG_INT_ARRAY)) ids.add(NbtUtils.loadUUID(entry));
            this.paths.set(i, List.copyOf(ids)); }
        // Loaded slack passes through CordLinks.clampSlack; missing keys get the default.
        for (int i = 0; i < slack.length; ++i) slack[i] = tag.contains("slack" + i) ? CordLinks.clampSlack(tag.getFloat("slack" + i)) : CordLinks.DEFAULT_SLACK;

        for (int i = 0; i < colour.length; ++i) colour[i] = tag.contains("colour" + i) ? tag.getInt("colour" + i) : -1;
        for (int i = 0; i < links.length; ++i) links[i] = tag.getBoolean("link" + i);
        // spirit is only assigned when present, so an existing id survives a tag without one.
        if (tag.hasUUID("spirit")) spirit = tag.getUUID("spirit");

        // Registration runs after every field is loaded, so CordLinks is given the newly read cord
        // and spirit ids.
        CordLinks.register(this, cords);
        if (spirit != null) CordLinks.register(this, new UUID[]{spirit});
    }

}
