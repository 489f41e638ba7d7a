package dev.torbevia.content;

import dev.torbevia.ModContent;
import dev.torbevia.walker.BuiltLegAssembler;
import dev.torbevia.walker.LegRuntime;
import dev.torbevia.walker.WalkerBrain;
import dev.torbevia.walker.WalkerRemnants;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The Allay Vessel: a connector hub powered by the allay kept inside it. A playing jukebox nearby
 * recharges it. With legs built and no big-cord hub steering it, it walks on its own: towards a
 * player holding an amethyst shard, otherwise on random whims. Without legs it supplies the hub at
 * the other end of its big cord.
 */
public class AllayVesselBlockEntity extends ConnectorBlockEntity {

	/** The most power the vessel holds. */
	public static final int MAX_POWER = 12_000;
	/** Power gained per tick while music is heard. */
	public static final int MUSIC_POWER = 2;
	/** Power one shard is worth. */
	public static final int SHARD_POWER = 2_400;

	@Nullable private CompoundTag allay;
	private int power;
	private boolean music;

	/** The nearest playing jukebox found at the last check; only client packets carry it. */
	@Nullable private BlockPos musicAt;

	@Nullable
	public BlockPos musicAt() { return musicAt; }

	/** Whether a song is being heard. */
	public boolean listening() { return musicAt != null; }

	/** The direction this vessel walks, taken from the steering hub; null keeps the block's own facing. */
	@Nullable private Direction walkFacing;

	/**
	 * Marks the block changed but does not sync; callers sync when clients must see the new
	 * facing.
	 */
	public void setWalkFacing(Direction facing) {
		walkFacing = facing;
		setChanged();
	}

	@Override
	public Direction facing() {
		return walkFacing != null ? walkFacing : super.facing();
	}

	/** Spirits of the modal leg joints found at the last look, synced to clients. */
	private List<UUID> spectral = List.of();
	private int whimTicks, whimKeys;
	public List<UUID> spectral() { return spectral; }

	/**
	 * Refreshes {@link #spectral}: with legs built, the joints inside the walker's bodies; otherwise,
	 * when not on a sub-level, the joints the assembler finds around this block.
	 */
	public void findJoints() {
		if (level == null || level.isClientSide) return;
		List<UUID> now = List.of();
		// On a sub-level with no legs the list becomes empty.
		if (!(legs.isEmpty())) now = jointsOfBodies();
		else if (Sable.HELPER.getContaining(level, worldPosition) == null) {
			// on the ground: the joints the assembler finds around this block
			List<UUID> ids = new java.util.ArrayList<>();
			for (BlockPos p : BuiltLegAssembler.joints((ServerLevel) level, worldPosition))
				if (level.getBlockEntity(p) instanceof LegJointBlockEntity j && j.modal()) ids.add(j.spirit());
			now = List.copyOf(ids);
		}
		// List equality is order-sensitive; clients are synced only on a difference.
		if (!now.equals(spectral)) {
			spectral = now;
			syncToClients();
		}
	}

