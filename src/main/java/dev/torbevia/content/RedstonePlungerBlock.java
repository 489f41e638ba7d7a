/*
 * A six-way directional redstone block that stores a signal strength in its POWER state. It gives
 * that strength out as weak power on every side and as strong power into the block it sits on. A
 * server-only ticker runs its block entity's tick. inputAt reads the strongest signal around the
 * socket without counting the socket's own output, and show writes output and the active flag,
 * touching the world only when one of them changed. Placement, rotation and mirroring all act
 * through FACING, and one standing model is turned to fit each facing.
 */
package dev.torbevia.content;

import dev.torbevia.ModContent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * The Redstone Socket: sits on a block face, reads the redstone around it, and outputs the signal
 * of whatever its cord leads to (another socket or a control desk port).
 */
public class RedstonePlungerBlock extends Block implements EntityBlock {

    /** The side the socket points to; it sits on the block behind. Up by default. */
    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    /** The far end's signal, given out on every side and strongly into the block behind. */
    public static final IntegerProperty POWER = BlockStateProperties.POWER;
    /** Whether a signal comes in or goes out, for the model. */
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");

    public RedstonePlungerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The socket starts unpowered and inactive, so it emits nothing until show sets POWER.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.UP).setValue(POWER, 0)
                .setValue(ACTIVE, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // All three properties must be registered here, or setValue on any of them throws when the
        // game builds or changes a state.
        builder.add(FACING, POWER, ACTIVE);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The clicked face becomes FACING, so the socket points away from the block it was placed
        // against, which is then the block behind.
        return defaultBlockState().setValue(FACING, context.getClickedFace());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The model stands up; other facings turn it like the blockstate variants do.
        Direction f = state.getValue(FACING);
        // UP uses the model as it is, DOWN uses its 180 variant, and the four horizontal facings
        // use the 90 variant turned toward f.
        return switch (f) {
            case UP -> BlockShapes.get("redstone_plunger", 0, 0);
            case DOWN -> BlockShapes.get("redstone_plunger", 180, 0);
            default -> BlockShapes.get("redstone_plunger", 90, f);
        };
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Rotation leaves UP and DOWN as they are and turns only the horizontal facings.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.setValue(FACING, mirror.mirror(state.getValue(FACING)));
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new RedstonePlungerBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                          BlockEntityType<T> type) {
        // The type check makes sure be is this block's own entity before the cast.
        return level.isClientSide || type != ModContent.REDSTONE_PLUNGER_BE.get() ? null
                : (l, p, s, be) -> ((RedstonePlungerBlockEntity) be).tick();
    }

    /**
     * The strongest redstone signal coming into the socket at pos. The block behind counts only for
     * its own signal and the strong power it gets from elsewhere: the socket's own strong power
     * into it would otherwise come back as input and hold itself on.
     */
    public static int inputAt(Level level, BlockPos pos) {
        // back is the side toward the block the socket sits on.
        Direction back = level.getBlockState(pos).getValue(FACING).getOpposite();
        int best = 0;
        for (Direction d : Direction.values()) {
            BlockPos at = pos.relative(d);
            if (d != back) {
                // For these sides, Level.getSignal counts a conductor's received strong power as
                // its output. That is harmless here because the socket strongly powers only the
                // block behind.
                best = Math.max(best, level.getSignal(at, d));
                continue;
            }
            BlockState behind = level.getBlockState(at);
            // The block behind counts first for the signal it gives out itself.
            best = Math.max(best, behind.getSignal(level, at, d));
            // at.relative(back.getOpposite()) is the socket itself, so leaving out that one
            // direction drops exactly the socket's own strong power and keeps every other strong
            // source into the block behind.
            if (behind.isRedstoneConductor(level, at))
                for (Direction e : Direction.values())
                    if (e != back.getOpposite()) best = Math.max(best, level.getDirectSignal(at.relative(e), e));
        }
        // 0 when nothing around is powered, otherwise the strongest of the signals read, from 1 to
        // 15.
        return best;
    }

    /** Shows the output and the active flag; on a change of output the redstone around is updated. */
    public static void show(Level level, BlockPos pos, BlockState state, int out, boolean active) {
        int was = state.getValue(POWER);
        // Called every tick, so returning early when nothing changed avoids a block update and a
        // client sync each tick.
        if (was == out && state.getValue(ACTIVE) == active) return;
        // UPDATE_ALL notifies neighbours and sends the new state to clients, so the model's ACTIVE
        // look follows.
        level.setBlock(pos, state.setValue(POWER, out).setValue(ACTIVE, active), Block.UPDATE_ALL);
        // The block behind is strongly powered, so its neighbours must hear of it too.
        if (was != out) level.updateNeighborsAt(pos.relative(state.getValue(FACING).getOpposite()), state.getBlock());
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        // Always a source, even at power 0, so redstone around keeps reading it.
        return true;
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // The same weak strength on every side, whatever the direction.
        return state.getValue(POWER);
    }

    @Override
    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // Asked from the block behind, the direction points back out along the facing.
        return direction == state.getValue(FACING) ? state.getValue(POWER) : 0;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // A powered socket taken away unpowers the block behind it.
        if (!moving && !state.is(newState.getBlock()) && state.getValue(POWER) > 0)
            level.updateNeighborsAt(pos.relative(state.getValue(FACING).getOpposite()), this);
        // state.is(newState.getBlock()) skips the update when only the state changes, such as show
        // setting POWER. The moving flag leaves out piston moves.
        super.onRemove(state, level, pos, newState, moving);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Breaking the socket cuts its cord.
        if (!level.isClientSide) CordLinks.cutAll(level.getBlockEntity(pos), player);
        // The cord is cut on the server before the normal break handling runs.
        return super.playerWillDestroy(level, pos, state, player);
    }
}
