/*
 * The hub block of a walker, which passes most of its work to shared helpers. A click goes first
 * to aim, which sets the walker's front when a Limb Positioner is held, and otherwise to
 * WalkerCores for item use or empty-hand use. The ConnectorBlockEntity ticks on both sides. When a
 * player breaks the block, its cords are cut through CordLinks before removal, and onRemove then
 * destroys the core only when the block is really replaced. A subclass that overrides showsSignals
 * to false stops redstone dust from connecting.
 */
package dev.torbevia.content;

import dev.torbevia.ModContent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The Connector Block: the hub of a walker without Create. It assembles, parks and steers the
 * walker, takes cords on its ports, and is driven by the redstone around it.
 */
public class ConnectorBlock extends SimpleFacingBlock implements EntityBlock {

    public ConnectorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ConnectorBlockEntity(pos, state);
    }

    /** Whether the block takes redstone, so dust hooks up to its sides. */
    protected boolean showsSignals() {
        return true;
    }

    @Override
    public boolean canConnectRedstone(BlockState state, BlockGetter level, BlockPos pos, @Nullable Direction direction) {
        // A null direction never connects, so dust hooks up only through a real side, and only
        // while showsSignals is true.
        return showsSignals() && direction != null;
    }

    @Override
    public @Nullable <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // Both sides: the walker ticks on the client too; the block entity keeps redstone to the server.
        return type == ModContent.CONNECTOR_BLOCK_BE.get()
                ? (l, p, s, be) -> ((ConnectorBlockEntity) be).tick()
                : null;
    }

    /**
     * A Limb Positioner on a side makes that side the walker's front; the legs are rebuilt for it.
     * Null when the click is not an aim, so the caller goes on with its own handling.
     */
    protected @Nullable ItemInteractionResult aim(ItemStack stack, Level level, BlockPos pos, BlockHitResult hit) {
        Direction side = hit.getDirection();
        // The front is a horizontal side, like the block's facing.
        if (!stack.is(ModContent.LIMB_POSITIONER.get()) || side.getAxis().isVertical()) return null;
        // Only the server changes the front. The client still returns success so the click is not
        // handed on to useItemOn's other branch.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof ConnectorBlockEntity hub) {
            hub.setForward(side);
            level.playSound(null, pos, SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 0.5f, 1.2f);
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // A non-null result from aim ends the click here, so a Limb Positioner held on a
        // horizontal side never reaches WalkerCores.
        ItemInteractionResult aimed = aim(stack, level, pos, hit);
        // Linkable items link to the walker; anything else falls through to the empty-hand use.
        return aimed != null ? aimed : WalkerCores.useItem(stack, level, pos, player);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // Assemble, park or unpark, or split, like every core.
        return WalkerCores.useEmpty(level, pos, player);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Cords are cut while the block entity is still there.
        if (!level.isClientSide) CordLinks.cutAll(level.getBlockEntity(pos), player);
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // A broken hub leaves its legs as a remnant a new core can adopt (as Create's core does on
        // removal); blocks moved into or between bodies are not broken.
        if (!moving && !state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof WalkerCoreBlockEntity core)
            core.destroy();
        // super runs last because it removes the block entity when the block changes, and destroy
        // above still needs it in place.
        super.onRemove(state, level, pos, newState, moving);
    }
}
