package dev.torbevia.content;

import dev.torbevia.ModContent;
import dev.torbevia.client.JetSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;

/**
 * The foot at the end of a built leg.
 */
public class LegFootBlock extends Block implements EntityBlock {

    /**
     * What the foot carries: nothing, a jet, or climbing spikes.
     */
    public enum Kind { NORMAL, JET, CLIMB }

    /**
     * Fixed at construction. It decides whether the foot ticks and which easing its ticker runs.
     */
    public final Kind kind;

    public LegFootBlock(BlockBehaviour.Properties props) {
        // Plain feet get no ticker at all.
        this(props, Kind.NORMAL);
    }

    public LegFootBlock(BlockBehaviour.Properties props, Kind kind) {
        super(props);
        this.kind = kind;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext ctx) {
        return BlockShapes.get("leg_foot", 0, 0);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext ctx) {
        // Collision is always a full cube, whatever outline shape getShape returns.
        return Shapes.block();
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new LegFootBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only non-normal feet tick, and only on the client: climb feet ease
        // their spikes in and out, jet feet ease their power between lit and out.
        return level.isClientSide && kind != Kind.NORMAL ? kind == Kind.CLIMB
                ? (lvl, pos, st, be) -> {
            // The ticker is not checked against the entity type, so the instanceof test guards the
            // cast.
            if (be instanceof LegFootBlockEntity foot) {
                // Keep the previous value before stepping so spikeTime(partialTicks) interpolates
                // across exactly one tick.
                foot.spikeTimeOld = foot.spikeTime;
                boolean dig = st.getOptionalValue(SpikedFootBlock.ARMED).orElse(false);
                // The step is 0.05 per tick and is clamped to 0..0.5, so full extension or
                // retraction takes 10 ticks. A state without ARMED reads as false and retracts.
                foot.spikeTime = Math.max(0f, Math.min(0.5f, foot.spikeTime + (dig ? 0.05f : -0.05f)));
            }
        } : (lvl, pos, st, be) -> {
            if (be instanceof LegFootBlockEntity foot) {
                foot.jetPowerOld = foot.jetPower;
                boolean lit = st.getOptionalValue(JetFootBlock.LIT).orElse(false);
                // The step is 0.8/24 ≈ 0.0333 per tick, clamped to 0..1, so going from out to
                // fully lit takes 30 ticks. A state without LIT reads as false.
                foot.jetPower = Math.max(0f, Math.min(1f,
                        foot.jetPower + (lit ? 0.8f / 24f : -0.8f / 24f)));
                // Runs after the power update, so the sound sees this tick's value.
                JetSounds.tick(foot);
            }
        } : null;
    }

    /**
     * Client-side state of a foot: render and probe caches, jet power and
     * spike extension.
     */
    public static class LegFootBlockEntity extends BlockEntity implements JetSource {

        /** The nozzle sits at the bottom centre of the block. */
        @Override
        public Vec3 nozzlePlot() {
            // For example, pos (3, 10, -2) gives (3.5, 10.0, -1.5).
            return Vec3.atLowerCornerOf(getBlockPos()).add(0.5, 0.0, 0.5);
        }

        // Render cache for the sole's orientation.
        public final Quaternionf sole = new Quaternionf();
        /** Ground probe cache. */
        @Nullable public Vec3 groundNormal;
        /**
         * Starts at extreme sentinel values so that no ground or probe time is recorded before the
         * first probe.
         */
        public double groundDistance = Double.MAX_VALUE;
        public long probedAt = Long.MIN_VALUE;
        public long lastFrameNanos;
        public double flameLength = 12.0;
        public boolean flameHitsGround;
        public long flameProbedAt = Long.MIN_VALUE;

        /** Jet power, 0 to 1, eased each client tick. */
        public float jetPower, jetPowerOld;

        /** Jet power interpolated between ticks. */
        @Override
        public float jetPower(float partialTicks) {
            // Linear blend: old 0.4, current 0.6 and partialTicks 0.25 give 0.45.
            return jetPowerOld + (jetPower - jetPowerOld) * partialTicks;
        }

        public float claws = 1f;

        /** Spike extension, 0 to 0.5, eased each client tick. */
        public float spikeTime, spikeTimeOld;

        /**
         * Same blend as jetPower(partialTicks), within 0..0.5.
         */
        public float spikeTime(float partialTicks) {
            return spikeTimeOld + (spikeTime - spikeTimeOld) * partialTicks;
        }

        public LegFootBlockEntity(BlockPos pos, BlockState state) {
            super(ModContent.LEG_FOOT_BE.get(), pos, state);
        }
    }
}