	/** Modal joints inside the hull and the leg segment bodies; the old list if there is no container. */
	private List<UUID> jointsOfBodies() {
		// Without a server sub-level container the previous list is kept, so nothing is synced.
		if (!(level instanceof ServerLevel server)
				|| !(SubLevelContainer.getContainer(server) instanceof ServerSubLevelContainer container))
			return spectral;
		// Each body is scanned once, and insertion order keeps the result stable, because
		// findJoints compares lists in order and syncs on any difference.
		java.util.Set<UUID> bodies = new java.util.LinkedHashSet<>();
		if (Sable.HELPER.getContaining(level, worldPosition) instanceof dev.ryanhcode.sable.sublevel.SubLevel hull)
			bodies.add(hull.getUniqueId());
		for (LegRuntime leg : legs) bodies.addAll(leg.built.segments);
		List<UUID> ids = new java.util.ArrayList<>();
		for (UUID id : bodies) {
			if (!(container.getSubLevel(id) instanceof dev.ryanhcode.sable.sublevel.ServerSubLevel body) || body.isRemoved())
				continue;
			dev.ryanhcode.sable.companion.math.BoundingBox3ic box = body.getPlot().getBoundingBox();
			// scan the loaded chunks covering the body's plot
			for (int cx = box.minX() >> 4; cx <= box.maxX() >> 4; cx++)
				for (int cz = box.minZ() >> 4; cz <= box.maxZ() >> 4; cz++) {
					// getChunkNow never loads a chunk; joints in unloaded chunks are missed until
					// a later look.
					var chunk = server.getChunkSource().getChunkNow(cx, cz);
					if (chunk == null) continue;
					for (var be : chunk.getBlockEntities().values()) {
						BlockPos p = be.getBlockPos();
						// A chunk can hold block entities outside the plot, so each one is checked
						// against the box.
						if (be instanceof LegJointBlockEntity j && j.modal()
								&& p.getX() >= box.minX() && p.getX() <= box.maxX()
								&& p.getY() >= box.minY() && p.getY() <= box.maxY()
								&& p.getZ() >= box.minZ() && p.getZ() <= box.maxZ()) ids.add(j.spirit());
					}
				}
		}
		return List.copyOf(ids);
	}

	private double whimDrive = 1.0, whimTurn = 1.0; public static final String POWER_KEY = "let_it_walk:power";
	private double spentOwed;
	private boolean selfDriving, setOff;
	public boolean parkedFromHub;

	public AllayVesselBlockEntity(BlockPos pos, BlockState state) {
		super(ModContent.ALLAY_VESSEL_BE.get(), pos, state);
	}

	/** An allay's stored power, clamped; full if it was never set. */
	public static int powerOf(Entity allay) {
		CompoundTag kept = allay.getPersistentData();
		// An allay that never stored power counts as full; stored values are clamped to
		// 0..MAX_POWER.
		return kept.contains(POWER_KEY) ? Math.max(0, Math.min(MAX_POWER, kept.getInt(POWER_KEY))) : MAX_POWER;
	}

	public boolean hasAllay() { return allay != null; }
	public int power() { return power; }
	@Nullable
	public CompoundTag allay() { return allay; }

	/** Stores the allay with its power, clamped; no allay means no power. */
	public void setAllay(@Nullable CompoundTag allay, int power) {
		this.allay = allay;
		this.power = allay == null ? 0 : Math.max(0, Math.min(MAX_POWER, power));
		syncToClients();
	}

	/**
	 * Spend power; false when there is none. Fractions are carried over between calls rather than
	 * lost, and clients are synced only on running out or every 40 ticks.
	 */
	public boolean spend(double amount) {
		// Returns false only with no allay or no power left; a call that takes nothing whole still
		// returns true. Spending 0.3 a call takes nothing for three calls (0.9 owed), then 1 on
		// the fourth, leaving 0.2 owed.
		if (allay == null || power <= 0) return false;
		spentOwed += amount;
		int whole = (int) spentOwed;
		if (whole > 0) {
			spentOwed -= whole;
			power = Math.max(0, power - whole);
			// Syncs only on a call that took a whole unit, so a 40th tick that takes nothing is
			// not synced.
			if (power == 0 || level != null && level.getGameTime() % 40 == 0) syncToClients();
		}
		return true;
	}

	/** Adds power up to the maximum; ignored without an allay. */
	public void feed(int amount) {
		if (allay == null) return;
		power = Math.min(MAX_POWER, power + amount);
		syncToClients();
	}

	/** Ticks on a sub-level only while legs are built or remnants of the walker are waiting. */
	@Override
	public void sable$tick(dev.ryanhcode.sable.sublevel.ServerSubLevel subLevel) {
		if (!legs.isEmpty() || (level instanceof ServerLevel server && WalkerRemnants.waiting(server, subLevel.getUniqueId())))
			super.sable$tick(subLevel);
	}

