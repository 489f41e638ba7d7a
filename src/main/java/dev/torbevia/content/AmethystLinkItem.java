/*
 * Puts a wireless link on one port of a block. onItemUseFirst finds the block entity through
 * CordLinks and picks the port under the click point, which CordItem.local turns into block-local
 * coordinates. It refuses a port that already holds a link or a cord, then marks the port linked
 * and uses up one item. canAttackBlock returning false keeps left-clicks from mining.
 */
package dev.torbevia.content;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Amethyst Link: used on a free port it sets a link there, a wireless point that the Amethyst
 * Kammerton joins to other links. Attacking a linked port with it takes the link off again (see
 * KammertonClient and LinkPayload), so it never breaks blocks.
 */
public class AmethystLinkItem extends Item {

    public AmethystLinkItem(Properties properties) {
        super(properties);
    }

    @Override
    public boolean canAttackBlock(BlockState state, Level level, BlockPos pos, Player player) {
        // Always false, so a left-click with the item never starts breaking the block under it.
        return false;
    }

    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext ctx) {
        Level level = ctx.getLevel();
        BlockPos pos = ctx.getClickedPos();
        BlockEntity be = CordLinks.at(level, pos);
        // The port is found as the Kammerton finds it.
        int port = be == null ? -1 : CordLinks.portAt(be, CordItem.local(level, pos, ctx.getClickLocation()), false);
        // A negative port means there is no block entity or no port at the click point; PASS lets
        // the normal use of the held item go on.
        if (port < 0) return InteractionResult.PASS;
        // The client answers SUCCESS at once without touching the port; only the server checks the
        // port and changes it.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        Player player = ctx.getPlayer();
        // A port takes either a cord or a link, and one link at most.
        if (CordLinks.linked(be, port) || CordLinks.cord(be, port) != null) {
            if (player != null) player.displayClientMessage(Component.translatable("let_it_walk.link.port_busy"), true);
            // A busy port still answers SUCCESS, so the click is used up and no other use of the
            // item follows.
            return InteractionResult.SUCCESS;
        }
        CordLinks.setLinked(be, port, true);
        // Creative players keep the item. Without a player, one item is always used up.
        if (player == null || !player.getAbilities().instabuild) stack.shrink(1);
        level.playSound(null, pos, SoundEvents.AMETHYST_CLUSTER_PLACE, SoundSource.BLOCKS, 1.0f, 1.2f);
        return InteractionResult.SUCCESS;
    }
}
