package dev.torbevia.content;

import dev.torbevia.walker.WalkerAssemblyShow;
import dev.torbevia.walker.WalkerFold;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Link / parking / assembly behaviour shared by every core block type. */
public final class WalkerCores {

    private WalkerCores() {}

    /** Using a linkable item on a core links it to that core's walker. */
    public static ItemInteractionResult useItem(ItemStack stack, Level level, BlockPos pos, Player player) {
        // Only linkable items are handled here; any other item falls through to the block's own
        // empty-hand use.
        if (stack.getItem() instanceof WalkerLink.Linkable linkable) {
            var core = WalkerCoreBlockEntity.at(level, pos);
            // Client and server both return success below, but only the server links the item, and
            // only when a core entity actually sits at pos.
            if (!level.isClientSide && core != null) {
                linkable.link(stack, core.walkerId());
                player.displayClientMessage(linkable.linkedMessage(), true);
                level.playSound(null, pos, SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS,
                        0.4F, 1.6F);
            }
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    /** The core a click at pos speaks to — a connector with no legs of its own
     *  relays to its allay vessel; anything else controls itself. */
    public static BlockPos brain(Level level, BlockPos pos) {
        if (level.getBlockEntity(pos) instanceof ConnectorBlockEntity c && c.legs.isEmpty()) {
            var v = c.bigCordVessel();
            if (v != null) {
                // Joints are refreshed before the vessel's position is handed back as the brain.
                v.findJoints();
                return v.getBlockPos();
            }
        }
        return pos;
    }

    /** Right-click the brain — park or unpark an assembled walker, split an unassembled
     *  core that already sits on a sub-level, or otherwise begin assembly. */
    public static InteractionResult useEmpty(Level level, BlockPos clicked, Player player) {
        // All state changes happen server-side; the client only reports success.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        BlockPos pos = brain(level, clicked);
        var core = WalkerCoreBlockEntity.at(level, pos);
        if (core == null) return InteractionResult.PASS;
        // Being inside a sub-level is what counts as already placed on one; every branch here
        // consumes the click.
        if (Sable.HELPER.getContaining(level, pos) != null) {
            if (core.isAssembled()) {
                core.parked = !core.parked;
                // A vessel records whether it was parked through a click on another block.
                if (core instanceof AllayVesselBlockEntity vessel) {
                    // Stays true only while parked from a block other than the brain, and
                    // unparking always clears it.
                    vessel.parkedFromHub = core.parked && !clicked.equals(pos);
                }
                core.syncToClients();
                player.displayClientMessage(Component.translatable(core.parked
                        ? "let_it_walk.parked.on" : "let_it_walk.parked.off"), true);
            } else if (Sable.HELPER.getContaining(level, pos) instanceof ServerSubLevel assembled
                       && WalkerFold.splitNow(core, (ServerLevel) level, assembled)) {
                // Reports how many non-arm legs were split off.
                player.displayClientMessage(Component.translatable("let_it_walk.assembly.split",
                        core.legs.stream().filter(l -> !l.arm).count()), false);
            } else {
                player.displayClientMessage(
                        Component.translatable("let_it_walk.assembly.already"), true);
            }
            return InteractionResult.CONSUME;
        }
        // Unassembled: start the assembly show; any problem it finds is reported up front.
        Component problem = WalkerAssemblyShow.begin(
                (ServerLevel) level, pos,
                player instanceof ServerPlayer sp ? sp : null);
        if (problem != null) player.displayClientMessage(problem, false);
        return InteractionResult.CONSUME;
    }
}
