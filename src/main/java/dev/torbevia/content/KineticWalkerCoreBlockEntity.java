/*
 * Wraps a walker core in a Create kinetic block entity so that a turning shaft powers it and the
 * walker's load sets the stress it draws. The host passes level, load, ticks, save and load,
 * invalidation, destruction and physics sub-level calls to an inner Carried walker. That walker
 * reads its block state, removal flag, power and drive speed back from the host, and sends dirty
 * marking and sync there too. When the walker's load changes, loadChanged sends a new stress value
 * to the shaft network. While stopped, the host checks the block in front once a second and
 * rejoins its network if that block turns.
 */
package dev.torbevia.content;

import com.simibubi.create.api.stress.BlockStressValues;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import dev.torbevia.TorbeVia;
import dev.torbevia.ModContent;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Walker core driven by a Create shaft. A {@link KineticBlockEntity} that
 * carries a {@link WalkerCoreBlockEntity}; the walker is powered while the
 * shaft turns, and the stress it draws scales with the walker's load.
 */
public class KineticWalkerCoreBlockEntity extends KineticBlockEntity implements WalkerHost, BlockEntitySubLevelActor {
    /**
     * Built once in the constructor and shares this host's position and state.
     */
    private final Carried walker;

    public KineticWalkerCoreBlockEntity(BlockPos pos, BlockState state) {
        super(ModContent.WALKER_CORE_BE.get(), pos, state);
        walker = new Carried(this, pos, state);
    }

    @Override
    public WalkerCoreBlockEntity walker() { return walker; }

    /** The walker logic, delegating its block state, sync and power to the kinetic host. */
    private static final class Carried extends WalkerCoreBlockEntity {
        private final KineticWalkerCoreBlockEntity host;

        Carried(KineticWalkerCoreBlockEntity host, BlockPos pos, BlockState state) {
            // Uses the host's block entity type, so the walker has no type of its own.
            super(host.getType(), pos, state);
            this.host = host;
        }

        @Override public BlockState getBlockState() { return host.getBlockState(); }
        @Override public boolean isRemoved() { return host.isRemoved(); }
        @Override public void setChanged() { host.setChanged(); }
        @Override public void sendData() { host.sendData(); }
        /**
         * Any nonzero shaft speed counts as powered, in either direction.
         */
        @Override public boolean isPowered() { return host.getSpeed() != 0f; }
        @Override public float driveSpeed() { return host.getTheoreticalSpeed(); }
        @Override protected void loadChanged() { host.loadChanged(); }
    }

    @Override
    public void setLevel(Level level) {
        // The inner walker is not placed in the level itself, so it only gets a level through this
        // forward.
        super.setLevel(level);
        walker.setLevel(level);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        walker.onLoad();
    }

    @Override public void tick() {
        super.tick();
        walker.tick();
        // while stopped (and not overstressed), check once a second whether the
        // shaft in front turns again and rejoin its network if so
        if (level != null && !level.isClientSide && speed == 0 && !overStressed) {
            // Checks only on game times divisible by 20. For example, time 1240 checks and 1241
            // returns.
            if (level.getGameTime() % 20 != 0) return;
            Direction front = getBlockState().getValue(SimpleFacingBlock.FACING);
            if (level.getBlockEntity(worldPosition.relative(front)) instanceof KineticBlockEntity feed
                    && feed.getSpeed() != 0) {
                TorbeVia.LOGGER.info("Walker core at {} rejoins the turning shaft in front of it", worldPosition);
                attachKinetics();
            }
            return;
        }
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        // stress info plus the walker's lava tank
        boolean stress = super.addToGoggleTooltip(tooltip, isPlayerSneaking);
        // The stress lines come first. The result is true if either part added lines.
        return containedFluidTooltip(tooltip, isPlayerSneaking, walker.lavaTank) || stress;
    }

    @Override
    public float calculateStressApplied() {
        // configured impact scaled by the walker's current load
        float impact = (float) (BlockStressValues.getImpact(getStressConfigKey()) * walker.load);
        lastStressApplied = impact;
        return impact;
    }

    /** The walker's load changed: push the new stress to the network and sync. */
    private void loadChanged() {
        // Only the server acts. The stress update needs a network, but the sync is sent either
        // way.
        if (level == null || level.isClientSide) return;
        if (hasNetwork())
            getOrCreateNetwork().updateStressFor(this, calculateStressApplied());
        sendData();
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        // Both parts write into one tag, so the walker's keys must not clash with the kinetic
        // keys.
        walker.write(tag, registries, clientPacket);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        walker.read(tag, registries, clientPacket);
    }

    @Override
    public void invalidate() {
        super.invalidate();
        walker.invalidate();
    }

    @Override
    public void destroy() {
        super.destroy();
        walker.destroy();
    }

    @Override
    public void sable$tick(ServerSubLevel subLevel) {
        // Sub-level ticks and physics ticks go only to the walker.
        walker.sable$tick(subLevel);
    }

    @Override
    public Iterable<SubLevel> sable$getLoadingDependencies() {
        return walker.sable$getLoadingDependencies();
    }

    @Override
    public void sable$physicsTick(ServerSubLevel subLevel,
                                  RigidBodyHandle handle, double timeStep) {
        walker.sable$physicsTick(subLevel, handle, timeStep);
    }
}
