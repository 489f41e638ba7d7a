package dev.torbevia.content;

import dev.torbevia.ModContent;
import dev.torbevia.compat.drivebywire.DriveByWireCompat;
import dev.torbevia.walker.WalkerBrain;
import dev.ryanhcode.sable.Sable;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Block entity of the pilot controls: relays a pilot's held keys to the
 * redstone frequencies stored in {@link #frequencies}, and mirrors the control
 * state (held {@link #keys}, whether a walker is found and powered, its RPM and
 * the jet-jump flag) to the client as block-entity data.
 */
public class PilotControlsBlockEntity extends BlockEntity implements MenuProvider {
    /** The four key bits that drive redstone frequencies. */
    public static final int[] REDSTONE_KEYS = {WalkerBrain.KEY_USE, WalkerBrain.KEY_ATTACK, WalkerBrain.KEY_DROP,
            WalkerBrain.KEY_INVENTORY};

    /** Two frequency slots per redstone key. */
    public final ItemStackHandler frequencies = new ItemStackHandler(REDSTONE_KEYS.length * 2) {
        // Any frequency slot edit marks the entity dirty, so the slot contents are saved.
        @Override protected void onContentsChanged(int slot) { setChanged(); }
    };

    /** The pilot's held drive keys, pushed to the client. */
    public int keys;
    /** Walker state reported by the pilot, pushed to the client. */
    public boolean walkerFound;
    public boolean walkerPowered;
    /** The walker's RPM. */
    public int walkerRpm;
    /** The walker's jet-jump flag. */
    public boolean walkerJetJump;

    /**
     * Null when unlinked. The link is then left out of both the saved tag and the dropped item.
     */
    public @Nullable UUID linkedWalker;
    /**
     * Result of the last PilotStation.redstone call, handed back on the next one. It is not saved,
     * so it starts at 0 after a load.
     */
    private int poweredKeys;
    /** Client-side lever positions (left, right). */
    public float leftLever, rightLever;
    public long lastLeverNanos;

    public PilotControlsBlockEntity(BlockPos pos, BlockState state) {
        super(ModContent.PILOT_CONTROLS_BE.get(), pos, state);
    }

    /** One pilot's state from the controls: drives the redstone frequencies
     *  (and DriveByWire, when loaded) and mirrors keys + walker state to the
     *  client when they change. */
    public void receive(ServerPlayer pilot, int keys, boolean walkerFound, boolean walkerPowered, int walkerRpm,
                        boolean walkerJetJump) {
        // Redstone and DriveByWire get the full key bits, redstone keys included, on every call.
        // Only the client mirror below is change-gated.
        poweredKeys = PilotStation.redstone(level, worldPosition, pilot.getUUID(),
                frequencies::getStackInSlot, keys, poweredKeys);
        if (ModList.get().isLoaded("drivebywire")) DriveByWireCompat.keys(level, worldPosition, keys);
        // Only the four drive bits are shown, so change-gate on those and
        // skip redundant block updates.
        int shown = keys & 0xf;
        if (shown != this.keys || walkerFound != this.walkerFound || walkerPowered != this.walkerPowered
                || walkerRpm != this.walkerRpm || walkerJetJump != this.walkerJetJump) {
            // Only the low four bits are mirrored, so the redstone key bits (2048 to 16384) never
            // reach the client.
            this.keys = shown;
            this.walkerJetJump = walkerJetJump;
            this.walkerFound = walkerFound;
            this.walkerPowered = walkerPowered;
            this.walkerRpm = walkerRpm;
            sync();
        }
    }

    private void sync() {
        setChanged();
        // Old and new state are the same. The call only makes the server resend this block with
        // the entity's update packet.
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    /** Client: the lever targets (left, right) for the given key bits, each in [-1, 1]. */
    public static float[] leverTargets(int keys) {
        // Bits 1 and 2 give throttle +1 and -1, and bits 4 and 8 give steer +1 and -1. Opposite
        // keys cancel to 0.
        float throttle = ((keys & WalkerBrain.KEY_FORWARD) != 0 ? 1 : 0) - ((keys & WalkerBrain.KEY_BACK) != 0 ? 1 : 0);
        float steer = ((keys & WalkerBrain.KEY_LEFT) != 0 ? 1 : 0) - ((keys & WalkerBrain.KEY_RIGHT) != 0 ? 1 : 0);
        // Steer is scaled by 1.5 before clamping. For example, keys 5 gives throttle 1 and steer
        // 1, so left is clamp(-0.5) = -0.5 and right is clamp(2.5) = 1. Keys 4 alone gives -1 and
        // 1.
        return new float[] {clamp(throttle - 1.5f * steer), clamp(throttle + 1.5f * steer)};
    }

    private static float clamp(float v) { return Math.max(-1, Math.min(1, v)); }

    /* ---- menu provider ---- */

    @Override
    public Component getDisplayName() {
        return getBlockState().getBlock().getName();
    }

    @Override
    public @Nullable AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new PilotControlsMenu(ModContent.PILOT_CONTROLS_MENU.get(), containerId, inventory, this);
    }

    public boolean canPlayerUse(Player player) {
        // Usable only while this entity is still the one at its position and the player is within
        // 8 blocks (64 is 8 squared). The distance is measured through Sable, so sub-levels count.
        return level != null && level.getBlockEntity(worldPosition) == this
                && Sable.HELPER.distanceSquaredWithSubLevels(level, player.position(),
                        Vec3.atCenterOf(worldPosition)) <= 64;
    }

    /* ---- persistence ---- */

    /** Brand the dropped item with our entity data, so breaking the block keeps
     *  the link. */
    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        // Only the link is written to the item; frequencies are not carried here. An unlinked
        // block gets no block entity data from this method.
        if (linkedWalker == null) return;
        CompoundTag tag = new CompoundTag();
        tag.putUUID("linkedWalker", linkedWalker);
        // The type id lets the placed block apply this data to the matching block entity.
        addEntityType(tag, getType());
        components.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(tag));
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (linkedWalker != null) tag.putUUID("linkedWalker", linkedWalker);
        tag.put("frequencies", frequencies.serializeNBT(registries));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        linkedWalker = WalkerLink.read(tag);
        // Without a frequencies tag, the slots keep their current contents.
        if (tag.contains("frequencies")) frequencies.deserializeNBT(registries, tag.getCompound("frequencies"));
        // These fields are written only by getUpdateTag, not by saveAdditional, so a load from
        // disk reads them as 0 and false.
        keys = tag.getInt("keys");
        walkerFound = tag.getBoolean("walker");
        walkerPowered = tag.getBoolean("powered");
        walkerRpm = tag.getInt("rpm");
        walkerJetJump = tag.getBoolean("jetJump");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The client gets the full saved data (link and frequencies) plus the mirrored control
        // state.
        CompoundTag tag = saveWithoutMetadata(registries);
        tag.putInt("keys", keys);
        tag.putBoolean("walker", walkerFound);
        tag.putBoolean("powered", walkerPowered);
        tag.putInt("rpm", walkerRpm);
        tag.putBoolean("jetJump", walkerJetJump);
        return tag;
    }

    @Override
    public @Nullable Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
