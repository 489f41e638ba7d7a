/*
 * Turns a live allay into a filled vessel item that can be placed again. onEntityInteract runs
 * when a player right-clicks an entity. It checks for a live allay and an empty vessel, saves the
 * allay's tag and its power, removes the allay, and hands the player a stack built by filled.
 * filled stores the tag under "Allay" and the power under "Power" as block entity data for
 * ALLAY_VESSEL_BE. Having that data at all is what marks a vessel as full.
 */
package dev.torbevia.content;

import dev.torbevia.ModContent;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The Allay Vessel's item. A filled vessel carries its allay and power as block entity data, in
 * the keys {@link AllayVesselBlockEntity} reads, so placing it restores both.
 */
public class AllayVesselItem extends BlockItem {

    public AllayVesselItem(Block block, Properties properties) {
        super(block, properties);
    }

    /** A vessel holding {@code allay} (an entity tag) with {@code power}; a null allay gives an
     *  empty vessel. */
    public static ItemStack filled(@Nullable CompoundTag allay, int power) {
        // The stack is made before the null check, so a null allay gets a vessel with no block
        // entity data, which onEntityInteract treats as empty.
        ItemStack stack = new ItemStack(ModContent.ALLAY_VESSEL_ITEM.get());
        if (allay == null) return stack;
        CompoundTag tag = new CompoundTag();
        tag.put("Allay", allay);
        tag.putInt("Power", power);
        // Writing through setBlockEntityData ties the tag to ALLAY_VESSEL_BE, and the
        // BLOCK_ENTITY_DATA component it adds is what makes onEntityInteract refuse this vessel
        // later.
        BlockItem.setBlockEntityData(stack, ModContent.ALLAY_VESSEL_BE.get(), tag);
        return stack;
    }

    /** Right-clicking an allay with an empty vessel catches it, as a leashed allay is caught by a
     *  placed vessel. */
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        ItemStack stack = event.getItemStack();
        // Only an empty vessel catches: a filled one already holds an allay.
        if (!(event.getTarget() instanceof Allay allay) || !allay.isAlive()
                || !stack.is(ModContent.ALLAY_VESSEL_ITEM.get()) || stack.has(DataComponents.BLOCK_ENTITY_DATA)) return;
        Player player = event.getEntity();
        Level level = event.getLevel();
        if (!level.isClientSide) {
            // The allay's data is saved before discard so it still describes the live allay.
            CompoundTag data = new CompoundTag();
            allay.saveAsPassenger(data);
            // Power is read from the live allay before discard.
            int power = AllayVesselBlockEntity.powerOf(allay);
            allay.discard();
            ItemStack filled = filled(data, power);
            // Creative players keep their empty vessel, so the stack is never empty here and the
            // filled vessel goes to the inventory instead.
            if (!player.getAbilities().instabuild) stack.shrink(1);
            // When the last vessel was used up, the filled one takes its place in the same hand;
            // otherwise it goes into the inventory, or drops at the player if the inventory is
            // full.
            if (stack.isEmpty()) player.setItemInHand(event.getHand(), filled);
            else if (!player.getInventory().add(filled)) player.drop(filled, false);
            level.playSound(null, allay.getX(), allay.getY(), allay.getZ(), SoundEvents.BOTTLE_FILL_DRAGONBREATH,
                    SoundSource.NEUTRAL, 1.0f, 1.4f);
        }
        // Cancelled on both sides so the allay's own interaction does not also run; the client
        // only reports success and changes nothing.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.sidedSuccess(level.isClientSide));
    }
}
