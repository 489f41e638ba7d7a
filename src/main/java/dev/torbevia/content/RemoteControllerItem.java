package dev.torbevia.content;

import com.simibubi.create.foundation.item.ItemHelper;

import dev.torbevia.ModContent;

import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Handheld remote for a linked walker: right-click starts piloting it,
 * shift+right-click in the main hand opens the frequency menu. The frequencies
 * are stored in the stack's container component.
 */
public class RemoteControllerItem extends Item implements WalkerLink.Linkable {
    /**
     * Matches the pilot controls' handler: two frequency slots per redstone key, so 4 × 2 = 8.
     */
    public static final int SLOTS = PilotControlsBlockEntity.REDSTONE_KEYS.length * 2;

    /**
     * Client hooks, wired by the client so the item itself stays in common
     * code. No-ops until wired (and on a dedicated server).
     */
    public static Consumer<InteractionHand> clientStartPiloting = h -> {};
    public static BiConsumer<BlockPos, String> clientStartPanel = (p, n) -> {};

    /** Client hook returning the main-hand stack; wired by the client. */
    public static Supplier<ItemStack> clientMainHand = () -> ItemStack.EMPTY;

    public RemoteControllerItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack remote = player.getItemInHand(hand);
        if (player.isShiftKeyDown()) {
            // Program it, whether linked or not.
            if (hand != InteractionHand.MAIN_HAND) return InteractionResultHolder.pass(remote);
            // This runs on the server only. The stack is also written to the opening buffer, so
            // the client menu is built from the same remote.
            if (!level.isClientSide && player instanceof ServerPlayer self)
                self.openMenu(new SimpleMenuProvider((id, inv, p) -> new RemoteControllerMenu(
                        ModContent.REMOTE_CONTROLLER_MENU.get(), id, inv, remote), remote.getHoverName()),
                        buf -> ItemStack.STREAM_CODEC.encode(buf, remote));
            // Consumed on both sides, even on the client, where no menu is opened here.
            return InteractionResultHolder.consume(remote);
        }
        // An unlinked remote cannot pilot. The server shows a message above the hotbar, and the
        // use fails.
        if (linked(remote) == null) {
            if (!level.isClientSide) player.displayClientMessage(
                    Component.translatable("let_it_walk.link.remote_none"), true);
            return InteractionResultHolder.fail(remote);
        }
        // Piloting starts only on the client; the server just consumes the use.
        if (level.isClientSide) clientStartPiloting.accept(hand);
        return InteractionResultHolder.consume(remote);
    }

    /** The remote's stored frequency items ({@link #SLOTS} slots), read from
     *  the stack's container component. */
    public static ItemStackHandler frequencies(ItemStack remote) {
        // A fresh handler filled from the stack; a missing container gives empty slots. Changes to
        // it reach the stack only through setFrequencies.
        ItemStackHandler frequencies = new ItemStackHandler(SLOTS);
        ItemHelper.fillItemStackHandler(remote.getOrDefault(DataComponents.CONTAINER,
                ItemContainerContents.EMPTY), frequencies);
        return frequencies;
    }

    public static void setFrequencies(ItemStack remote, ItemStackHandler frequencies) {
        // Replaces the whole container component with the handler's current contents.
        remote.set(DataComponents.CONTAINER, ItemHelper.containerContentsFromHandler(frequencies));
    }

    /** The remote as a {@link PilotStation}: its stored frequencies and link,
     *  with the powered keys kept in the caller's holder. */
    public static PilotStation station(ItemStack remote, int[] poweredHolder) {
        // Frequencies and link are read once here, so this station does not see later changes to
        // the stack.
        ItemStackHandler frequencies = frequencies(remote);
        UUID walker = WalkerLink.getCustom(remote);
        return new PilotStation() {
            @Override public @Nullable UUID linkedWalker() { return walker; }
            @Override public ItemStack frequency(int index) { return frequencies.getStackInSlot(index); }
            // The powered bits live at index 0 of the caller's array, so they outlive this
            // station. The array needs at least one element.
            @Override public int poweredKeys() { return poweredHolder[0]; }
            @Override public void setPoweredKeys(int bits) { poweredHolder[0] = bits; }
        };
    }

    /* ---- item link (WalkerLink.Linkable) ---- */

    @Override public void link(ItemStack stack, UUID walkerId) { WalkerLink.setCustom(stack, walkerId); }
    @Override public @Nullable UUID linked(ItemStack stack) { return WalkerLink.getCustom(stack); }
    @Override public Component linkedMessage() { return Component.translatable("let_it_walk.link.remote"); }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        WalkerLink.tooltip(linked(stack), tooltip);
    }
}