	/** Powered while it holds a charged allay and hears no music. */
	@Override
	public boolean isPowered() { return allay != null && power > 0 && musicAt == null; }

	@Override
	public void tick() {
		// The client runs only the base tick; the server path below never calls it.
		if (level == null || level.isClientSide) { super.tick(); return; }
		tickWalker();
		// Offset 7 keeps this off the multiples of 40, when the music check and power syncs run.
		if (level.getGameTime() % 40 == 7) findJoints();
		// The walker and joint lookup run before this, so an empty vessel still does both.
		if (allay == null) return; // empty vessel
		// ambient allay sounds: more often while listening, lower pitched as the power runs out
		if (level.random.nextInt(musicAt != null ? 90 : 240) == 0) {
			Vec3 at = worldCentre();
			// Fraction of power used: pitch drops by up to 30% when empty, e.g. half power gives
			// 0.5 and a 0.85 factor.
			float spent = 1 - power / (float) MAX_POWER;
			level.playSound(null, at.x, at.y, at.z,
					musicAt != null ? SoundEvents.ALLAY_AMBIENT_WITH_ITEM : SoundEvents.ALLAY_AMBIENT_WITHOUT_ITEM,
					net.minecraft.sounds.SoundSource.NEUTRAL, 0.6F,
					(0.9F + 0.2F * level.random.nextFloat()) * (1.0F - 0.3F * spent));
		}
		// the ear: a jukebox near enough is what recharges it
		if (level.getGameTime() % 40 == 0) {
			BlockPos heard = hearsMusic();
			music = heard != null;
			if (!java.util.Objects.equals(heard, musicAt)) { musicAt = heard; syncToClients(); }
		}
		// Music charges every tick between checks: at 2 a tick an empty vessel fills in 6000
		// ticks.
		if (music && power < MAX_POWER) {
			power = Math.min(MAX_POWER, power + MUSIC_POWER);
			if (level.getGameTime() % 40 == 0) syncToClients();
		}
		if (!legs.isEmpty()) {
			// follow the steering hub's facing
			ConnectorBlockEntity steering = bigCordHub();
			if (steering != null && steering.facing() != facing()) {
				setWalkFacing(steering.facing());
				syncToClients();
				BuiltLegAssembler.markEdited();
			}
			spendPower(this);
			ConnectorBlockEntity hub = bigCordHub();
			// no hub steering: undo a park the hub made and walk on its own
			if (hub == null || !controlledBy(hub)) {
				// A park the hub did not make is left in place.
				if (parked && parkedFromHub) {
					parked = false;
					parkedFromHub = false;
					syncToClients();
				}
				wander();
			}
		} else {
			// no legs: supply the hub at the other end of the big cord
			UUID cord = cord(CordLinks.BIG_PORT);
			CordLinks.End end = cord == null ? null : CordLinks.other(this, cord);
			// Another vessel at the far end is never supplied.
			if (end != null && end.be() instanceof ConnectorBlockEntity hub && !(hub instanceof AllayVesselBlockEntity)) hub.supplied(this);
		}
	}

	/** The nearest jukebox playing a record within 6 blocks across and 4 up or down; null if none. */
	@Nullable
	private BlockPos hearsMusic() {
		BlockPos best = null; double bestD = Double.MAX_VALUE;
		BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
		// Every block in the 13 x 9 x 13 box around the vessel is checked.
		for (int x = -6; x <= 6; x++) for (int y = -4; y <= 4; y++) for (int z = -6; z <= 6; z++) {
			m.setWithOffset(worldPosition, x, y, z);
			BlockState s = level.getBlockState(m);
			if (s.getBlock() instanceof net.minecraft.world.level.block.JukeboxBlock
					&& s.getValue(net.minecraft.world.level.block.JukeboxBlock.HAS_RECORD)
					&& level.getBlockEntity(m) instanceof net.minecraft.world.level.block.entity.JukeboxBlockEntity box
					&& box.getSongPlayer().isPlaying() && m.distSqr(worldPosition) < bestD) {
				bestD = m.distSqr(worldPosition);
				// m is reused on every step, so the hit is copied.
				best = m.immutable();
			}
		}
		return best;
	}

