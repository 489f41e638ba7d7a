/*
 * Lets a player carry one cord end from a port, collect anchors as waypoints, and join it to a
 * second port. The carried end lives in the stack's `CUSTOM_DATA` under the keys `cordFrom`,
 * `cordPort`, `cordHub` and `cordVia`. `held` reads those keys and `hold` writes or clears them.
 * `onItemUseFirst` sends anchor clicks to waypoint collection and port clicks to cutting,
 * connecting or picking up an end. Using the item on nothing drops the carried end. State changes
 * happen only on the server; the client just returns success.
 */
package dev.torbevia.content;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Connects cord ports: use it on a port to pick up a cord end, on anchors to add waypoints,
 * then on another port to connect. Sneak-use on a port cuts its cord.
 */
public class CordItem extends Item {
    /** whether this is the big cord kind */
    private final boolean big;

    /**
     * Builds the normal, not big, kind.
     */
    public CordItem(Properties properties) {
        this(properties, false);
    }

    public CordItem(Properties properties, boolean big) {
        super(properties);
        this.big = big;
    }

    public boolean big() {
        return big;
    }

    @Override
    public boolean canAttackBlock(BlockState state, Level level, BlockPos pos, Player player) {
        // Returning false keeps a left-click with a cord from breaking the block.
        return false;
    }

    public static boolean isCord(ItemStack stack) {
        return stack.getItem() instanceof CordItem;
    }

    /**
     * Hands are checked in `InteractionHand.values()` order, so the main hand wins when both hold
     * cords. The result is null when neither hand holds one.
     */
    public static @Nullable Boolean heldKind(Player player) {
        for (InteractionHand hand : InteractionHand.values()) {
            if (player.getItemInHand(hand).getItem() instanceof CordItem cord) {
                return cord.big;
            }
        }
        return null;
    }

    /** the port a cord end is carried from, and the anchors passed on the way */
    public record Held(BlockPos pos, int port, boolean hub, List<UUID> via) {
        public Held(BlockPos pos, int port, boolean hub) {
            this(pos, port, hub, List.of());
        }
    }

