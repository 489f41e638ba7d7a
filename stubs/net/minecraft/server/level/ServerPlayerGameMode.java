// Stand-in for Minecraft 1.21.1 (with NeoForge's onItemUseFirst): a player's game mode and right clicks (ServerPlayerGameMode).
package net.minecraft.server.level;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

    public GameType getGameModeForPlayer() { return gameModeForPlayer; }
    public boolean isCreative() { return gameModeForPlayer == GameType.CREATIVE; }
    public boolean changeGameModeForPlayer(GameType type) {
        if (type == gameModeForPlayer) return false;
        gameModeForPlayer = type;
        Abilities a = player.getAbilities();
        boolean creative = type == GameType.CREATIVE, spectator = type == GameType.SPECTATOR;
        // Only instabuild and flying are set, while Minecraft's GameType also updates mayfly and
        // invulnerable for the new mode.
        a.instabuild = creative;
        a.flying = spectator || (creative && a.flying);
        return true;
    }

    // A right click on a block: the item's onItemUseFirst, then the block with the item, then the block alone, then the item's useOn.
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        // Spectators always get PASS here, whereas Minecraft opens the block's menu for them when
        // the block has one.
        if (gameModeForPlayer == GameType.SPECTATOR) return InteractionResult.PASS;
        UseOnContext context = new UseOnContext(level, player, hand, stack, hit);
        if (!stack.isEmpty()) {
            InteractionResult first = stack.onItemUseFirst(context);
            if (first != InteractionResult.PASS) return first;
        }
        boolean bypass = player.isSecondaryUseActive() && (!player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty());
        if (!bypass) {
            BlockState state = level.getBlockState(hit.getBlockPos());
            ItemInteractionResult withItem = state.useItemOn(player.getItemInHand(hand), level, player, hand, hit);
            if (withItem.consumesAction()) return withItem.result();
            if (withItem == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult without = state.useWithoutItem(level, player, hit);
                if (without.consumesAction()) return without;
            }
        }
        // Item cooldowns are not checked before useOn, unlike Minecraft.
        if (stack.isEmpty()) return InteractionResult.PASS;
        if (isCreative()) {
            int count = stack.getCount();
            InteractionResult result = stack.useOn(context);
            stack.setCount(count);
            return result;
        }
        return stack.useOn(context);
    }

    // A right click in the air: the item's use; the hand gets the stack it hands back.
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        // Item cooldowns are not checked before use here either.
        if (gameModeForPlayer == GameType.SPECTATOR) return InteractionResult.PASS;
        int count = stack.getCount();
        InteractionResultHolder<ItemStack> holder = stack.use(level, player, hand);
        ItemStack out = holder.getObject();
        if (out == stack && out.getCount() == count || holder.getResult() == InteractionResult.FAIL) return holder.getResult();
        if (isCreative() && out != ItemStack.EMPTY) out.setCount(count);
        player.setItemInHand(hand, out.isEmpty() ? ItemStack.EMPTY : out);
        return holder.getResult();
    }
}
