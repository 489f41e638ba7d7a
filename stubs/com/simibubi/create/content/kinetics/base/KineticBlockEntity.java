// Stand-in for Create: a rotating block entity; speed and stress are plain fields.
package com.simibubi.create.content.kinetics.base;

import com.simibubi.create.api.stress.BlockStressValues;
import com.simibubi.create.content.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class KineticBlockEntity extends SmartBlockEntity implements IHaveGoggleInformation {
    protected float speed;
    protected boolean overStressed;
    protected float lastStressApplied;
    @Nullable protected KineticNetwork network;

    public KineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** The speed this block turns at: 0 while its network is overstressed. */
    public float getSpeed() { return overStressed ? 0 : speed; }

    /** The speed the network gives, overstressed or not. */
    public float getTheoreticalSpeed() { return speed; }

    public void setSpeed(float speed) { this.speed = speed; }

    public boolean isOverStressed() { return overStressed; }

    public void onSpeedChanged(float previousSpeed) {}

    public Block getStressConfigKey() { return getBlockState().getBlock(); }

    public float calculateStressApplied() {
        return (float) BlockStressValues.getImpact(getStressConfigKey());
    }

    public float calculateAddedStressCapacity() {
        return (float) BlockStressValues.getCapacity(getStressConfigKey());
    }

    public boolean hasNetwork() { return network != null; }

    public KineticNetwork getOrCreateNetwork() {
        if (network == null) {
            network = new KineticNetwork();
            network.add(this);
        }
        return network;
    }

    /** Moves this block entity into the given network (null leaves any network). */
    public void setNetwork(@Nullable KineticNetwork network) {
        if (this.network == network) return;
        if (this.network != null) this.network.remove(this);
        this.network = network;
        if (network != null) network.add(this);
        else overStressed = false;
    }

    /** Joins the network of a turning neighbour, if there is one, and turns at its speed. */
    public void attachKinetics() {
        if (level == null) return;
        for (Direction d : Direction.values())
            if (level.getBlockEntity(worldPosition.relative(d)) instanceof KineticBlockEntity k
                    && k.network != null && k.getTheoreticalSpeed() != 0) {
                setNetwork(k.network);
                float previous = speed;
                // Takes the neighbour's speed as is; Create's propagation scales and flips it by
                // how the two blocks connect, such as through gears.
                speed = k.getTheoreticalSpeed();
                onSpeedChanged(previous);
                sendData();
                return;
            }
    }

    /** Cut off from whatever turned it: stops and leaves its network. */
    public void removeSource() {
        float previous = speed;
        speed = 0;
        setNetwork(null);
        if (previous != 0) onSpeedChanged(previous);
        sendData();
    }

    @Override
    public void tick() {
        super.tick();
        if (level == null || level.isClientSide) return;
        float impact = calculateStressApplied();
        if (network != null) network.updateStressFor(this, impact);
    }

    @Override
    public void invalidate() {
        super.invalidate();
        if (network != null) network.remove(this);
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putFloat("Speed", speed);
        if (overStressed) tag.putBoolean("Overstressed", true);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // Speed and overstress are read only from client packets here, so a block loaded from save
        // starts at speed 0; Create reads its saved speed always.
        if (clientPacket) {
            speed = tag.getFloat("Speed");
            overStressed = tag.getBoolean("Overstressed");
        }
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        float impact = calculateStressApplied();
        if (impact == 0) return false;
        tooltip.add(Component.literal("    Stress impact: " + impact * Math.abs(getTheoreticalSpeed()) + " su")
                .withStyle(overStressed ? ChatFormatting.RED : ChatFormatting.GRAY));
        return true;
    }
}
