/*
 * A connector block whose block entity stores a captured allay as saved entity data together with
 * a power value. Using it while an allay is leashed nearby captures the allay, amethyst shards add
 * power, sneak-using releases it, and a plain use either starts walker setup through WalkerCores
 * or reports the charge. Breaking releases the allay in creative and drops a filled vessel item in
 * survival. Both release and the survival drop convert positions on a Sable sub-level into world
 * coordinates before spawning.
 */
package dev.torbevia.content;

import dev.torbevia.ModContent;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Block holding a captured allay whose power drives a walker. Fed with amethyst shards.
 */
public class AllayVesselBlock extends ConnectorBlock {

    public AllayVesselBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AllayVesselBlockEntity(pos, state);
    }

    @Override
    protected boolean showsSignals() {
        return false;
    }

    @Override
    public @Nullable <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // Ticks on both sides, and only for the allay vessel's own block entity type; other types
        // get no ticker.
        return type == ModContent.ALLAY_VESSEL_BE.get()
                ? (l, p, s, be) -> ((AllayVesselBlockEntity) be).tick()
                : null;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
                                              BlockPos pos, Player player, InteractionHand hand,
                                              BlockHitResult hit) {
        // Aiming is handled by the connector first.
        ItemInteractionResult aimed = aim(stack, level, pos, hit);
        if (aimed != null) return aimed;

        // Empty vessel + leashed allay: let useWithoutItem capture it.
        if (level.getBlockEntity(pos) instanceof AllayVesselBlockEntity be && !be.hasAllay()
                && leashed(level, player) != null) {
            // Passing to the default interaction lets useWithoutItem run for the same click, so
            // capture works whatever item is held, shards included.
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (!stack.is(Items.AMETHYST_SHARD)) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        // Shards are only taken when an allay is stored; an empty vessel passes the click on
        // instead.
        if (!(level.getBlockEntity(pos) instanceof AllayVesselBlockEntity be) || !be.hasAllay()) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (!level.isClientSide) {
            be.feed(AllayVesselBlockEntity.SHARD_POWER); // one shard = a fifth of a full charge
            // Creative players keep the shard; power is added either way.
            if (!player.getAbilities().instabuild) {
                stack.shrink(1);
            }
            level.playSound(null, pos, SoundEvents.ALLAY_ITEM_GIVEN, SoundSource.BLOCKS, 1.0f, 1.0f);
            tellPower(player, be);
        }
        // The client reports success without changing anything; feeding happens only on the
        // server.
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof AllayVesselBlockEntity be)) return InteractionResult.PASS;
        // The leash search runs only for an empty vessel, so a full vessel never captures a second
        // allay.
        Allay leashed = be.hasAllay() ? null : leashed(level, player);
        if (leashed != null) {
            // Capture the nearest allay leashed to the player.
            if (!level.isClientSide) {
                // Detaches the leash with a broadcast and drops the lead item only outside
                // creative.
                leashed.dropLeash(true, !player.getAbilities().instabuild);
                CompoundTag data = new CompoundTag();
                // Data is saved before discard so release can later rebuild the same allay through
                // loadEntityRecursive.
                leashed.saveAsPassenger(data);
                leashed.discard();
                be.setAllay(data, AllayVesselBlockEntity.powerOf(leashed));
                level.playSound(null, pos, SoundEvents.BOTTLE_FILL_DRAGONBREATH, SoundSource.BLOCKS, 1.0f, 1.4f);
            }
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        if (player.isShiftKeyDown()) {
            // Sneak-click releases the allay.
            if (!be.hasAllay()) return InteractionResult.PASS;
            if (!level.isClientSide) release(level, pos, be);
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        // Plain click: set up a walker if unassembled and not on a sub-level, otherwise report power.
        be.findJoints();
        // getContaining returns null when pos is not inside a sub-level; a vessel already on one
        // only reports power.
        if (!be.isAssembled() && Sable.HELPER.getContaining(level, pos) == null) {
            return WalkerCores.useEmpty(level, pos, player);
        }
        if (!level.isClientSide) tellPower(player, be);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** The allay leashed to {@code player} nearest them, or null. */
    private static @Nullable Allay leashed(Level level, Player player) {
        Allay best = null;
        // Only allays within 12 blocks of the player's bounding box count; on equal distance the
        // first one found is kept.
        for (Allay a : level.getEntitiesOfClass(Allay.class, player.getBoundingBox().inflate(12.0))) {
            if (a.isAlive() && a.getLeashHolder() == player
                    && (best == null || a.distanceToSqr(player) < best.distanceToSqr(player))) {
                best = a;
            }
        }
        return best;
    }

    private static void tellPower(Player player, AllayVesselBlockEntity be) {
        // Example: power at 0.4% of MAX_POWER rounds to 0% but still shows in aqua, since the
        // colour checks power above 0, not the rounded figure.
        player.displayClientMessage(be.hasAllay()
                ? Component.translatable("let_it_walk.allay_vessel.power")
                        .withStyle(ChatFormatting.GRAY)
                        .append(Component.literal(" " + Math.round(100.0 * be.power()
                                / AllayVesselBlockEntity.MAX_POWER) + "%")
                                .withStyle(be.power() > 0 ? ChatFormatting.AQUA : ChatFormatting.RED))
                : Component.translatable("let_it_walk.allay_vessel.empty").withStyle(ChatFormatting.GRAY),
                true);
    }

    /** Spawns the stored allay above the block, keeping its power in its persistent data. */
    public static void release(Level level, BlockPos pos, AllayVesselBlockEntity be) {
        // Data and power are read before the vessel is cleared; the vessel is emptied even with no
        // stored data, and then nothing spawns and no sound plays.
        CompoundTag data = be.allay();
        int power = be.power();
        be.setAllay(null, 0);
        if (data == null) return;
        SubLevel sub = Sable.HELPER.getContaining(level, pos);
        // The spawn point is 0.8 blocks above the block centre; on a sub-level that local point is
        // transformed by the sub-level's logical pose into a world position.
        Vec3 at = sub != null
                ? sub.logicalPose().transformPosition(Vec3.atCenterOf(pos).add(0, 0.8, 0))
                : Vec3.atCenterOf(pos).add(0, 0.8, 0);
        // The callback places the rebuilt entity at that point, keeping its stored rotation.
        Entity spawned = EntityType.loadEntityRecursive(data, level, e -> {
            e.moveTo(at.x, at.y, at.z, e.getYRot(), e.getXRot());
            return e;
        });
        if (spawned != null) {
            spawned.setUUID(UUID.randomUUID()); // fresh identity for the released allay
            spawned.getPersistentData().putInt("let_it_walk:power", power);
            level.addFreshEntity(spawned);
        }
        // The sound plays even if the entity could not be rebuilt.
        level.playSound(null, at.x, at.y, at.z, SoundEvents.ALLAY_AMBIENT_WITH_ITEM, SoundSource.NEUTRAL, 1f, 1.2f);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Creative breaking releases the allay; survival drops it packed in a vessel item.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof AllayVesselBlockEntity be) {
            if (player.getAbilities().instabuild) {
                if (be.hasAllay()) release(level, pos, be);
            } else {
                // The drop is built from whatever the vessel holds, also when it has no allay.
                ItemStack drop = AllayVesselItem.filled(be.allay(), be.power());
                SubLevel sub = Sable.HELPER.getContaining(level, pos);
                Vec3 at = sub != null ? sub.logicalPose().transformPosition(Vec3.atCenterOf(pos))
                        : Vec3.atCenterOf(pos);
                level.addFreshEntity(new ItemEntity(level, at.x, at.y, at.z, drop));
                be.setAllay(null, 0); // cleared so the allay can't be dropped twice
            }
        }
        // Vanilla breaking behaviour still runs after the allay is handled.
        return super.playerWillDestroy(level, pos, state, player);
    }
}
