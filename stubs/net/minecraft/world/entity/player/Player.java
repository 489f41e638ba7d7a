// Stand-in for Minecraft 1.21.1: a player, with the messages sent to it kept (Player).
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public abstract class Player extends LivingEntity {
    // Every message the mod sends a player is also handed here when set (the start server prints them).
    @Nullable public static BiConsumer<Player, Component> MESSAGE_SINK;
    public final List<Component> messages = new ArrayList<>();
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final GameProfile gameProfile;
    @Nullable public AbstractContainerMenu containerMenu;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.getId());
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0.0F);
    }

    public GameProfile getGameProfile() { return gameProfile; }
    @Override public Component getName() { return Component.literal(gameProfile.getName()); }
    public String getScoreboardName() { return gameProfile.getName(); }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    /**
     * Read from instabuild here; the game asks the player's game mode.
     */
    public boolean isCreative() { return abilities.instabuild; }
    public boolean hasInfiniteMaterials() { return abilities.instabuild; }
    public boolean isSecondaryUseActive() { return isShiftKeyDown(); }
    @Override public float getEyeHeight() { return isShiftKeyDown() ? 1.27F : 1.62F; }

    @Override public ItemStack getMainHandItem() { return inventory.getSelected(); }
    @Override public ItemStack getOffhandItem() { return inventory.offhand.get(0); }
    @Override public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) {
            if (Inventory.isHotbarSlot(inventory.selected)) inventory.items.set(inventory.selected, stack);
        } else {
            inventory.offhand.set(0, stack);
        }
    }

    @Override public void sendSystemMessage(Component message) { displayClientMessage(message, false); }
    /**
     * The action-bar flag is ignored: both kinds of message land in the same list and sink.
     */
    public void displayClientMessage(Component message, boolean actionBar) {
        messages.add(message);
        BiConsumer<Player, Component> sink = MESSAGE_SINK;
        if (sink != null) sink.accept(this, message);
    }

    // Throws a stack from the player's eyes; null when nothing was thrown.
    @Nullable public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        // includeThrowerName is ignored and no pickup delay or random spread is given; the game
        // sets a 40-tick delay and records the thrower when asked.
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setDeltaMovement(getLookAngle().scale(0.3));
        if (!level().isClientSide) level().addFreshEntity(item);
        return item;
    }
}
