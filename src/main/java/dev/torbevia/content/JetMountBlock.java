package dev.torbevia.content;

import dev.torbevia.ModContent;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Mounting point for a jet foot or a climbing spike. {@code facing} is the face
 * the hull sits on; on floor and ceiling mounts {@code along_z} turns the hull
 * a quarter turn about +y. Neighbouring mounts with the same orientation join
 * into platforms, shown through {@code shape}.
 */
public class JetMountBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    public static final BooleanProperty ALONG_Z = BooleanProperty.create("along_z");
    /** Position within a platform of joined mount cells — drives the texture. */
    public static final EnumProperty<Shape> SHAPE = EnumProperty.create("shape", Shape.class);
    /** Most mount cells joined into one platform. */
    public static final int MAX_PLATFORM = 3;

    public enum Shape implements StringRepresentable {
        SINGLE, LEFT, MIDDLE, RIGHT;

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public JetMountBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.SOUTH)
                .setValue(ALONG_Z, false).setValue(SHAPE, Shape.SINGLE));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ALONG_Z, SHAPE);
    }

    /** Hull rotation about +x — the blockstate x step. */
    public static int rotX(BlockState state) {
        // Only floor and ceiling mounts tilt. Wall mounts stay level and are turned by rotY alone.
        return switch (state.getValue(FACING)) {
            case UP -> 90;
            case DOWN -> 270;
            default -> 0;
        };
    }

    /** Hull rotation about +y for this state — the blockstate y step; up and down follow along_z. */
    public static int rotY(BlockState state) {
        // SOUTH falls to the default 0, so the unrotated hull is the south-facing one, matching
        // the default state.
        return switch (state.getValue(FACING)) {
            case NORTH -> 180;
            case EAST -> 270;
            case WEST -> 90;
            case UP, DOWN -> state.getValue(ALONG_Z) ? 90 : 0;
            default -> 0;
        };
    }

    /** Local -> world under this state's blockstate rotations: y first, then x. */
    public static Vector3f turn(BlockState state, Vector3f p) {
        // Angles are negated to turn the same way as the blockstate steps. Because rotateX is
        // composed last, it acts on the point first, then rotateY.
        return new Quaternionf()
                .rotateY((float) Math.toRadians(-rotY(state)))
                .rotateX((float) Math.toRadians(-rotX(state)))
                .transform(p);
    }

    /** World direction that the mount's local +x lands on — "right" along a row of mounts. */
    public static Direction right(BlockState state) {
        Vector3f r = turn(state, new Vector3f(1, 0, 0));
        // getNearest absorbs float error from the rotation. For example, EAST gives rotY 270: +x
        // turns to (0,0,-1), so NORTH.
        return Direction.getNearest(r.x, r.y, r.z);
    }

    @Override
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction facing = context.getClickedFace();
        // floor and ceiling mounts take along_z from the player's horizontal facing
        boolean alongZ = facing.getAxis().isVertical()
                && context.getHorizontalDirection().getAxis() == Direction.Axis.X;
        BlockState state = defaultBlockState().setValue(FACING, facing).setValue(ALONG_Z, alongZ);
        // The shape is computed from neighbours already placed, so the new mount joins their run
        // straight away.
        return state.setValue(SHAPE, shapeAt(context.getLevel(), context.getClickedPos(), state));
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction dir, BlockState neighbour,
            LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        // Recomputed from scratch on every neighbour update from any direction, not only along the
        // row.
        return state.setValue(SHAPE, shapeAt(level, pos, state));
    }

    /**
     * Where this mount sits in its platform. Counts joined neighbours on both
     * sides (at most 64 each) rather than trusting their stored shapes.
     */
    private static Shape shapeAt(BlockGetter level, BlockPos pos,
            BlockState state) {
        // The left count walks the negative direction through pos.relative(right, -n). Each scan
        // stops after 64 cells to bound the work.
        Direction right = right(state);
        int left = 0, rightCount = 0;
        while (left < 64 && joins(level.getBlockState(pos.relative(right, -(left + 1))), state)) left++;
        while (rightCount < 64 && joins(level.getBlockState(pos.relative(right, rightCount + 1)), state)) rightCount++;
        // Example: a run of 4 cells gives LEFT MIDDLE RIGHT SINGLE. For the last cell, left=3,
        // start=3 and size=min(3,1)=1.
        int total = left + 1 + rightCount;
        // the run is cut into fixed windows of MAX_PLATFORM cells counted from
        // its left end; this cell belongs to the window starting at 3*(left/3)
        int start = (left / MAX_PLATFORM) * MAX_PLATFORM;
        int size = Math.min(MAX_PLATFORM, total - start);
        int at = left - start;
        // A window left with one cell shows as SINGLE, even inside a longer run.
        if (size == 1) return Shape.SINGLE;
        return at == 0 ? Shape.LEFT : at == size - 1 ? Shape.RIGHT : Shape.MIDDLE;
    }

    private static boolean joins(BlockState other, BlockState state) {
        // The instanceof test comes first, so FACING and ALONG_Z are only read from mount blocks.
        // A mount with another orientation ends the run.
        return other.getBlock() instanceof JetMountBlock
                && other.getValue(FACING) == state.getValue(FACING)
                && other.getValue(ALONG_Z) == state.getValue(ALONG_Z);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
            CollisionContext context) {
        // a thin plate at the back of the cell, rotated with the hull
        Vector3f lo = turn(state, new Vector3f(-0.5f, -0.25f, -0.5f));
        Vector3f hi = turn(state, new Vector3f(0.5f, 0.25f, -0.3125f));
        // Rotation can swap the corners, so min and max re-sort them. Adding 0.5 moves the centred
        // box into cell space. The unrotated plate is 3/16 deep at the back and 8/16 tall.
        return Shapes.box(Math.min(lo.x, hi.x) + 0.5, Math.min(lo.y, hi.y) + 0.5, Math.min(lo.z, hi.z) + 0.5,
                Math.max(lo.x, hi.x) + 0.5, Math.max(lo.y, hi.y) + 0.5, Math.max(lo.z, hi.z) + 0.5);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // leg positioner clicks are consumed without doing anything here
        if (stack.is(ModContent.LEG_POSITIONER.get())) return ItemInteractionResult.CONSUME;
        JetMountBlockEntity.Attachment put = null;
        if (stack.is(ModContent.JET_FOOT_ITEM.get())) put = JetMountBlockEntity.Attachment.JET;
        else if (stack.is(ModContent.CLIMBING_FOOT_ITEM.get())) put = JetMountBlockEntity.Attachment.SPIKE;
        // Items other than the two feet fall through to normal block use.
        if (put == null) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        // A hull that is already filled, or a missing block entity, fails without using the item.
        if (!(level.getBlockEntity(pos) instanceof JetMountBlockEntity mount)
                || mount.attachment() != JetMountBlockEntity.Attachment.NONE)
            return ItemInteractionResult.FAIL;
        // The client only reports success. The server applies the change, and setAttachment syncs
        // it.
        if (!level.isClientSide) {
            mount.setAttachment(put);
            // Creative players keep the item.
            if (!player.getAbilities().instabuild) stack.shrink(1);
            // A null player sends the sound to everyone nearby, the user included.
            level.playSound(null, pos, SoundEvents.NETHERITE_BLOCK_PLACE, SoundSource.BLOCKS, 1.0f, 0.9f);
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        // sneak + empty hand pops the attachment off and hands back its item
        if (!player.isShiftKeyDown()) return InteractionResult.PASS;
        if (!(level.getBlockEntity(pos) instanceof JetMountBlockEntity mount)
                || mount.attachment() == JetMountBlockEntity.Attachment.NONE)
            return InteractionResult.PASS;
        if (!level.isClientSide) {
            // The item must be built before the attachment is cleared, because attachmentItem
            // reads the current attachment.
            ItemStack back = attachmentItem(mount);
            mount.setAttachment(JetMountBlockEntity.Attachment.NONE);
            // If the inventory is full, the item drops at the block instead.
            if (!player.getInventory().add(back)) Block.popResource(level, pos, back);
            level.playSound(null, pos, SoundEvents.NETHERITE_BLOCK_BREAK, SoundSource.BLOCKS, 1.0f, 1.1f);
            // true shows the message on the action bar, not in chat.
            player.displayClientMessage(Component.translatable("let_it_walk.jet_mount.removed"), true);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    private static ItemStack attachmentItem(JetMountBlockEntity mount) {
        return switch (mount.attachment()) {
            case JET -> new ItemStack(ModContent.JET_FOOT_ITEM.get());
            case SPIKE -> new ItemStack(ModContent.CLIMBING_FOOT_ITEM.get());
            // Not reached from the callers here, which first check for NONE.
            case NONE -> ItemStack.EMPTY;
        };
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // an attachment is not part of the block item — drop it too outside creative
        if (!level.isClientSide && !player.getAbilities().instabuild
                && level.getBlockEntity(pos) instanceof JetMountBlockEntity mount
                && mount.attachment() != JetMountBlockEntity.Attachment.NONE) {
            // This drop happens before super, while the block entity and its attachment are still
            // present.
            Block.popResource(level, pos, attachmentItem(mount));
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new JetMountBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // There is no server ticker. The client tick only eases the aim, plume and spike, and
        // drives the sound.
        if (!level.isClientSide) return null;
        return (lvl, pos, st, be) -> {
            if (be instanceof JetMountBlockEntity mount) mount.clientTick();
        };
    }

    /** World position of a point given in the engine model's frame, under the current aim. */
    public static Vec3 enginePoint(BlockPos pos, BlockState state, JetMountBlockEntity mount, Vector3f modelPoint) {
        // modelPoint is copied because transformPosition writes its result into the vector it is
        // given.
        Vector3f p = mount.engineTransform(state).transformPosition(new Vector3f(modelPoint));
        return Vec3.atLowerCornerOf(pos).add(p.x, p.y, p.z);
    }
}