	/** Drives itself: towards a player within 20 blocks holding an amethyst shard, otherwise on
	 *  random whims. Does nothing while unpowered. */
	private void wander() {
		long time = level.getGameTime();
		// Hearing music also counts as unpowered, so a vessel beside a playing jukebox stands
		// still while it charges.
		if (!isPowered()) return;
		Vec3 here = worldCentre();
		Player lure = level.getNearestPlayer(here.x, here.y, here.z, 20,
				e -> e instanceof Player p && p.isHolding(net.minecraft.world.item.Items.AMETHYST_SHARD) && !p.isSpectator());
		// A lure within 5 blocks is ignored and the whims carry on.
		if (lure != null && lure.position().distanceTo(here) > 5) {
			Vec3 fwd = worldForward();
			Vec3 to = lure.position().subtract(here);
			// Signed angle from forward to the lure in the horizontal plane: atan2 of the cross
			// product's y part over the dot product, within -pi..pi.
			double angle = Math.atan2(fwd.x * to.z - fwd.z * to.x, fwd.x * to.x + fwd.z * to.z);
			int keys = 256;
			// Walks forward only within 1.2 radians of the lure and turns only beyond 0.15, so a
			// lure straight ahead gives walking alone and one behind gives turning alone.
			if (Math.abs(angle) < 1.2) keys |= WalkerBrain.KEY_FORWARD;
			// A positive angle sets key 8, a negative one key 4.
			if (Math.abs(angle) > 0.15) keys |= angle > 0 ? WalkerBrain.KEY_RIGHT : WalkerBrain.KEY_LEFT;
			// Zeroed so a fresh whim is picked on the first tick after the lure is lost.
			whimTicks = 0;
			drive(keys, 0.8, Math.min(1, Math.abs(angle)), time);
			return;
		}
		if (--whimTicks <= 0) {
			// a new whim; the very first one always walks
			var r = level.random;
			// setOff is never saved, so the first whim after loading walks too.
			float pick = setOff ? r.nextFloat() : 0;
			setOff = true;
			// Odds per whim: 55% walk, 20% turn, 25% rest. A walk lasts 60 to 179 ticks, a turn 20
			// to 59, a rest 40 to 139.
			if (pick < 0.55F) { // walk, sometimes turning
				whimKeys = WalkerBrain.KEY_FORWARD | (r.nextFloat() < 0.4F ? (r.nextBoolean() ? WalkerBrain.KEY_LEFT : WalkerBrain.KEY_RIGHT) : 0);
				whimTicks = 60 + r.nextInt(120);
				whimDrive = 0.4 + 0.5 * r.nextDouble();
				whimTurn = 0.2 + 0.5 * r.nextDouble();
			} else if (pick < 0.75F) { // turn
				whimKeys = r.nextBoolean() ? WalkerBrain.KEY_LEFT : WalkerBrain.KEY_RIGHT;
				whimTicks = 20 + r.nextInt(40);
				whimDrive = 1;
				whimTurn = 0.4 + 0.4 * r.nextDouble();
			} else { // rest
				whimKeys = 0;
				whimTicks = 40 + r.nextInt(100);
			}
		}
		// A rest sends no keys at all, not even 256.
		drive(whimKeys == 0 ? 0 : whimKeys | 256, whimDrive, whimTurn, time);
	}

	/**
	 * The hub at the other end of this vessel's big cord (frequency 12), unless it is another vessel.
	 */
	@Nullable
	public ConnectorBlockEntity bigCordHub() {
		UUID id = cord(CordLinks.BIG_PORT);
		CordLinks.End end = id == null ? null : CordLinks.other(this, id);
		return end != null && end.be() instanceof ConnectorBlockEntity hub && !(hub instanceof AllayVesselBlockEntity) ? hub : null;
	}

