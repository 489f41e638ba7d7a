/*
 * A panel module that acts as a pilot station: it stores a walker link and per-key frequency
 * stacks, opens the station menu or starts panel piloting on use, and mirrors key state to the
 * panel. showKeys receives the key bitmask, keeps the redstone-key bits in held for getValues and
 * stores the low four movement bits in keys. keys is saved and synced, so render can draw it on
 * clients without live input of their own. onRemove hands the link and frequencies back to a
 * remote in the remover's inventory.
 */
package dev.torbevia.compat.dashpanels;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.torbevia.ModContent;
import dev.torbevia.client.PilotInput;
import dev.torbevia.client.RemoteControllerRenderer;
import dev.torbevia.content.PilotControlsBlockEntity;
import dev.torbevia.content.PilotStation;
import dev.torbevia.content.RemoteControllerItem;
import dev.torbevia.content.StationMenu;
import dev.torbevia.content.WalkerLink;
import dev.torbevia.walker.WalkerDeferred;

import java.util.UUID;
import java.util.function.BiConsumer;

import moth.boxxed.panels.api.module.io.IMultiInput;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;
import moth.boxxed.panels.util.PolyVoxel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.fml.util.thread.EffectiveSide;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Panel module that pilots its linked walker and outputs the held keys as redstone.
 */
public class RemoteControllerModule extends moth.boxxed.panels.api.module.Module implements PilotStation, IMultiInput {

    /** Output names, in the order of {@link PilotControlsBlockEntity#REDSTONE_KEYS}. */
    private static final String[] OUTPUTS = {"right_click", "left_click", "q", "e"};

    /**
     * Null means unlinked; onUse then refuses to start piloting and saveData omits the entry.
     */
    @Nullable private UUID walker;
    private final ItemStackHandler frequencies = new ItemStackHandler(RemoteControllerItem.SLOTS);

    /**
     * Set and read only through the PilotStation methods and not written by saveData, so it is 0
     * after a reload.
     */
    private int powered;
    /**
     * keys holds the last synced movement bits and is persisted; held holds the redstone-key bits
     * and is not.
     */
    private int keys;
    private int held;

    public RemoteControllerModule(int x, int y) {
        super(DashpanelsCompat.REMOTE.get(), x, y);
        // On the client, a new module copies the link and frequencies of the remote in the main hand.
        if (EffectiveSide.get().isClient()) {
            ItemStack held = RemoteControllerItem.clientMainHand.get();
            if (held.getItem() instanceof RemoteControllerItem) {
                walker = WalkerLink.getCustom(held);
                ItemStackHandler from = RemoteControllerItem.frequencies(held);
                for (int i = 0; i < from.getSlots(); i++) {
                    // Each stack is copied so later edits to the held remote don't change this
                    // module's frequencies.
                    frequencies.setStackInSlot(i, from.getStackInSlot(i).copy());
                }
            }
        }
    }

    public InteractionResult onUse(Level level, Player player) {
        // Shift-use opens the station menu; a plain use starts piloting from the panel.
        if (player.isShiftKeyDown()) {
            // Only the server opens the menu, and only while the module sits on a panel; the
            // client still returns SUCCESS.
            if (player instanceof ServerPlayer sp && parentBlockEntity != null) {
                BlockPos pos = getParentPos();
                String name = getName();
                sp.openMenu(new SimpleMenuProvider(
                        (id, inv, p) -> new StationMenu(ModContent.STATION_MENU.get(), id, inv,
                                this, pos, name),
                        ModContent.REMOTE_CONTROLLER.get().getDescription()), buf -> {
                    // This position and name are the same pair DashpanelsCompat.station takes to
                    // find this module again.
                    buf.writeBlockPos(pos);
                    buf.writeUtf(name);
                });
            }
            return InteractionResult.SUCCESS;
        }
        // Piloting is started on the client.
        if (level.isClientSide) {
            if (walker == null) {
                player.displayClientMessage(Component.translatable("let_it_walk.link.remote_none"), true);
            } else {
                RemoteControllerItem.clientStartPanel.accept(getParentPos(), getName());
            }
        }
        return InteractionResult.SUCCESS;
    }

    public void onRemove(Player player) {
        // In survival, the link and frequencies are handed to a blank remote in the player's
        // inventory, deferred until later.
        if (!(player instanceof ServerPlayer sp) || sp.isCreative()) return;
        if (walker == null && isEmpty(frequencies)) return;

        // The lambda reads these locals, not the fields, when it finally runs.
        UUID link = walker;
        ItemStackHandler bindings = frequencies;
        WalkerDeferred.later(() -> {
            // The first remote without a link of its own receives the binding.
            for (ItemStack stack : sp.getInventory().items) {
                if (stack.getItem() instanceof RemoteControllerItem
                        && WalkerLink.getCustom(stack) == null) {
                    if (link != null) WalkerLink.setCustom(stack, link);
                    RemoteControllerItem.setFrequencies(stack, bindings);
                    return;
                }
            }
        });
    }

