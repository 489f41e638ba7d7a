// Stand-in for Create: the creative motor; each tick it turns the line of shafts in front of it
// and the first other rotating block entity at the end of that line.
package com.simibubi.create.content.kinetics.motor;

import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;
import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.simpleRelays.ShaftBlock;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class CreativeMotorBlockEntity extends GeneratingKineticBlockEntity {
    public static final int DEFAULT_SPEED = 16;
    public static final int MAX_SPEED = 256;
    /** Longest line of shafts followed. */
    private static final int REACH = 64;

    public final ScrollValueBehaviour generatedSpeed =
            new ScrollValueBehaviour(DEFAULT_SPEED).between(-MAX_SPEED, MAX_SPEED);
    private List<KineticBlockEntity> driven = new ArrayList<>();

    public CreativeMotorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        generatedSpeed.withCallback(v -> updateGeneratedRotation());
    }

    @Override
    public float getGeneratedSpeed() {
        return generatedSpeed.getValue();
    }

    @Override
    public void tick() {
        super.tick();
        if (level == null || level.isClientSide) return;
        if (speed != getGeneratedSpeed() || !hasNetwork()) updateGeneratedRotation();
        Direction facing = getBlockState().getValue(DirectionalKineticBlock.FACING);
        List<KineticBlockEntity> line = new ArrayList<>();
        BlockPos at = worldPosition.relative(facing);
        // Create spreads rotation through every connected block with its rotation propagator; this
        // stub follows only a straight run of shafts on the facing axis, up to 64, plus the first
        // other kinetic block after it, and sets their speed directly.
        for (int i = 0; i < REACH; i++, at = at.relative(facing)) {
            if (!(level.getBlockEntity(at) instanceof KineticBlockEntity k)) break;
            BlockState state = level.getBlockState(at);
            if (!(state.getBlock() instanceof ShaftBlock)) { line.add(k); break; }
            if (state.getValue(ShaftBlock.AXIS) != facing.getAxis()) break;
            line.add(k);
        }
        for (KineticBlockEntity k : driven) if (!line.contains(k)) release(k);
        for (KineticBlockEntity k : line) drive(k, speed);
        driven = line;
    }

    private void drive(KineticBlockEntity k, float rpm) {
        k.setNetwork(getOrCreateNetwork());
        float previous = k.getTheoreticalSpeed();
        if (previous == rpm) return;
        k.setSpeed(rpm);
        k.onSpeedChanged(previous);
        k.sendData();
    }

    private void release(KineticBlockEntity k) {
        k.setNetwork(null);
        if (k.isRemoved()) return;
        float previous = k.getTheoreticalSpeed();
        k.setSpeed(0);
        if (previous != 0) { k.onSpeedChanged(previous); k.sendData(); }
    }

    @Override
    public void invalidate() {
        for (KineticBlockEntity k : driven) release(k);
        driven = new ArrayList<>();
        super.invalidate();
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putInt("ScrollValue", generatedSpeed.getValue());
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        if (tag.contains("ScrollValue")) generatedSpeed.setValue(tag.getInt("ScrollValue"));
    }
}