    /**
     * Returns null when the stack has no custom data or no `cordFrom` key. A missing `cordVia`
     * reads back as an empty list.
     */
    public static @Nullable Held held(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) {
            return null;
        }
        var tag = data.copyTag();
        if (!tag.contains("cordFrom")) {
            return null;
        }
        List<UUID> via = new ArrayList<>();
        for (var t : tag.getList("cordVia", Tag.TAG_INT_ARRAY)) {
            via.add(NbtUtils.loadUUID(t));
        }
        return new Held(BlockPos.of(tag.getLong("cordFrom")), tag.getInt("cordPort"), tag.getBoolean("cordHub"), via);
    }

    private static void hold(ItemStack stack, @Nullable Held held) {
        // Clearing removes the whole `CUSTOM_DATA` component, not just the cord keys. Setting also
        // replaces the component with a fresh tag.
        if (held == null) {
            stack.remove(DataComponents.CUSTOM_DATA);
            return;
        }
        CompoundTag tag = new CompoundTag();
        tag.putLong("cordFrom", held.pos().asLong());
        tag.putInt("cordPort", held.port());
        tag.putBoolean("cordHub", held.hub());
        ListTag via = new ListTag();
        for (UUID uuid : held.via()) {
            via.add(NbtUtils.createUUID(uuid));
        }
        if (!via.isEmpty()) {
            tag.put("cordVia", via);
        }
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /** hit position relative to the block; a hit far from it is moved into the containing sub-level's frame */
    public static Vec3 local(Level level, BlockPos pos, Vec3 hit) {
        Vec3 l = hit.subtract(pos.getX(), pos.getY(), pos.getZ());
        // An offset more than 1.5 from the block centre means the hit did not land near the block
        // in world space. The block then probably lives in a moving sub-level, so the hit is
        // mapped into that sub-level's frame. Example: block x=10 and hit x=105.3 give l.x=95.3,
        // and |94.8| > 1.5. Without a containing sub-level, the raw offset is kept.
        if (Math.abs(l.x - 0.5) > 1.5 || Math.abs(l.y - 0.5) > 1.5 || Math.abs(l.z - 0.5) > 1.5) {
            SubLevel sub = Sable.HELPER.getContaining(level, pos);
            if (sub != null) {
                l = sub.logicalPose().transformPositionInverse(hit).subtract(pos.getX(), pos.getY(), pos.getZ());
            }
        }
        return l;
    }

    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext ctx) {
        Level level = ctx.getLevel();
        BlockPos pos = ctx.getClickedPos();
        // an anchor is added as a waypoint to the cord end being carried
        if (level.getBlockEntity(pos) instanceof CordAnchorBlockEntity anchor) {
            Held from = held(stack);
            // With nothing carried, an anchor click is passed on.
            if (from == null) {
                return InteractionResult.PASS;
            }
            // The client reports success without touching the stack; the server makes the change.
            if (level.isClientSide) {
                return InteractionResult.SUCCESS;
            }
            // An anchor is skipped only when it is already the last waypoint. This stops repeated
            // clicks on one anchor from piling up, while a later return to the same anchor is
            // still recorded.
            if (from.via().isEmpty() || !from.via().get(from.via().size() - 1).equals(anchor.id())) {
                List<UUID> via = new ArrayList<>(from.via());
                via.add(anchor.id());
                hold(stack, new Held(from.pos(), from.port(), from.hub(), via));
                sound(level, pos, 1.4f);
            }
            return InteractionResult.SUCCESS;
        }
        BlockEntity be = CordLinks.at(level, pos);
        if (be == null) {
            return InteractionResult.PASS;
        }
        // `portAt` uses the block-local hit point and the cord kind; a negative result means no
        // matching port was hit.
        int port = CordLinks.portAt(be, local(level, pos, ctx.getClickLocation()), big);
        if (port < 0) {
            return InteractionResult.PASS;
        }
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        Player player = ctx.getPlayer();
        // A linked port refuses all cord actions and shows an action-bar message. Returning
        // success stops further handling.
        if (CordLinks.linked(be, port)) {
            if (player != null) {
                player.displayClientMessage(Component.translatable("let_it_walk.link.port_linked"), true);
            }
            return InteractionResult.SUCCESS;
        }
        boolean hub = be instanceof ConnectorBlockEntity;
        if (player != null && player.isShiftKeyDown()) {
            // sneaking cuts the port's cord and drops the carried end
            if (CordLinks.cut(be, port)) {
                sound(level, pos, 0.7f);
            }
            hold(stack, null);
            return InteractionResult.SUCCESS;
        }
        Held from = held(stack);
        // The stored block position may no longer hold a port block entity, in which case `other`
        // is null.
        BlockEntity other = from == null ? null : CordLinks.at(level, from.pos());
        // Requiring `other != be` stops a block from connecting to itself. If any check fails,
        // control falls through and a new end starts at the clicked port, dropping the old end and
        // its waypoints.
        if (other != null && other != be && CordLinks.canConnect(other, from.port(), be, port)) {
            CordLinks.connect(other, from.port(), be, port, from.via());
            hold(stack, null);
            // Creative-mode players keep the item. Otherwise one cord is used per connection.
            if (player == null || !player.getAbilities().instabuild) {
                stack.shrink(1);
            }
            sound(level, pos, 1.6f);
            return InteractionResult.SUCCESS;
        }
        // A freshly picked-up end starts with no waypoints.
        hold(stack, new Held(pos, port, hub));
        sound(level, pos, 1.2f);
        return InteractionResult.SUCCESS;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // With no end carried, nothing happens. Otherwise the server clears the end, and
        // `sidedSuccess` reports the result on both sides.
        if (held(stack) == null) {
            return InteractionResultHolder.pass(stack);
        }
        if (!level.isClientSide) {
            hold(stack, null);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    private static void sound(Level level, BlockPos pos, float pitch) {
        // A null player sends the sound to everyone nearby, including the user. Pitch marks the
        // action: 1.2 pick up, 1.4 waypoint, 1.6 connect, 0.7 cut.
        level.playSound(null, pos, SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 0.8f, pitch);
    }
}