	/** Whether the given hub is the one on this vessel's big cord. */
	public boolean controlledBy(ConnectorBlockEntity hub) {
		// Identity comparison; a null hub is never the controller.
		return hub != null && bigCordHub() == hub;
	}

	/** The joints of the spirits last found; empty while a big cord hub is attached. */
	public java.util.List<LegJointBlockEntity> ownJoints() {
		if (bigCordHub() != null) return java.util.List.of();
		java.util.Set<BlockPos> wired = java.util.Set.of();
		java.util.List<LegJointBlockEntity> out = new java.util.ArrayList<>();
		for (UUID id : spectral) {
			if (CordLinks.byId(level, id) instanceof LegJointBlockEntity j && !wired.contains(j.getBlockPos()))
				out.add(j);
		}
		return out;
	}

	/** Drives the vessel as if by its own will. */
	public void steer(int keys, double walk, double turn, long time) { drive(keys, walk, turn, time); }

	/** The only way input gets through: {@link #receiveInput} passes it on only while selfDriving. */
	private void drive(int keys, double walk, double turn, long time) {
		// receiveAnalog is expected to reach receiveInput, which passes keys on only while this
		// flag is set.
		selfDriving = true;
		receiveAnalog(keys, walk, turn, time);
		selfDriving = false;
	}

	@Override
	public void receiveInput(int keys, long time) {
		// Input from anywhere but drive is dropped.
		if (selfDriving) super.receiveInput(keys, time);
	}

	public Vec3 worldCentre() {
		SubLevel sub = Sable.HELPER.getContaining(level, worldPosition);
		Vec3 c = Vec3.atCenterOf(worldPosition);
		return sub != null ? sub.logicalPose().transformPosition(c) : c;
	}

	private Vec3 worldForward() {
		SubLevel sub = Sable.HELPER.getContaining(level, worldPosition);
		Vec3 f = Vec3.atLowerCornerOf(facing().getNormal());
		Vec3 w = sub != null ? sub.logicalPose().transformNormal(f) : f;
		Vec3 flat = new Vec3(w.x, 0, w.z);
		// Flattened to the horizontal; a forward that ends up almost vertical falls back to +Z.
		return flat.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : flat.normalize();
	}

	@Override
	public void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
		super.write(tag, registries, clientPacket);
		if (allay != null) tag.put("Allay", allay);
		tag.putInt("Power", power);
		// Saves never carry it, so after loading the server has no heard jukebox until the next
		// check.
		if (clientPacket && musicAt != null) tag.putLong("MusicAt", musicAt.asLong());
		if (walkFacing != null) tag.putByte("WalkFacing", (byte) walkFacing.get3DDataValue());
		// Omitted when empty; read then yields an empty list.
		if (!spectral.isEmpty()) {
			ListTag list = new ListTag();
			for (UUID id : spectral) list.add(NbtUtils.createUUID(id));
			tag.put("Spectral", list);
		}
	}

	@Override
	public void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
		super.read(tag, registries, clientPacket);
		allay = tag.contains("Allay") ? tag.getCompound("Allay") : null;
		// Clamped on load as well; power is 0 whenever there is no allay.
		power = allay == null ? 0 : Math.max(0, Math.min(MAX_POWER, tag.getInt("Power")));
		// only client packets carry it
		if (clientPacket) musicAt = tag.contains("MusicAt") ? BlockPos.of(tag.getLong("MusicAt")) : null;
		walkFacing = tag.contains("WalkFacing") ? Direction.from3DDataValue(tag.getByte("WalkFacing")) : null;
		java.util.List<UUID> ids = new java.util.ArrayList<>();
		// NbtUtils.createUUID writes int arrays, hence this list type.
		for (net.minecraft.nbt.Tag t : tag.getList("Spectral", net.minecraft.nbt.Tag.TAG_INT_ARRAY))
			ids.add(NbtUtils.loadUUID(t));
		spectral = List.copyOf(ids);
	}
}
