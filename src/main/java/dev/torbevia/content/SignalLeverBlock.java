/*
 * A wall, floor or ceiling lever whose block state holds a power level from 0 to 15. A use runs on
 * the server only and passes the stepped level to setPower, which clamps it, writes the new state
 * and notifies both the lever's neighbours and the block it hangs on. The lever gives weak power
 * on every side and strong power only into its support. Each placed lever also gets a small block
 * entity that holds animation fields and, on the client, adds itself to a shared weak set.
 */
package dev.torbevia.content;

import com.mojang.serialization.MapCodec;

import dev.torbevia.ModContent;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.FaceAttachedHorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A lever with sixteen power levels (0–15) instead of two: use raises the
 * power by one, sneak-use lowers it.
 */
public class SignalLeverBlock extends FaceAttachedHorizontalDirectionalBlock implements EntityBlock {
    /**
     * Returned by codec(); the block is rebuilt from its Properties alone.
     */
    public static final MapCodec<SignalLeverBlock> CODEC = simpleCodec(SignalLeverBlock::new);

    /**
     * The vanilla power property, so its values are bounded to 0..15.
     */
    public static final IntegerProperty POWER = BlockStateProperties.POWER;

    // Outline shapes: floor and ceiling per axis, wall per facing.
    private static final VoxelShape FLOOR_NS = Block.box(4, 0, 3, 12, 3, 13);
    private static final VoxelShape FLOOR_EW = Block.box(3, 0, 4, 13, 3, 12);
    private static final VoxelShape CEILING_NS = Block.box(4, 13, 3, 12, 16, 13);
    private static final VoxelShape CEILING_EW = Block.box(3, 13, 4, 13, 16, 12);
    /**
     * Wall boxes sit against the supporting block: a NORTH-facing wall lever hangs on the block to
     * its south, so its box spans z 13..16.
     */
    private static final VoxelShape NORTH = Block.box(4, 3, 13, 12, 13, 16);
    private static final VoxelShape SOUTH = Block.box(4, 3, 0, 12, 13, 3);
    private static final VoxelShape WEST = Block.box(13, 3, 4, 16, 13, 12);
    private static final VoxelShape EAST = Block.box(0, 3, 4, 3, 13, 12);

    public SignalLeverBlock(Properties properties) {
        super(properties);
        // Power starts at 0, so a freshly placed lever outputs nothing until used.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(FACE, AttachFace.WALL).setValue(POWER, 0));
    }

    @Override
    protected MapCodec<? extends FaceAttachedHorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // All three properties must be added here; setting one that is not declared, as the
        // constructor does, would throw.
        builder.add(FACE, FACING, POWER);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Floor and ceiling boxes are 8 wide and 10 long, with the long side along the facing
        // axis.
        boolean ns = state.getValue(FACING).getAxis() == Direction.Axis.Z;
        return switch (state.getValue(FACE)) {
            case FLOOR -> ns ? FLOOR_NS : FLOOR_EW;
            case CEILING -> ns ? CEILING_NS : CEILING_EW;
            // FACING is horizontal, so this default case is NORTH only.
            default -> switch (state.getValue(FACING)) {
                case EAST -> EAST;
                case WEST -> WEST;
                case SOUTH -> SOUTH;
                default -> NORTH;
            };
        };
    }

    /** Sneak-use lowers the power by one, any other use raises it. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // The raw step may go to -1 or 16; setPower does the clamping. At 15, a plain use asks for
        // 16, clamps to 15 and changes nothing.
        if (!level.isClientSide)
            setPower(state, level, pos, state.getValue(POWER) + (player.isShiftKeyDown() ? -1 : 1), player);
        // The client reports success so the arm swings, even though only the server changes state.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** Sets the power, clamped to 0..15; on a change, updates neighbours and
     *  plays a click pitched by the new level. */
    public void setPower(BlockState state, Level level, BlockPos pos, int power, Player player) {
        int was = state.getValue(POWER);
        // Equal values return early, so there is no block update and no click at either end of the
        // range.
        int next = Math.max(0, Math.min(15, power));
        if (next == was) return;
        level.setBlock(pos, state.setValue(POWER, next), Block.UPDATE_ALL);
        // The old state is passed, but FACE and FACING are unchanged, so the support position is
        // the same.
        updateNeighbours(state, level, pos);
        // Pitch runs from 0.5 at power 0 to 1.0 at power 15. A null player sends the sound to
        // everyone nearby.
        level.playSound(null, pos, SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 0.3F, 0.5F + next / 30.0F);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Neighbours are told only when a powered lever is really replaced, so they stop reading
        // the old level.
        if (!moving && !state.is(newState.getBlock()) && state.getValue(POWER) > 0)
            updateNeighbours(state, level, pos);
        super.onRemove(state, level, pos, newState, moving);
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        // A signal source even at power 0, so adjacent redstone wiring still connects to it.
        return true;
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // Weak power equals the level on every side.
        return state.getValue(POWER);
    }

    @Override
    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // Strong power only toward the block the lever is attached to.
        return getConnectedDirection(state) == direction ? state.getValue(POWER) : 0;
    }

    /** Updates the neighbours of the lever and of the block it is attached to. */
    private void updateNeighbours(BlockState state, Level level, BlockPos pos) {
        level.updateNeighborsAt(pos, this);
        // The supporting block is strongly powered, so its own neighbours also need the update to
        // see the change.
        level.updateNeighborsAt(pos.relative(getConnectedDirection(state).getOpposite()), this);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SignalLeverBlockEntity(pos, state);
    }

    /** Client-side display state for the lever's animation. */
    public static class SignalLeverBlockEntity extends BlockEntity {
        /** The displayed lean; NaN until first set. */
        public float shownLean = Float.NaN;
        public long lastFrameNanos;

        /** Instances loaded on the client. */
        public static final Set<SignalLeverBlockEntity> CLIENT_LOADED = Collections.newSetFromMap(new WeakHashMap<>());

        public SignalLeverBlockEntity(BlockPos pos, BlockState state) {
            super(ModContent.SIGNAL_LEVER_BE.get(), pos, state);
        }

        @Override
        public void onLoad() {
            super.onLoad();
            // Only client instances are added, so the set never holds server-side block entities.
            if (level != null && level.isClientSide) CLIENT_LOADED.add(this);
        }
    }
}
