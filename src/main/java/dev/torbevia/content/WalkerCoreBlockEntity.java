package dev.torbevia.content;

import dev.torbevia.TorbeVia;
import dev.torbevia.walker.BuiltLegAssembler;
import dev.torbevia.walker.BuiltLegDriver;
import dev.torbevia.walker.LegRuntime;
import dev.torbevia.walker.LimbInertia;
import dev.torbevia.walker.TerrainProbe;
import dev.torbevia.walker.WalkerBrain;
import dev.torbevia.walker.WalkerCargo;
import dev.torbevia.walker.WalkerDeferred;
import dev.torbevia.walker.WalkerFold;
import dev.torbevia.walker.WalkerFrame;
import dev.torbevia.walker.WalkerPhysics;
import dev.torbevia.walker.WalkerRemnants;
import dev.torbevia.walker.WalkerTracker;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public class WalkerCoreBlockEntity extends BlockEntity implements BlockEntitySubLevelActor, WalkerHost {
  @Override public WalkerCoreBlockEntity walker() { return this; }

  /** The walker core behind a block entity, whatever it's named. Behaviour ports through
   *  {@link WalkerHost}. */
  @Nullable public static WalkerCoreBlockEntity of(@Nullable BlockEntity blockEntity) {
    // Null or any block entity that is not a WalkerHost gives null.
    return blockEntity instanceof WalkerHost host ? host.walker() : null;
  }

  /** The walker core at a block position, whatever it's named. */
  @Nullable public static WalkerCoreBlockEntity at(@Nullable net.minecraft.world.level.BlockGetter level, BlockPos pos) {
    // A null level gives null without a lookup.
    return level == null ? null : of(level.getBlockEntity(pos));
  }
  /** Every walker core this client has loaded, registered in {@link #onLoad}. Weakly held so a
   *  core dropped from the world falls out on its own. */
  public static final java.util.Set<WalkerCoreBlockEntity> CLIENT_LOADED =
      java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

  @Override
  public void onLoad() {
    super.onLoad();
    // Only the client side registers, so server cores never enter this set.
    if (level != null && level.isClientSide) {
      CLIENT_LOADED.add(this);
    }
  }

  /** The assembled legs (and arms) of this walker. */
  public final List<LegRuntime> legs = new ArrayList<>();
  /** Cargo riding the walker, plus the runtime constraint handles holding it in the world or parked. */
  public final Map<UUID, WalkerCargo.Carried> carried = new LinkedHashMap<>();
  public final List<PhysicsConstraintHandle> worldHolds = new ArrayList<>();
  public final List<PhysicsConstraintHandle> parkWelds = new ArrayList<>();
  /** Assigned on first need; see {@link #walkerId()}. */
  @Nullable private UUID walkerId;
  /** Contact filters; see {@link BuiltLegDriver#ensureContactFilters}. */
  public final List<PhysicsConstraintHandle> crossFilters = new ArrayList<>();

  // ========================================================================== state
  public boolean parked;
  public boolean flying;
  /** True while the player is holding the ascend key with flight on. */
  public boolean flightKeyHeld;
  /** Launch velocity of the active jet dash; null otherwise. */
  @Nullable public org.joml.Vector3d dashVelocity;
  /** Ticks of dash travel carried into a landing. */
  public int dashCarry;
  /** Earliest tick the next dash may start. */
  public long dashReadyAt;
  /** Edge detector for the dash keys. */
  public boolean dashKeyHeld;
  /** Edge detector for the grab key. */
  public boolean grabKeyHeld;
  /** Dash charge while the dash key is held, 0..1. */
  public double dashCharge;
  /** Orderly mid-air shutdown in progress. */
  public boolean jetsStopping;
  /** Current jet thrust fraction, 0..1. */
  public double jetPower;
  /** Smoothed body tilts + last speed in flight. */
  public double flightPitch, flightRoll, lastFlightSpeed;
  /** Jet jump in progress. */
  public boolean jetJump;
  public int jetJumpTicks;
  /** Fuel debt accrued from fractional lava burning. */
  public double fuelOwed;
  /** Lava consumed, in milli-buckets. */
  public long lavaBurnt;

  /** Buffered lava fuel, in milli-buckets. */
  public static final int LAVA_CAPACITY = 4000;
  public final net.neoforged.neoforge.fluids.capability.templates.FluidTank lavaTank =
      new net.neoforged.neoforge.fluids.capability.templates.FluidTank(LAVA_CAPACITY, stack -> stack.is(net.minecraft.world.level.material.Fluids.LAVA)) {
        @Override protected void onContentsChanged() {
          // The change is only flagged here; tick() sends the throttled update.
          lavaChanged = true;
          setChanged();
        }
      };
  /** Set when the tank's fuel changes so the next {@link #tick} re-syncs clients. Throttled to
   *  once every 10 ticks. */
  private boolean lavaChanged;
  /** WORLD frame up of the surface the walker stands on. */
  public final Vector3d surfaceUp = new Vector3d(0.0, 1.0, 0.0);
  /** Rotation from the world frame to the surface frame. */
  public final Quaterniond toSurface = new Quaterniond();
  public double frameScale = 1.0;
  /** WORLD frame, like {@link #surfaceUp}. */
  @Nullable public org.joml.Vector3d targetUp;
  public boolean climbing;
  /** "Armor Up" mode. */
  public boolean spikesArmed;
  /** Suction grips switched off; saved. */
  public boolean suctionOff;
  public int unheldTicks;
  /** Surface check is rate-limited: the next tick it may run. */
  public long nextSurfaceCheck;
  @Nullable public Quaterniond hullOrientation;
  /** Whether the surface frame is the world frame. */
  public boolean upright() { return WalkerFrame.isWorld(toSurface); }
  /** Ground-hover height target. */
  public double hoverHeight = 3.5;
  public double heightOffset;
  /** Held driving keys from the input packet. */
  public int input;
  /** Time of the last input packet. */
  public long lastInputTime;
  public double throttle, strafe;
  public int idleTicks;
  public int stepCount;
  /** Self-balancing: fewer than three walking legs, or at most four that all have planar gaits. */
  public boolean selfBalancing() {
    // Arms are skipped. For example, two walking legs give true, four planar legs give true, and
    // four with one non-planar give false. Five or more walking legs always give false, and a
    // walker with no legs counts as self-balancing.
    int walking = 0; boolean allPlanar = true;
    for (LegRuntime leg : legs) {
      if (leg.arm) continue;
      walking++; allPlanar &= leg.gait().planar();
    }
    return walking < 3 || (walking <= 4 && allPlanar);
  }
  public int gear = 1;
  /** How far the off-phase legs lag. */
  public double gaitLag;
  /** Whether the contact filters are in place. */
  public boolean jointsReady;
  /** Structure fingerprint of the last seen segment set. */
  public long structureSignature;
  /** Underside sample points of the hull; null when not yet known. */
  @Nullable public List<Vec3> undersides;
  public long undersideSignature;
  public double hullClearance = Double.MAX_VALUE;
  /**
   * -1 means no baseline has been recorded yet; see tickOnSubLevel.
   */
  public int seenEdits = -1;

  /** The remnant-adoption check runs once. */
  private boolean remnantChecked;
  public boolean folded;
  public long splitSignature;

  /** A scan/adoption is queued: hold off re-queueing until it runs. */
  public boolean rebuildQueued;

  // ========================================================================== mouse feel
  public double leanRollTarget, leanPitchTarget;
  public double mouseTurn;
  public double mouseTurnRate;
  public int mouseTurnTicks;

  public double leanRoll, leanPitch;
  public double urgency;
  public double motionRoll;
  public double motionBob;
  public double motionPitch;
  public double motionYaw;
  public double motionBank;
  public double motionDip;
  public double reachSink;
  public final double[] gaitBody = new double[8];
  public Vec3 supportShift = Vec3.ZERO;
  public Vector3d hullVelocity;
  public Vector3d hullSpin;
  public final Vector3d hullAccel = new Vector3d();
  public final Vector3d hullTurnAccel = new Vector3d();
  public int urgencyCause;
  public double skated;
  public int lostFooting, blockedTotal, letGo;
  public int airSteps;
  /** Last footstep tick. */
  public long lastFootstep = Long.MIN_VALUE / 2;
  public int unsupportedTicks;
  public boolean tippingOver;
  public int backSteps;
  public double turnRate;
  public double turnLimit = 1;
  /** Consecutive checks with segment bodies missing. */
  public int missingChecks;
  public long swingTicksTotal;
  public double swingHeightTotal;
  public int recoverTicks;
  public double lastFallSpeed;
  public double parkDrop;
  public double parkGoal;
  public boolean parkFrozen;
  public int parkSettled;
  /** Normalized load; synced to clients. */
  public double load = 1;
  /** Total mass of the assembly. */
  public double totalMass;
  public int unpoweredTicks;
  public boolean spreadForParked;
  /** The horizontal velocity the gait demands; synced to clients. */
  public final org.joml.Vector3d targetVelocity = new org.joml.Vector3d();
  public double heightError;
  public double groundFallRate;
  public double desiredYaw;
  /** Held yaw in the air; NaN = not yet seeded. */
  public double airYaw = Double.NaN;
  public boolean yawInitialised;
  public double yawRate;
  public int stanceCount;
  public double friction = 1;
  public boolean comSupported = true;
  public double supportScale = 1.0;
  @Nullable public Vec3 supportPoint;
  public boolean jumpCharging;
  public double jumpCharge;
  public int jumpAim;
  public double jumpVelocity;
  @Nullable public Vec3 jumpPush;
  // ========================================================================== procedural rest
  public int airTicks;
  public double crouch;
  public double gallopPhase;
  /** WORLD support-plane normal. */
  public final org.joml.Vector3d terrainNormal = new org.joml.Vector3d(0, 1, 0);

  protected WalkerCoreBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
    super(type, pos, state);
  }

  /** Drive speed commanded to each assembled leg motor. */
  public float driveSpeed() { return 256.0F; }

  /** Tell clients this core's state changed. */
  public void sendData() {
    if (level != null && !level.isClientSide) {
      var state = getBlockState();
      level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_ALL);
    }
  }

  /** Same payload as {@link #write} (with {@code clientPacket} so the schematic-copy hooks no-op). */
  @Override
  public net.minecraft.nbt.CompoundTag getUpdateTag(net.minecraft.core.HolderLookup.Provider registries) {
    var tag = new net.minecraft.nbt.CompoundTag();
    // clientPacket true skips the schematic hook here and lets read() apply the client-only
    // fields.
    write(tag, registries, true);
    return tag;
  }

  @Override
  public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> getUpdatePacket() {
    return net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket.create(this);
  }

  @Override
  public void handleUpdateTag(net.minecraft.nbt.CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries) {
    // Both client paths read with clientPacket true, matching getUpdateTag.
    read(tag, registries, true);
  }

  @Override
  public void onDataPacket(net.minecraft.network.Connection connection,
      net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket packet,
      net.minecraft.core.HolderLookup.Provider registries) {
    read(packet.getTag(), registries, true);
  }

  @Override
  protected void saveAdditional(net.minecraft.nbt.CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries) {
    super.saveAdditional(tag, registries);
    // Saves pass clientPacket false, so the schematic hook runs. read() with false skips
    // targetVelocity, heightError, gaitLag, gear, stanceCount and load, even though write() stores
    // them.
    write(tag, registries, false);
  }

  @Override
  protected void loadAdditional(net.minecraft.nbt.CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries) {
    super.loadAdditional(tag, registries);
    read(tag, registries, false);
  }

  // ---- the walker's saved identity ----

  /** Assigns the identity the first time any part of the system needs it. From then on it's
   *  saved like any NBT. */
  public UUID walkerId() {
    // The id is created lazily and setChanged marks it for saving; after that it comes back
    // through read().
    if (walkerId == null) { walkerId = UUID.randomUUID(); setChanged(); }
    return walkerId;
  }

  /** The walker wearing a saved identity, if its chunk is loaded and the identity still matches
   *  (the tracker names the spot; the spot must self-confirm). */
  @Nullable
  public static WalkerCoreBlockEntity linked(MinecraftServer server, UUID walkerId) {
    var at = WalkerTracker.find(walkerId);
    if (at == null) return null;
    ServerLevel level = server.getLevel(at.level());
    var core = level == null ? null : at(level, at.pos());
    // The tracker can be stale, so the core at the tracked spot must carry the same id. The field
    // is compared directly, so a core with no id never matches and is not given one.
    return core != null && walkerId.equals(core.walkerId) ? core : null;
  }

  /** The walking legs ({@code !arm}). */
  public List<LegRuntime> walking() {
    // A new list is built on each call, in the same order as legs.
    List<LegRuntime> out = new ArrayList<>(legs.size());
    for (LegRuntime leg : legs) if (!leg.arm) out.add(leg);
    return out;
  }

  /** Assembled = it has legs. */
  public boolean isAssembled() { return !legs.isEmpty(); }

  // ========================================================================== gameplay

  /** Block-entity ticker: holds an assembled walker that sits outside any sub-level, and re-syncs
   *  the lava level. */
  public void tick() {
    // Only on the server, only when assembled, and only when not inside a sub-level; inside one,
    // sable$tick does the work instead.
    if (level instanceof net.minecraft.server.level.ServerLevel sl
        && !legs.isEmpty() && Sable.HELPER.getContaining(sl, worldPosition) == null) {
      BuiltLegDriver.holdInWorld(this, sl);
    }
    // throttled: a pipe feed changes the tank constantly, and sendData is a full block update
    if (lavaChanged && level != null && !level.isClientSide && level.getGameTime() % 10 == 0) { lavaChanged = false; sendData(); }
  }

  /** Whether this core may adopt a remnant sub-level (the first-tick check in {@link #sable$tick}). */
  protected boolean mayAdopt() { return true; }

  /** The body's forward direction (its block state's FACING). */
  public Direction facing() {
    return getBlockState().getValue(SimpleFacingBlock.FACING);
  }

  /** Whether this walker has power. True by default. */
  public boolean isPowered() { return true; }

  public void setLegs(List<LegRuntime> legs) {
    this.legs.clear();
    this.legs.addAll(legs);
    // Counts are recomputed after replacing the list, and setChanged marks the new legs for
    // saving.
    LegRuntime.countLegs(this.legs);
    setChanged();
  }

  // ========================================================================== input

  public double analogDrive = 1.0;
  public double analogTurn = 1.0;
  /** Latched drive keys. */
  public int latchedInput;
  public int manualLimb;
  public int manualUp, manualFwd, limbSeenUp, limbSeenFwd;
  public float pilotYaw;

  /** Client → server: keys plus analog drive and turn, each clamped to {@code [0,1]}. */
  public void receiveAnalog(int keys, double drive, double turn, long gameTime) {
    // receiveInput resets both analog values to 1, so the clamped values must be assigned after
    // it.
    receiveInput(keys, gameTime);
    analogDrive = Math.max(0, Math.min(1, drive));
    analogTurn = Math.max(0, Math.min(1, turn));
  }

  public void receiveInput(int keys, long gameTime) {
    // Plain key packets always mean full drive and turn.
    analogDrive = 1;
    analogTurn = 1;
    // bit 0x80000 marks a latched packet: only the latched key bits are kept
    latchedInput = (keys & WalkerBrain.KEY_LATCH) != 0 ? keys & WalkerBrain.LATCH_KEEP : 0;
    input = (keys & WalkerBrain.KEY_LATCH) != 0 ? latchedInput : keys;
    lastInputTime = gameTime;
  }

  public void receiveLimb(int limb, int up, int fwd) {
    manualLimb = limb;
    manualUp = up;
    manualFwd = fwd;
  }

  // ========================================================================== mouse feel

  /** Adds a mouse turn step, clamped to {@code [-1,1]}. */
  public void receiveTurn(double step) {
    // Steps accumulate and saturate: 0.8 + 0.5 gives 1, not 1.3.
    mouseTurn = Math.max(-1, Math.min(1, mouseTurn + step));
  }
  public void receiveLean(double roll, double pitch) {
    leanRollTarget = roll;
    leanPitchTarget = pitch;
  }

  // ========================================================================== navigation

  public void setLoad(double load) {
    // only re-sync on a meaningful change
    if (Math.abs(load - this.load) < 0.05) return;
    // The compare is against the stored value, so repeated small drifts of under 0.05 each never
    // land. For example, 1.0 followed by 1.04 keeps 1.0, while 1.05 is accepted.
    this.load = load;
    loadChanged();
  }

  /** Hook fired when {@link #load} actually changes (after the no-op threshold). Default: re-sync
   *  clients. */
  protected void loadChanged() {
    if (level != null && !level.isClientSide) {
      sendData();
    }
  }

  public void syncToClients() { if (level != null && !level.isClientSide) { setChanged(); sendData(); } }

  // ========================================================================== SableBE tick

  public void sable$tick(ServerSubLevel subLevel) {
    // Enter and leave bracket the tick in finally, so an exception cannot leave the deferred state
    // entered. The elapsed time is still counted.
    WalkerDeferred.enterActorTick();
    long start = System.nanoTime();
    try {
      tickOnSubLevel(subLevel);
    } finally {
      NANOS.add(System.nanoTime() - start);
      WalkerDeferred.leaveActorTick();
    }
  }

  private void tickOnSubLevel(ServerSubLevel subLevel) {
    // Holds and welds are released before the validity check. Once the core ticks on a sub-level
    // they no longer apply, even if the sub-level is invalid.
    if (!worldHolds.isEmpty()) BuiltLegDriver.releaseWorldHolds(this);
    if (!parkWelds.isEmpty()) BuiltLegDriver.releaseParkWelds(this);
    if (subLevel.isRemoved() || !BuiltLegDriver.valid(subLevel)) return;
    // walkerId() assigns an identity here if the core has none, so a ticking core always gets
    // tracked by id, even one that yields below: a connector steering a vessel is linked by its own.
    if (level != null) WalkerTracker.trackId(walkerId(), level, worldPosition);
    // Only an unassembled core yields, and only to a different core that is still live and has
    // legs. This keeps two cores from driving one sub-level.
    if (legs.isEmpty()) {
      // another, assembled core already drives this sub-level
      BlockPos other = WalkerTracker.coreOf(subLevel);
      WalkerCoreBlockEntity core = other != null && !other.equals(worldPosition) && level != null
          ? at(level, other) : null;
      if (core != null && !core.isRemoved() && !core.legs.isEmpty()) return;
    }
    // This is checked before track() below, so the message logs only when the tracker has no core
    // for the sub-level yet.
    if (WalkerTracker.coreOf(subLevel) == null) {
      TorbeVia.LOGGER.info("Walker core at {} ticking on sub-level {} (pose {})",
          worldPosition, subLevel.getUniqueId(), subLevel.logicalPose().position());
    }
    WalkerTracker.track(subLevel, worldPosition);
    if (!(level instanceof ServerLevel server)) return;
    // Adoption is tried once per core instance, since remnantChecked is not saved. It runs
    // deferred, and rebuildQueued stops the rest of the tick logic until it has run.
    if (legs.isEmpty() && !remnantChecked && mayAdopt()) {
      remnantChecked = true;
      rebuildQueued = true;
      WalkerDeferred.later(() -> {
        rebuildQueued = false;
        // The deferred work runs later, so the core and the sub-level may be gone by then and are
        // re-checked.
        if (!isRemoved() && !subLevel.isRemoved()) WalkerRemnants.adopt(this, server, subLevel);
      });
      return;
    }
    if (rebuildQueued) return;
    // An unassembled core goes on only when splitIfFolded reports true.
    if (legs.isEmpty() && !WalkerFold.splitIfFolded(this, server, subLevel)) return;
    // -1 means no baseline yet. The first pass records the current edits, signature and mass, so
    // the first 10-tick check does not rescan.
    if (seenEdits == -1) {
      seenEdits = BuiltLegAssembler.edits();
      structureSignature = BuiltLegDriver.signature(this, server, subLevel);
      totalMass = BuiltLegDriver.totalMass(this, server, subLevel);
    }
    // Runs every 10 game ticks. While segment bodies are missing, up to seven checks in a row just
    // wait; the eighth goes ahead anyway. At 10 ticks per check, that is roughly 80 ticks before a
    // rescan is forced.
    if (level.getGameTime() % 10 == 0) {
      long signature = BuiltLegDriver.signature(this, server, subLevel);
      // wait a few checks for missing segment bodies before rescanning
      boolean waiting = BuiltLegDriver.missingBodies(this, server) > 0 && ++missingChecks < 8;
      if (!waiting) missingChecks = 0;
      if (!waiting && (signature != structureSignature || BuiltLegAssembler.edits() != seenEdits)) {
        // The edit count is read before deferring. Edits that arrive while the rescan is queued
        // still differ from seenEdits afterwards and trigger another rescan.
        int edits = BuiltLegAssembler.edits();
        rebuildQueued = true;
        WalkerDeferred.later(() -> {
          rebuildQueued = false;
          // The baselines move only when the rescan reports success. A failed rescan is retried on
          // the next 10-tick check.
          if (!isRemoved() && !subLevel.isRemoved() && BuiltLegAssembler.rescan(this, server, subLevel)) {
            seenEdits = edits;
            structureSignature = BuiltLegDriver.signature(this, server, subLevel);
          }
        });
      }
      // Mass is not recomputed while waiting on missing bodies, so the last full value is kept.
      if (!waiting) totalMass = BuiltLegDriver.totalMass(this, server, subLevel);
    }
    // Retried every tick until the filters are in place, then refreshed every 40 ticks.
    if (!jointsReady || level.getGameTime() % 40 == 0) {
      jointsReady = BuiltLegDriver.ensureContactFilters(this, server);
    }
    BuiltLegDriver.updateActualFeet(this, server);
    for (LegRuntime leg : legs) {
      // A foot's kind is resolved once per leg, and only when its block is loaded. The point
      // sampled is half a block above footPlot. Any block that is not a LegFootBlock counts as
      // NORMAL.
      if (leg.built.footKindKnown) continue;
      BlockPos foot = BlockPos.containing(leg.built.footPlot.x, leg.built.footPlot.y + 0.5, leg.built.footPlot.z);
      if (!server.isLoaded(foot)) continue;
      leg.built.footKind = server.getBlockState(foot).getBlock() instanceof LegFootBlock footBlock ? footBlock.kind
          : LegFootBlock.Kind.NORMAL;
      leg.built.footKindKnown = true;
    }
    // the walker's own segments and cargo are ignored by terrain probes
    Set<UUID> own = new HashSet<>();
    for (LegRuntime leg : legs) own.addAll(leg.built.segments);
    // Cargo is updated before its keys are added, so the ignore set matches the cargo after this
    // tick's update.
    WalkerCargo.update(this, subLevel);
    WalkerCargo.updateGrips(this);
    own.addAll(carried.keySet());
    // The ignore filter applies only for the duration of the brain tick.
    TerrainProbe.withIgnored(sub -> own.contains(sub.getUniqueId()), () -> WalkerBrain.tick(this, subLevel));
  }

  public Iterable<SubLevel> sable$getLoadingDependencies() {
    return BuiltLegDriver.segments(this);
  }

  public void sable$physicsTick(ServerSubLevel subLevel, RigidBodyHandle handle, double timeStep) {
    if (subLevel.isRemoved() || !handle.isValid()) return;
    long start = System.nanoTime();
    // The body substep runs first. The leg solve, limb inertia and cargo substep follow only when
    // assembled, and cargo takes the leg substep's result.
    WalkerPhysics.substep(this, subLevel, handle, timeStep);
    if (!legs.isEmpty() && level != null) {
      BuiltLegDriver.solve(this, subLevel, level.getGameTime());
      LimbInertia.step(this, subLevel, timeStep);
      WalkerCargo.substep(this, subLevel, BuiltLegDriver.substep(this, subLevel, timeStep), timeStep);
    }
    // Time is added only when the early return was not taken.
    NANOS.add(System.nanoTime() - start);
  }

  /** Time spent in this walker's ticks, in nanoseconds. */
  public static final java.util.concurrent.atomic.LongAdder NANOS = new java.util.concurrent.atomic.LongAdder();

  @Override
  public void setRemoved() {
    super.setRemoved();
    // invalidate() runs after super, releasing physics state and dropping the tracked position.
    invalidate();
  }

  /** Drop all physics state and forget the tracked position. */
  public void invalidate() {
    BuiltLegDriver.releaseAll(this);
    BuiltLegDriver.releaseWorldHolds(this);
    jointsReady = false;
    WalkerTracker.forget(worldPosition);
  }

  /** The hull is being destroyed: store its sub-level as a remnant. */
  public void destroy() {
    // Only an assembled server core that sits inside a server sub-level stores a remnant.
    if (legs.isEmpty() || !(level instanceof ServerLevel sl)) return;
    SubLevel hull = Sable.HELPER.getContaining(sl, worldPosition);
    if (hull instanceof ServerSubLevel living) WalkerRemnants.store(sl, living, this);
  }

  // ========================================================================== nbt

  public void write(net.minecraft.nbt.CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries, boolean clientPacket) {
    tag.put("legs", saveLegs());
    tag.putBoolean("parked", parked);
    // Written only when nonzero; on read a missing key gives 0.
    if (latchedInput != 0) tag.putInt("latchedInput", latchedInput);
    tag.putBoolean("flying", flying);
    tag.putBoolean("suctionOff", suctionOff);
    tag.put("lava", lavaTank.writeToNBT(registries, new net.minecraft.nbt.CompoundTag()));
    tag.putDouble("hover", hoverHeight);
    tag.putDouble("upX", surfaceUp.x); tag.putDouble("upY", surfaceUp.y); tag.putDouble("upZ", surfaceUp.z);
    if (walkerId != null) tag.putUUID("walkerId", walkerId);
    tag.putDouble("heightOffset", heightOffset);
    tag.putDouble("seekX", targetVelocity.x); tag.putDouble("seekZ", targetVelocity.z);
    tag.putDouble("hErr", heightError);
    tag.putDouble("lag", gaitLag);
    tag.putInt("gear", gear);
    tag.putInt("stance", stanceCount);
    tag.putDouble("load", load);
    if (!clientPacket) {
      // schematic-copy hook, saves only
      dev.torbevia.walker.WalkerCopy.schematicCore(tag, dev.ryanhcode.sable.api.schematic.SubLevelSchematicSerializationContext.Type.SAVE);
    }
  }

  public void read(net.minecraft.nbt.CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries, boolean clientPacket) {
    if (!clientPacket) dev.torbevia.walker.WalkerCopy.schematicCore(tag, dev.ryanhcode.sable.api.schematic.SubLevelSchematicSerializationContext.Type.PLACE);
    // A missing list reads as empty, which leaves the walker unassembled.
    loadLegs(tag.getList("legs", net.minecraft.nbt.Tag.TAG_COMPOUND));
    parked = tag.getBoolean("parked");
    latchedInput = tag.getInt("latchedInput");
    flying = tag.getBoolean("flying");
    suctionOff = tag.getBoolean("suctionOff");
    lavaTank.readFromNBT(registries, tag.getCompound("lava"));
    // Without the key, the current hover height, 3.5 by default, is kept.
    if (tag.contains("hover")) hoverHeight = tag.getDouble("hover");
    if (tag.contains("upY")) {
      surfaceUp.set(tag.getDouble("upX"), tag.getDouble("upY"), tag.getDouble("upZ"));
      // A near-zero vector, with a squared length under 1e-6, falls back to world up before
      // normalising, so the normalise step does not produce NaN.
      if (surfaceUp.lengthSquared() < 1e-6) surfaceUp.set(0, 1, 0);
      surfaceUp.normalize();
      // toSurface is recomputed only when the tag carries an up vector.
      toSurface.set(WalkerFrame.toSurface(surfaceUp));
    }
    if (tag.hasUUID("walkerId")) walkerId = tag.getUUID("walkerId");
    heightOffset = tag.getDouble("heightOffset");
    if (clientPacket) {
      targetVelocity.set(tag.getDouble("seekX"), 0, tag.getDouble("seekZ"));
      heightError = tag.getDouble("hErr");
      gaitLag = tag.getDouble("lag");
      gear = tag.getInt("gear");
      stanceCount = tag.getInt("stance");
      // keep the current load when the packet carries none
      if (tag.contains("load")) load = tag.getDouble("load");
    }
  }

  public net.minecraft.nbt.ListTag saveLegs() {
    net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
    for (LegRuntime leg : legs) list.add(leg.save());
    return list;
  }

  public void loadLegs(net.minecraft.nbt.ListTag list) {
    legs.clear();
    for (net.minecraft.nbt.Tag t : list) {
      // The cast holds because the list was read as TAG_COMPOUND. Legs that fail to load are
      // dropped.
      LegRuntime leg = LegRuntime.load((net.minecraft.nbt.CompoundTag) t);
      if (leg != null) legs.add(leg);
    }
    // Counts are recomputed after every reload, as in setLegs.
    LegRuntime.countLegs(legs);
  }

}