    private static boolean isEmpty(ItemStackHandler handler) {
        for (int i = 0; i < handler.getSlots(); i++) {
            if (!handler.getStackInSlot(i).isEmpty()) return false;
        }
        return true;
    }

    @Override @Nullable
    public UUID linkedWalker() {
        return walker;
    }

    @Override
    public ItemStack frequency(int key) {
        // key is a slot index and must lie in 0 to RemoteControllerItem.SLOTS - 1, or the handler
        // throws.
        return frequencies.getStackInSlot(key);
    }

    @Override
    public int poweredKeys() {
        return powered;
    }

    @Override
    public void setPoweredKeys(int value) {
        powered = value;
    }

    @Override
    public void showKeys(int value) {
        // Redstone outputs follow the held keys.
        int redStone = 0;
        // Masks value with each REDSTONE_KEYS bit, so any bit not listed there is dropped from
        // held.
        for (int bit : PilotControlsBlockEntity.REDSTONE_KEYS) redStone |= value & bit;
        held = redStone;

        // Only resync the panel when the movement keys change.
        int moving = value & 0b1111;
        // held is already updated before this return, so redstone outputs track every call; e.g.
        // if keys is 0b0101 and value's low bits are 0b0101, no block update is sent.
        if (moving == keys || parentBlockEntity == null) return;
        keys = moving;
        parentBlockEntity.setChanged();
        parentBlockEntity.blockChanged();
    }

    @Override
    public void setFrequency(int key, ItemStack item) {
        frequencies.setStackInSlot(key, item);
        // Only marks the panel dirty; unlike showKeys it does not call blockChanged.
        if (parentBlockEntity != null) parentBlockEntity.setChanged();
    }

    @Override
    public void getValues(BiConsumer<String, AnalogResult> values) {
        for (int i = 0; i < OUTPUTS.length; i++) {
            int bit = PilotControlsBlockEntity.REDSTONE_KEYS[i];
            // Each supplier reads held when queried, so outputs follow later showKeys calls
            // without re-registering; a set bit gives 15, otherwise 0. bit is a new local per
            // iteration, so each lambda keeps its own key.
            values.accept(OUTPUTS[i], () -> (held & bit) != 0 ? 15 : 0);
        }
    }

    @Override
    public boolean saveData(CompoundTag tag, HolderLookup.Provider lookup) {
        // An unlinked module writes no linkedWalker entry.
        if (walker != null) tag.putUUID("linkedWalker", walker);
        tag.put("frequencies", frequencies.serializeNBT(lookup));
        tag.putInt("keys", keys);
        return super.saveData(tag, lookup);
    }

    @Override
    public boolean loadData(CompoundTag tag, HolderLookup.Provider lookup) {
        walker = WalkerLink.read(tag);
        // A tag without frequencies leaves the current slots untouched, while a missing keys entry
        // reads as 0.
        if (tag.contains("frequencies")) frequencies.deserializeNBT(lookup, tag.getCompound("frequencies"));
        keys = tag.getInt("keys");
        return super.loadData(tag, lookup);
    }

    public VoxelShape getVoxelShape() {
        // Block.box takes pixel units of a 16-pixel block, so the module is 10 by 7 by 6 pixels;
        // getShape uses the same 10 by 6 footprint.
        return Block.box(0.0, 0.0, 0.0, 10.0, 7.0, 6.0);
    }

    public PolyVoxel getShape() {
        return new PolyVoxel(0, 0, 10, 6);
    }

    @OnlyIn(Dist.CLIENT)
    public void render(AbstractPanelBlockEntity pbe, PoseStack pose, float partialTick,
                       MultiBufferSource buffers, int light, int overlay) {
        // Prefer this client's own live keys; otherwise show the synced ones.
        int own = PilotInput.panelKeys(pbe.getBlockPos(), getName());
        // A negative own means this client has no live keys for this module, so the synced keys
        // are drawn; the id string joins panel position and module name, giving each module on a
        // panel its own.
        RemoteControllerRenderer.drawOnPanel(pbe.getBlockPos().asLong() + "/" + getName(),
                own >= 0 ? own : keys, pose, buffers, light, overlay);
    }
}
