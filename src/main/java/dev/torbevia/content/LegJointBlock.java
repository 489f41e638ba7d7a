/*
 * Defines a directional joint block that keeps its data in a LegJointBlockEntity and reacts to
 * player clicks. A plain click with a leg or limb positioner toggles whether an arm joint swings.
 * A sneak-click toggles a lock on the side the joint mounts on, then calls
 * BuiltLegAssembler.markEdited. Swivel behaviour comes from the constructor flag, or for modal
 * joints from the block entity's joint mode. mountSide derives a mount side from neighbouring
 * blocks when none is stored, and breaking the block by a player cuts its cords first.
 */
package dev.torbevia.content;

import dev.torbevia.ModContent;
import dev.torbevia.walker.BuiltLegAssembler;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * A joint segment of a built limb (leg or arm). Its facing points toward the
 * child segment.
 */
public class LegJointBlock extends Block implements EntityBlock {

    public static final EnumProperty<Direction> FACING = DirectionalBlock.FACING;

    /**
     * Fixed per block instance; isSwivel(level, pos) ignores it when modal is set.
     */
    private final boolean swivel;
    /**
     * When true, swivel-or-hinge comes from the block entity's JointMode instead of the swivel
     * flag, and the entity reports LEG as its limb mode.
     */
    private final boolean modal;

    public LegJointBlock(boolean swivel, BlockBehaviour.Properties props) {
        this(swivel, false, props);
    }

    public LegJointBlock(boolean swivel, boolean modal, BlockBehaviour.Properties props) {
        super(props);
        this.swivel = swivel;
        this.modal = modal;
        // Joints face down by default.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.DOWN));
    }

    public boolean isSwivel() {
        return swivel;
    }

    public boolean isModal() {
        return modal;
    }

    /**
     * Modal joints answer from their block entity's mode, the others from the
     * block itself.
     */
    public boolean isSwivel(BlockGetter level, BlockPos pos) {
        if (!modal) return swivel;
        // A missing or foreign block entity counts as not swivel, so a modal joint swivels only
        // while its entity's mode is SWIVEL.
        return level.getBlockEntity(pos) instanceof LegJointBlockEntity j && j.jointMode() == JointMode.SWIVEL;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new LegJointBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Without sneaking, a positioner in hand toggles swinging on an arm joint.
        if (!player.isShiftKeyDown()) {
            // Passes unless a positioner is held and the block entity reports inArm, which is true
            // for an arm-flagged joint or one whose limb mode is ARM.
            if ((!ModContent.holding(player, ModContent.LEG_POSITIONER)
                    && !player.isHolding(ModContent.LIMB_POSITIONER.get())) || !(level.getBlockEntity(pos) instanceof LegJointBlockEntity joint) || !joint.inArm())
                return InteractionResult.PASS;

            // The client reports success without changing anything; the toggle, message and sound
            // happen on the server.
            if (level.isClientSide) return InteractionResult.SUCCESS;
            joint.setStill(!joint.still());
            player.displayClientMessage(Component.translatable(joint.still() ? "let_it_walk.arm.swing_off" : "let_it_walk.arm.swing_on")
                            .withStyle(joint.still() ? ChatFormatting.RED : ChatFormatting.GREEN),
                    true);
            // The lower pitch marks the switch to still, the higher one the switch back to
            // swinging.
            level.playSound(null, pos, SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 0.5f,
                    joint.still() ? 0.6f : 0.9f);
            return InteractionResult.CONSUME;
        }

        // Unlike the plain-click branch, the client succeeds here before any block entity check.
        if (level.isClientSide) return InteractionResult.SUCCESS;

        if (!(level.getBlockEntity(pos) instanceof LegJointBlockEntity joint)) return InteractionResult.PASS;
        // Sneak-click toggles the lock. Locking picks the side: the opposite of
        // the facing for a swivel, else the known mount, else a derived one.
        Direction side = state.getValue(FACING);
        // An existing lock is cleared; otherwise, for example, a swivel facing DOWN locks to UP.
        // Because locked is null on this branch, joint.mount() returns only the stored mount, and
        // mountSide is the last resort.
        Direction new_lock = joint.locked() != null ? null
                : isSwivel(level, pos) ? side.getOpposite()
                : joint.mount() != null ? joint.mount()
                : mountSide(level, pos, side);
        joint.setLocked(new_lock);
        // The lock changes how the limb is assembled, so the assembler is told an edit happened.
        BuiltLegAssembler.markEdited();
        player.displayClientMessage(new_lock == null
                ? Component.translatable("let_it_walk.joint.unlocked")
                : Component.translatable("let_it_walk.joint.locked",
                Component.translatable("let_it_walk.side." + new_lock.getName())), true);
        level.playSound(null, pos, new_lock == null ? SoundEvents.IRON_TRAPDOOR_OPEN : SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.BLOCKS, 0.6f, 1.4f);
        return InteractionResult.CONSUME;
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Cut the joint's cords when a player breaks it.
        if (!level.isClientSide) CordLinks.cutAll(level.getBlockEntity(pos), player);
        return super.playerWillDestroy(level, pos, state, player);
    }

    /**
     * Picks the side the joint mounts on: a neighbouring joint facing into it,
     * then the block behind it, then any other non-air neighbour, falling back
     * to the side behind.
     */
    public static Direction mountSide(BlockGetter level, BlockPos pos, Direction childSide) {
        // First pass: a neighbouring joint whose FACING points back at this position is taken as
        // the parent, for example a joint above facing DOWN gives UP; sides are tried in
        // Direction.values() order, skipping the child side.
        for (Direction side : Direction.values()) {
            if (side == childSide) continue;
            BlockState n = level.getBlockState(pos.relative(side));
            if (n.getBlock() instanceof LegJointBlock && n.getValue(FACING) == side.getOpposite())
                return side;
        }
        // The side opposite the child side is used next if anything other than air sits there; for
        // example, childSide NORTH checks SOUTH.
        Direction down = childSide.getOpposite();
        if (!level.getBlockState(pos.relative(down)).isAir()) return down;
        // Then the first non-air neighbour in Direction.values() order (DOWN, UP, NORTH, SOUTH,
        // WEST, EAST), excluding the child side and the opposite side already checked.
        for (Direction side : Direction.values())
            if (side != childSide && side != down && !level.getBlockState(pos.relative(side)).isAir()) return side;
        // With only air around, the opposite of the child side is returned, so the result is never
        // null.
        return down;
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The joint faces the clicked face, so placing against the underside of a block gives
        // FACING DOWN.
        return defaultBlockState().setValue(FACING, ctx.getClickedFace());
    }
}
