package dev.torbevia.content;

import dev.torbevia.ModContent;
import dev.torbevia.client.JetSounds;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * State of one mounting point. The hull follows the blockstate rotations from
 * {@link JetMountBlock}; the engine yaws and pitches about a hull-local anchor.
 */
public class JetMountBlockEntity extends BlockEntity implements JetSource {
    /** Aim step, degrees. */
    public static final int STEP = 15;

    /** Hull-local point the engine swings around. */
    private static final Vector3f ANCHOR = new Vector3f(8f / 16f, 0.5f, 3f / 16f);

    /** What's seated in this hull. */
    public enum Attachment { NONE, JET, SPIKE }

    private Attachment attachment = Attachment.NONE;
    /** Constraint holding the spike to what it grips, if any. */
    public @Nullable PhysicsConstraintHandle grab;
    /** Whether the spike is currently holding on. */
    private boolean gripping;
    /** Spike extension, 0 retracted to 0.5 extended — animates toward {@code gripping}. */
    public float spikeTime, spikeTimeOld;

    public boolean hasEngine() { return attachment == Attachment.JET; }

    public boolean hasSpike() { return attachment == Attachment.SPIKE; }

    public Attachment attachment() { return attachment; }

    public void setAttachment(Attachment attachment) {
        // Any change away from SPIKE releases an existing grip and its constraint.
        if (attachment != Attachment.SPIKE) letGo();
        this.attachment = attachment;
        changed();
    }

    public boolean gripping() { return gripping; }

    /** Take over {@code handle} as the spike's hold, releasing any previous one. */
    public void holdWith(PhysicsConstraintHandle handle) {
        // The old constraint is removed first, so two holds never coexist.
        letGo();
        grab = handle;
        gripping = true;
        changed();
    }

    /** Release the hold and remove its constraint. */
    public void letGo() {
        // A handle that is no longer valid is dropped without calling remove.
        if (grab != null && grab.isValid()) grab.remove();
        grab = null;
        // Syncs only when the grip state actually changes.
        if (gripping) { gripping = false; changed(); }
    }

    @Override
    public void setRemoved() {
        // the constraint goes with the block
        if (level != null && !level.isClientSide && grab != null && grab.isValid()) grab.remove();
        super.setRemoved();
    }
    private int yaw, pitch;

    /** Game time until which the engine fires. */
    private long firingUntil = Long.MIN_VALUE;
    /** Plume strength, eased on the client. */
    public float jetPower, jetPowerOld;

    /** Client-side smoothed aim so the nozzle eases to new angles instead of snapping. */
    private float shownYaw, shownPitch, shownYawOld, shownPitchOld;
    private boolean shownSet;

    public JetMountBlockEntity(BlockPos pos, BlockState state) {
        super(ModContent.JET_MOUNT_BE.get(), pos, state);
    }

    public int yaw() { return yaw; }

    public int pitch() { return pitch; }

    /** Rotate the engine by whole steps, wrapping yaw into (-180, 180]. */
    public void aim(int yawSteps, int pitchSteps) {
        // Example: yaw 180 plus one step gives 195, which wraps to -165. Pitch at 90 plus a step
        // stays 90.
        int y = yaw + yawSteps * STEP;
        while (y > 180) y -= 360;
        while (y <= -180) y += 360;
        yaw = y;
        // pitch is clamped to -90..90
        this.pitch = Math.max(-90, Math.min(90, pitch + pitchSteps * STEP));
        changed();
    }

    /** Keep the engine firing until game time {@code until}. */
    public void fire(long until) {
        this.firingUntil = until;
        changed();
    }

    public boolean firing() {
        // With no level, or with the Long.MIN_VALUE default, the engine never fires.
        return level != null && level.getGameTime() < firingUntil;
    }

    /** Transform of the engine model frame under {@code state} — hull plus aim. */
    public Matrix4f engineTransform(BlockState state) {
        return engineTransform(state, yaw, pitch);
    }

    /** Engine transform for rendering, using the smoothed aim interpolated by {@code pt}. */
    public Matrix4f shownTransform(BlockState state, float pt) {
        // Interpolates the short way round. For example, old 170 and new -175 give dy -345, which
        // becomes 15.
        float dy = shownYaw - shownYawOld;
        if (dy > 180f) dy -= 360f;
        if (dy < -180f) dy += 360f;
        return engineTransform(state,
                shownYawOld + dy * pt,
                shownPitchOld + (shownPitch - shownPitchOld) * pt);
    }

