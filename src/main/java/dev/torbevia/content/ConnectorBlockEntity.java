package dev.torbevia.content;

import dev.torbevia.ModContent;
import dev.torbevia.WalkersConfig;
import dev.torbevia.walker.BuiltLegAssembler;
import dev.torbevia.walker.WalkerBrain;
import dev.torbevia.walker.WalkerCopy;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * A walker core with cord ports: it drives its own legs, or steers the allay vessel at the far end of its big cord,
 * from redstone and from control boards wired to it.
 */
public class ConnectorBlockEntity extends WalkerCoreBlockEntity {
    /** Twelve ordinary cord ports plus the big cord on port 12. */
    private final UUID[] cords = new UUID[CordLinks.HUB_SLOTS];
    /** Each cord's colour, or -1 for none. */
    private final int[] colour = new int[CordLinks.HUB_SLOTS];
    /** Whether each cord is marked as linked. */
    private final boolean[] links;
    /** How much slack each cord holds. */
    private final float[] slack;
    /** The path of each cord; empty for a straight cord. */
    private final List<List<UUID>> paths;

    /**
     * Out-of-range ports read as no colour rather than throwing, and the setters below ignore them
     * the same way.
     */
    public int colour(int port) { return port >= 0 && port < colour.length ? colour[port] : -1; }

    public void setColour(int port, int value) {
        if (port < 0 || port >= colour.length) return;
        colour[port] = value;
        setChanged();
        if (level != null && !level.isClientSide) sendData();
    }

    public boolean linked(int port) { return port >= 0 && port < links.length && links[port]; }

    public void setLinked(int port, boolean value) {
        if (port < 0 || port >= links.length) return;
        links[port] = value;
        setChanged();
        if (level != null && !level.isClientSide) sendData();
    }

    /**
     * An out-of-range port reads as the default slack of 0.22.
     */
    public float slack(int port) { return port >= 0 && port < slack.length ? slack[port] : CordLinks.DEFAULT_SLACK; }

    public void setSlack(int port, float value) {
        if (port < 0 || port >= slack.length) return;
        slack[port] = value;
        setChanged();
        if (level != null && !level.isClientSide) sendData();
    }

    /** The path of a cord, or empty if it hangs straight. */
    public List<UUID> path(int port) {
        return port >= 0 && port < paths.size() ? paths.get(port) : List.of();
    }

    public void setCord(int port, @Nullable UUID id, List<UUID> path) {
        // The path is copied and kept only while a cord is set; clearing the cord always empties
        // the path, whatever path was passed.
        if (port >= 0 && port < paths.size()) paths.set(port, id == null ? List.of() : List.copyOf(path));
        setCord(port, id);
    }

    public ConnectorBlockEntity(BlockPos pos, BlockState state) {
        super(ModContent.CONNECTOR_BLOCK_BE.get(), pos, state);
        Arrays.fill(colour, -1);
        links = new boolean[CordLinks.HUB_SLOTS];
        slack = new float[CordLinks.HUB_SLOTS];
        Arrays.fill(slack, CordLinks.DEFAULT_SLACK);
        paths = new ArrayList<>();
        for (int i = 0; i < CordLinks.HUB_SLOTS; i++) paths.add(List.of());
        // Start far enough back that a connector never reads as supplied before a vessel first supplies it.
        suppliedAt = Long.MIN_VALUE >> 1;
    }

