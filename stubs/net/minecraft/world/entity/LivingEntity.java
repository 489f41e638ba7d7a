// Stand-in for Minecraft 1.21.1: an entity with health and hands (LivingEntity).
package net.minecraft.world.entity;

import java.util.function.Predicate;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private ItemStack mainHand = ItemStack.EMPTY;
    private ItemStack offHand = ItemStack.EMPTY;
    private float health;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        health = getMaxHealth();
    }

    /**
     * Fixed at 20 here; the game reads the max health attribute.
     */
    public float getMaxHealth() { return 20.0F; }
    @Override public boolean isAlive() { return !isRemoved() && health > 0; }

    public ItemStack getItemInHand(InteractionHand hand) { return hand == InteractionHand.MAIN_HAND ? getMainHandItem() : getOffhandItem(); }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { if (hand == InteractionHand.MAIN_HAND) mainHand = stack; else offHand = stack; }
    public ItemStack getMainHandItem() { return mainHand; }
    public ItemStack getOffhandItem() { return offHand; }
    public boolean isHolding(Item item) { return isHolding(s -> s.is(item)); }
    public boolean isHolding(Predicate<ItemStack> test) { return test.test(getMainHandItem()) || test.test(getOffhandItem()); }

    /**
     * Only health is saved; the game also saves effects, attributes and more.
     */
    @Override protected void addAdditionalSaveData(CompoundTag tag) { tag.putFloat("Health", health); }
    @Override protected void readAdditionalSaveData(CompoundTag tag) { if (tag.contains("Health")) health = tag.getFloat("Health"); }
}