    public static Matrix4f engineTransform(BlockState state, float yaw, float pitch) {
        // Steps apply to a point in reverse order. The model's (0.5,1,0.5) goes to the origin, is
        // laid on its side, then pitched, yawed, moved to ANCHOR, and finally hull-rotated about
        // the cell centre.
        return new Matrix4f()
                // hull: the blockstate rotations about the cell centre
                .translate(0.5f, 0.5f, 0.5f)
                .rotateY((float) Math.toRadians(-JetMountBlock.rotY(state)))
                .rotateX((float) Math.toRadians(-JetMountBlock.rotX(state)))
                .translate(-0.5f, -0.5f, -0.5f)
                // engine: yaw then pitch about the anchor, then lay the model on its side
                .translate(ANCHOR)
                .rotateY((float) Math.toRadians(yaw))
                .rotateX((float) Math.toRadians(pitch))
                .rotateX(-(float) Math.toRadians(90))
                .translate(-0.5f, -1f, -0.5f);
    }

    /** Unit axis the thrust acts along — the model's -y under the engine transform. */
    public Vec3 nozzleAxis() {
        Vector3f d = engineTransform(getBlockState())
                .transformDirection(new Vector3f(0, -1, 0)).normalize();
        return new Vec3(d.x, d.y, d.z);
    }

    /** World position of the nozzle's centre — plume origin and thrust point. */
    @Override
    public Vec3 nozzlePlot() {
        Vector3f p = engineTransform(getBlockState())
                .transformPosition(new Vector3f(0.5f, 0, 0.5f));
        return Vec3.atLowerCornerOf(worldPosition).add(p.x, p.y, p.z);
    }

    /** JetSource: plume strength interpolated between ticks. */
    @Override
    public float jetPower(float pt) {
        return jetPowerOld + (jetPower - jetPowerOld) * pt;
    }

    void clientTick() {
        // On the first tick the shown aim snaps to the real aim, so a freshly loaded mount does
        // not swing in from 0.
        if (!shownSet) {
            shownYaw = shownYawOld = yaw;
            shownPitch = shownPitchOld = pitch;
            shownSet = true;
        }
        shownYawOld = shownYaw;
        shownPitchOld = shownPitch;
        float dy = yaw - shownYaw;
        while (dy > 180f) dy -= 360f;
        while (dy < -180f) dy += 360f;
        // Covers 30% of the remaining angle each tick.
        shownYaw += dy * 0.3f;
        // Old is shifted by the same 360, so the delta in shownTransform stays small across the
        // wrap.
        if (shownYaw > 180f) {
            shownYaw -= 360f;
            shownYawOld -= 360f;
        } else if (shownYaw <= -180f) {
            shownYaw += 360f;
            shownYawOld += 360f;
        }
        shownPitch += (pitch - shownPitch) * 0.3f;
        jetPowerOld = jetPower;
        // Ramps to full in 3 ticks (3 × 0.34 is at least 1) and fades from full in about 13 ticks.
        jetPower = firing() ? Math.min(1f, jetPower + 0.34f) : Math.max(0f, jetPower - 0.08f);
        spikeTimeOld = spikeTime;
        // 10 ticks between retracted and fully extended.
        spikeTime = gripping ? Math.min(0.5f, spikeTime + 0.05f) : Math.max(0f, spikeTime - 0.05f);
        if (jetPower > 0f) JetSounds.tick(this);
    }

    private void changed() {
        setChanged();
        if (level != null && !level.isClientSide)
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putString("attachment", attachment.name());
        tag.putBoolean("gripping", gripping);
        tag.putInt("yaw", yaw);
        tag.putInt("pitch", pitch);
        tag.putLong("firing", firingUntil);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        Attachment a = Attachment.NONE;
        if (tag.contains("attachment")) {
            // An unknown name leaves the hull empty instead of failing the load.
            try { a = Attachment.valueOf(tag.getString("attachment")); }
            catch (IllegalArgumentException ignored) {}
        } else if (tag.getBoolean("engine")) {
            a = Attachment.JET; // older saves only stored an engine flag
        }
        attachment = a;
        gripping = tag.getBoolean("gripping");
        yaw = tag.getInt("yaw");
        pitch = tag.getInt("pitch");
        // A missing key means the engine never fires, the same as a new mount.
        firingUntil = tag.contains("firing") ? tag.getLong("firing") : Long.MIN_VALUE;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The update tag carries the full saved state, so the client sees attachment, grip, aim
        // and firing time.
        return saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
