// Stand-in for Minecraft 1.21.1: a mob that can be leashed (Mob, with Leashable's methods).
package net.minecraft.world.entity;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public abstract class Mob extends LivingEntity {
    @Nullable private Entity leashHolder;

    protected Mob(EntityType<? extends Mob> type, Level level) { super(type, level); }

    @Nullable public Entity getLeashHolder() { return leashHolder; }
    /**
     * The broadcast flag is ignored; the game uses it to send the new leash to clients.
     */
    public void setLeashedTo(Entity holder, boolean broadcast) { leashHolder = holder; }
    public void dropLeash(boolean broadcast, boolean dropItem) {
        if (leashHolder == null) return;
        leashHolder = null;
        if (dropItem && !level().isClientSide) level().addFreshEntity(new ItemEntity(level(), getX(), getY() + 1.0, getZ(), new ItemStack(Items.LEAD)));
    }
}
