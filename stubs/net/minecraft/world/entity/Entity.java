// Stand-in for Minecraft 1.21.1 (with NeoForge's persistent data): anything that lives in a level (Entity).
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private final EntityType<?> type;
    private final int id = ENTITY_COUNTER.incrementAndGet();
    private Level level;
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    protected UUID uuid = UUID.randomUUID();
    public int tickCount;
    private boolean shiftKeyDown;
    private boolean onGround;
    @Nullable private RemovalReason removalReason;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData = new CompoundTag();

    public Entity(EntityType<?> type, Level level) { this.type = type; this.level = level; }

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }

    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public Vec3 position() { return position; }
    public BlockPos blockPosition() { return BlockPos.containing(position.x, position.y, position.z); }
    public void setPos(double x, double y, double z) { position = new Vec3(x, y, z); }
    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot); setXRot(xRot);
    }
    public void teleportTo(double x, double y, double z) { moveTo(x, y, z, yRot, xRot); }
    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }
    public void setDeltaMovement(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }

    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    /**
     * Wraps the yaw and clamps the pitch on every set, while Minecraft's setters store the angle
     * as given and only moveTo wraps and clamps.
     */
    public void setYRot(float yRot) { this.yRot = yRot % 360.0F; }
    public void setXRot(float xRot) { this.xRot = Mth.clamp(xRot % 360.0F, -90.0F, 90.0F); }
    public Direction getDirection() { return Direction.fromYRot(yRot); }
    public Vec3 getLookAngle() { return calculateViewVector(xRot, yRot); }
    /**
     * The partial tick is ignored here and in getEyePosition and getRopeHoldPosition, where
     * Minecraft interpolates from the previous tick.
     */
    public Vec3 getViewVector(float partialTick) { return calculateViewVector(xRot, yRot); }
    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        double p = Math.toRadians(xRot), y = Math.toRadians(-yRot);
        return new Vec3(Math.sin(y) * Math.cos(p), -Math.sin(p), Math.cos(y) * Math.cos(p));
    }
    public float getEyeHeight() { return type.getHeight() * 0.85F; }
    public double getEyeY() { return position.y + getEyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(position.x, getEyeY(), position.z); }
    public Vec3 getEyePosition(float partialTick) { return getEyePosition(); }
    public Vec3 getRopeHoldPosition(float partialTick) { return position.add(0, getEyeHeight() * 0.7, 0); }
    public AABB getBoundingBox() {
        double w = type.getWidth() / 2.0;
        return new AABB(position.x - w, position.y, position.z - w, position.x + w, position.y + type.getHeight(), position.z + w);
    }
    public double distanceToSqr(Entity other) { return distanceToSqr(other.position()); }
    public double distanceToSqr(Vec3 pos) { return position.distanceToSqr(pos); }
    public double distanceToSqr(double x, double y, double z) { return position.distanceToSqr(x, y, z); }

    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }

    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { shiftKeyDown = down; }
    public boolean isSpectator() { return false; }

    public boolean isRemoved() { return removalReason != null; }
    public void remove(RemovalReason reason) { setRemoved(reason); }
    /**
     * Only records the reason, whereas Minecraft also notifies the level so the entity leaves the
     * world.
     */
    public void setRemoved(RemovalReason reason) { if (removalReason == null) removalReason = reason; }
    public void discard() { remove(RemovalReason.DISCARDED); }
    public boolean isAlive() { return !isRemoved(); }

    public void tick() {
        tickCount++;
    }

    // NeoForge IEntityExtension: data kept with the entity and saved under "NeoForgeData".
    public CompoundTag getPersistentData() { return persistentData; }

    public Component getName() { return Component.translatable(type.getDescriptionId()); }
    public void sendSystemMessage(Component message) {}
    /**
     * Plays nothing, unlike Minecraft.
     */
    public void playSound(SoundEvent sound, float volume, float pitch) {}

    @Nullable public final String getEncodeId() {
        ResourceLocation id = EntityType.getKey(type);
        return type.canSerialize() && id != null ? id.toString() : null;
    }
    public boolean saveAsPassenger(CompoundTag tag) {
        String id = getEncodeId();
        if (isRemoved() || id == null) return false;
        tag.putString("id", id);
        saveWithoutId(tag);
        return true;
    }
    /**
     * Writes only these keys, while Minecraft also saves fall distance, fire, air, custom name and
     * more.
     */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        ListTag pos = new ListTag();
        pos.add(DoubleTag.valueOf(position.x)); pos.add(DoubleTag.valueOf(position.y)); pos.add(DoubleTag.valueOf(position.z));
        tag.put("Pos", pos);
        ListTag motion = new ListTag();
        motion.add(DoubleTag.valueOf(deltaMovement.x)); motion.add(DoubleTag.valueOf(deltaMovement.y)); motion.add(DoubleTag.valueOf(deltaMovement.z));
        tag.put("Motion", motion);
        ListTag rot = new ListTag();
        rot.add(FloatTag.valueOf(yRot)); rot.add(FloatTag.valueOf(xRot));
        tag.put("Rotation", rot);
        tag.putBoolean("OnGround", onGround);
        tag.putUUID("UUID", uuid);
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) list.add(StringTag.valueOf(t));
            tag.put("Tags", list);
        }
        if (!persistentData.isEmpty()) tag.put("NeoForgeData", persistentData.copy());
        addAdditionalSaveData(tag);
        return tag;
    }
    public void load(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", Tag.TAG_DOUBLE);
        ListTag motion = tag.getList("Motion", Tag.TAG_DOUBLE);
        ListTag rot = tag.getList("Rotation", Tag.TAG_FLOAT);
        if (pos.size() == 3) setPos(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
        if (motion.size() == 3) setDeltaMovement(motion.getDouble(0), motion.getDouble(1), motion.getDouble(2));
        if (rot.size() == 2) { setYRot(rot.getFloat(0)); setXRot(rot.getFloat(1)); }
        onGround = tag.getBoolean("OnGround");
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        tags.clear();
        ListTag list = tag.getList("Tags", Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) tags.add(list.getString(i));
        persistentData = tag.contains("NeoForgeData", Tag.TAG_COMPOUND) ? tag.getCompound("NeoForgeData").copy() : new CompoundTag();
        readAdditionalSaveData(tag);
    }
    protected void readAdditionalSaveData(CompoundTag tag) {}
    protected void addAdditionalSaveData(CompoundTag tag) {}

    @Override public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", x=" + getX() + ", y=" + getY() + ", z=" + getZ() + "]";
    }

    public enum RemovalReason { DISCARDED }
}