    /** For subclasses that use a different block entity type. */
    protected ConnectorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        Arrays.fill(colour, -1);
        links = new boolean[CordLinks.HUB_SLOTS];
        slack = new float[CordLinks.HUB_SLOTS];
        Arrays.fill(slack, CordLinks.DEFAULT_SLACK);
        paths = new ArrayList<>();
        for (int i = 0; i < CordLinks.HUB_SLOTS; i++) paths.add(List.of());
        suppliedAt = Long.MIN_VALUE >> 1;
    }

    /** The allay vessel that last supplied this connector. */
    @Nullable private WeakReference<AllayVesselBlockEntity> supplier;
    /** The game time of the last supply. */
    private long suppliedAt;

    /** Called by an allay vessel feeding this connector. */
    void supplied(AllayVesselBlockEntity vessel) { supplier = new WeakReference<>(vessel); if (level != null) suppliedAt = level.getGameTime(); }

    /** The vessel supplying this connector, or null if none supplied it within the last few ticks. */
    @Nullable
    public AllayVesselBlockEntity allaySource() {
        var v = supplier == null ? null : supplier.get();
        if (v == null || v.isRemoved() || level == null) return null;
        // A supply lasts only 3 ticks: supplied at tick 100, this still answers at tick 103 and
        // returns null from tick 104, so a vessel must keep supplying.
        return level.getGameTime() - suppliedAt <= 3 ? v : null;
    }

    @Override public boolean isPowered() {
        // With allay power turned off, every connector counts as powered.
        if (!WalkersConfig.allayPower()) return true;
        var v = allaySource();
        // A vessel with power left still gives none while it is listening.
        return v != null && v.power() > 0 && !v.listening();
    }

    protected void spendPower(AllayVesselBlockEntity vessel) {
        // Small inputs below these thresholds count as standing still and cost nothing.
        boolean moving = Math.abs(throttle) > .05 || Math.abs(strafe) > .05 || Math.abs(yawRate) > .02;
        // Cost scales with load but never drops below 0.25: a load of 3 spends 0.75 per tick, a
        // load of 0.5 still spends 0.25.
        if (moving) vessel.spend(0.25 * Math.max(1.0, load));
    }

    /** The walker's forward side; null uses the block's own facing. */
    @Nullable private Direction forward;

    public void setForward(Direction side) {
        forward = side;
        setChanged();
        if (level != null && !level.isClientSide) sendData();
        BuiltLegAssembler.markEdited();
    }

    @Override public Direction facing() { return forward != null ? forward : super.facing(); }

    /** The allay vessel at the far end of this connector's big cord, if the big cord ends at one. */
    @Nullable
    public AllayVesselBlockEntity bigCordVessel() {
        var id = cord(CordLinks.BIG_PORT);
        var far = id == null ? null : CordLinks.other(this, id);
        // A vessel is itself a connector, so this check keeps a vessel from treating its own big
        // cord as a vessel to steer.
        return far != null && far.be() instanceof AllayVesselBlockEntity v && !(this instanceof AllayVesselBlockEntity)
                ? v : null;
    }

    /**
     * The core this connector drives: itself if it holds legs, otherwise the allay vessel at the far end of its big
     * cord, if that vessel has legs and answers to this connector.
     */
    @Nullable
    public WalkerCoreBlockEntity steered() {
        // Legs of its own win over the big cord, so a connector with legs never steers a vessel.
        if (!legs.isEmpty()) return this;
        var vessel = bigCordVessel();
        // The vessel must also accept this connector as its controller, or nothing is steered.
        return vessel != null && !vessel.legs.isEmpty() && vessel.controlledBy(this) ? vessel : null;
    }

    /** Only a vessel adopts walkers, unless allay power is turned off. */
    @Override protected boolean mayAdopt() { return this instanceof AllayVesselBlockEntity || !WalkersConfig.allayPower(); }

    @Override public void receiveInput(int keys, long time) {
        // A connector steering a vessel forwards its input there.
        var target = this instanceof AllayVesselBlockEntity ? this : steered();
        // Key input has no analog strength, so it reaches the vessel at full drive and full turn.
        if (target instanceof AllayVesselBlockEntity peer && target != this) peer.steer(keys, 1, 1, time);
        else super.receiveInput(keys, time);
    }

    @Override public void receiveAnalog(int keys, double drive, double turn, long time) {
        var target = this instanceof AllayVesselBlockEntity ? this : steered();
        if (target instanceof AllayVesselBlockEntity peer && target != this) peer.steer(keys, drive, turn, time);
        else super.receiveAnalog(keys, drive, turn, time);
    }

    /**
     * Subclasses can replace the base walker tick here and still keep the redstone driving in
     * tick().
     */
    protected void tickWalker() { super.tick(); }

    @Override public float driveSpeed() { return 256.0F; }

    /**
     * Drives the steered walker from redstone around the block and from control boards wired to it: each 0-15 signal
     * is a key's strength, opposite keys cancel, and a signal from below jumps.
     */
    @Override public void tick() {
        // The walker ticks even on the client and with nothing steered; only the redstone driving
        // below needs a steered core.
        tickWalker();
        if (level == null || level.isClientSide || steered() == null) return;
        var vessel = allaySource();
        // Power is spent only when this connector carries legs; steering a vessel over the big
        // cord spends nothing here.
        if (!legs.isEmpty() && vessel != null && WalkersConfig.allayPower())
            spendPower(vessel);
        var front = facing();
        var b = boardControls();
        int forward = Math.max(signal(front), b[ControlBoardBlockEntity.FORWARD]);
        int reverse = Math.max(signal(front.getOpposite()), b[ControlBoardBlockEntity.BACK]);
        int left = Math.max(signal(front.getCounterClockWise()), b[ControlBoardBlockEntity.LEFT]);
        int right = Math.max(signal(front.getClockWise()), b[ControlBoardBlockEntity.RIGHT]);
        int jump = Math.max(signal(Direction.DOWN), b[ControlBoardBlockEntity.JUMP]);
        boolean crab = b[ControlBoardBlockEntity.CRAB] > 0;
        boolean higher = b[ControlBoardBlockEntity.HIGHER] > 0;
        boolean lower = b[ControlBoardBlockEntity.LOWER] > 0;
        int strongest = Math.max(Math.max(forward, reverse), Math.max(Math.max(left, right), jump));
        // Once every input is off, send one last empty input, then leave the walker alone.
        if (strongest == 0 && !crab && !higher && !lower && !redstoneDriving) return;
        // Set true while any input is on, so the tick that finds everything off still sends one
        // empty input.
        redstoneDriving = strongest > 0 || crab || higher || lower;
        // Key bits: 1 forward, 2 back, 4 left, 8 right, 0x10 higher, 0x20 lower, 0x40 jump, 0x40000 sideways;
        // the gear sits from bit 8.
        int k = 0;
        double speed = 0, turn = 0;
        // Opposite keys subtract: forward 15 against reverse 10 leaves ahead 5, which is a third
        // of full speed.
        int ahead = forward - reverse, side = left - right;
        if (crab && side != 0) {
            // Crab mode: walk sideways, optionally forward or back as well.
            k |= (side > 0 ? WalkerBrain.KEY_LEFT : WalkerBrain.KEY_RIGHT) | WalkerBrain.KEY_CRAB;
            if (ahead != 0) k |= ahead > 0 ? WalkerBrain.KEY_FORWARD : WalkerBrain.KEY_BACK;
            // The stronger axis sets the speed: side 12 with ahead 6 gives 12 / 15 = 0.8.
            speed = (double) Math.max(Math.abs(ahead), Math.abs(side)) / 15;
        } else if (ahead != 0) {
            k |= ahead > 0 ? WalkerBrain.KEY_FORWARD : WalkerBrain.KEY_BACK;
            speed = (double) Math.abs(ahead) / 15;
            // Left or right while walking turns the walker.
            if (side != 0) { k |= side > 0 ? WalkerBrain.KEY_LEFT : WalkerBrain.KEY_RIGHT; turn = (double) Math.abs(side) / 15; }
        } else if (side != 0) {
            // Left or right alone walks sideways.
            k |= (side > 0 ? WalkerBrain.KEY_LEFT : WalkerBrain.KEY_RIGHT) | WalkerBrain.KEY_CRAB;
            speed = (double) Math.abs(side) / 15;
        }
        if (jump > 0) k |= WalkerBrain.KEY_JUMP;
        if (higher) k |= WalkerBrain.KEY_UP;
        if (lower) k |= WalkerBrain.KEY_DOWN;
        // Full signal is the top redstone gear; pick the lowest gear that reaches the wanted speed.
        speed *= WalkerBrain.GEAR_SPEED[REDSTONE_TOP_GEAR];
        // The 1e-9 margin keeps a speed that equals a gear's speed in that gear despite rounding.
        int gear = 0;
        while (gear < REDSTONE_TOP_GEAR && WalkerBrain.GEAR_SPEED[gear] < speed - 1.0e-9) gear++;
        k |= gear << WalkerBrain.GEAR_SHIFT;
        // Drive is the share of the chosen gear's speed, so a signal that lands exactly on a
        // gear's speed drives at 1.0.
        receiveAnalog(k, speed / WalkerBrain.GEAR_SPEED[gear], turn, level.getGameTime());
    }

    /** Whether redstone or a board drove the walker last tick. */
    private boolean redstoneDriving;

    /** The highest gear redstone driving uses. */
    public static final int REDSTONE_TOP_GEAR = 2;

    /** The redstone signal this block receives from a side, 0-15. */
    private int signal(Direction side) { return level.getSignal(worldPosition.relative(side), side); }

    /** The strongest control values from the control boards whose input port is wired to this connector. */
    private int[] boardControls() {
        int[] out = new int[ControlBoardBlockEntity.CONTROLS];
        // Only ports 0-11 are searched; the big cord on port 12 never supplies board controls.
        for (int cord = 0; cord < CordLinks.HUB_PORTS; cord++) {
            var id = cord(cord);
            var other = id == null ? null : CordLinks.other(this, id);
            if (other == null || !(other.be() instanceof ControlBoardBlockEntity board)) continue;
            // A board wired through one of its control ports is skipped; only its input port feeds
            // a connector.
            if (other.port() != ControlBoardBlockEntity.INPUT) continue;
            int[] c = board.controls();
            // Several boards combine by taking the strongest value per control, never a sum.
            for (int i = 0; i < out.length; i++) out[i] = Math.max(out[i], c[i]);
        }
        return out;
    }

    @Nullable public UUID cord(int port) {
        return port >= 0 && port < cords.length ? cords[port] : null;
    }

    public void setCord(int port, @Nullable UUID id) {
        if (port < 0 || port >= cords.length) return;
        // A vacated port resets its path, slack and colour.
        if (id == null) { paths.set(port, List.of()); slack[port] = CordLinks.DEFAULT_SLACK; colour[port] = -1; }
        cords[port] = id;
        // The whole cord array is registered again after every change, so the links always match
        // the ports.
        CordLinks.register(this, cords);
        setChanged();
        if (level != null && !level.isClientSide) sendData();
    }

    @Override public void onLoad() { super.onLoad(); CordLinks.register(this, cords); }

    @Override public void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        // Empty ports are left out, and read() turns a missing key back into null.
        for (int i = 0; i < cords.length; i++) if (cords[i] != null) tag.putUUID("cord" + i, cords[i]);
        for (int i = 0; i < paths.size(); i++) if (!paths.get(i).isEmpty()) {
            var list = new ListTag();
            for (var id : paths.get(i)) list.add(NbtUtils.createUUID(id));
            tag.put("path" + i, list);
        }
        // Values still at their defaults are not written; read() restores the defaults for missing
        // keys.
        for (int i = 0; i < slack.length; i++) if (slack[i] != CordLinks.DEFAULT_SLACK) tag.putFloat("slack" + i, slack[i]);
        for (int i = 0; i < colour.length; i++) if (colour[i] != -1) tag.putInt("colour" + i, colour[i]);
        for (int i = 0; i < links.length; i++) if (links[i]) tag.putBoolean("link" + i, true);
        if (forward != null) tag.putByte("Forward", (byte) forward.get3DDataValue());
    }

    @Override public void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        // Only a non-client read passes the tag to WalkerCopy.placedIds, and it does so before the
        // base class reads it.
        if (!clientPacket) WalkerCopy.placedIds(tag);
        super.read(tag, registries, clientPacket);
        // Every port is overwritten, so a port absent from the tag loses any cord it had.
        for (int i = 0; i < cords.length; i++) cords[i] = tag.hasUUID("cord" + i) ? tag.getUUID("cord" + i) : null;
        for (int i = 0; i < paths.size(); i++) {
            var list = new ArrayList<UUID>();
            for (var t : tag.getList("path" + i, Tag.TAG_INT_ARRAY))
                list.add(NbtUtils.loadUUID(t));
            paths.set(i, List.copyOf(list));
        }
        // Loaded slack is passed through CordLinks.clampSlack; the setter stores whatever it is
        // given.
        for (int i = 0; i < slack.length; i++) slack[i] = tag.contains("slack" + i) ? CordLinks.clampSlack(tag.getFloat("slack" + i)) : CordLinks.DEFAULT_SLACK;
        for (int i = 0; i < colour.length; i++) colour[i] = tag.contains("colour" + i) ? tag.getInt("colour" + i) : -1;
        for (int i = 0; i < links.length; i++) links[i] = tag.getBoolean("link" + i);
        // The forward side is stored as its 3D data value; a missing key falls back to the block's
        // own facing.
        forward = tag.contains("Forward") ? Direction.from3DDataValue(tag.getByte("Forward")) : null;
        CordLinks.register(this, cords);
    }
}
