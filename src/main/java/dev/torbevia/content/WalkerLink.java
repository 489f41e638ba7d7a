/*
 * Reads and writes a walker link as a UUID under one fixed key, whether the tag belongs to a block
 * entity, an item's custom data or a panel module. It also builds the matching tooltip line. Items
 * take part through Linkable, and setCustom merges the link into existing custom data instead of
 * replacing it.
 */
package dev.torbevia.content;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.jetbrains.annotations.Nullable;

/**
 * A link to a walker by its saved identity ({@link WalkerCoreBlockEntity#walkerId}), kept under
 * {@code "linkedWalker"} in block entity NBT, item data and panel module NBT alike.
 */
public final class WalkerLink {
    /**
     * Shared by every place a link is stored; renaming it would leave saved links unreadable.
     */
    private static final String KEY = "linkedWalker";

    private WalkerLink() {}

    /** An item that is linked by using it on a walker core (see {@link WalkerCores#useItem}). */
    public interface Linkable {
        /**
         * Stores walkerId on the stack as its link.
         */
        void link(ItemStack stack, UUID walkerId);

        /**
         * The stack's link, or null when it is not linked.
         */
        @Nullable UUID linked(ItemStack stack);

        /** Shown above the hotbar once linked. */
        Component linkedMessage();
    }

    /** The link in {@code tag}, or null when it has none. */
    public static @Nullable UUID read(CompoundTag tag) {
        // A key holding anything but a UUID also reads as null.
        return tag.hasUUID(KEY) ? tag.getUUID(KEY) : null;
    }

    /** The link in the stack's custom data, or null. */
    public static @Nullable UUID getCustom(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // copyTag hands back a copy, so reading never changes the stack.
        return data == null ? null : read(data.copyTag());
    }

    /** Adds the link to the stack's custom data, keeping whatever else it holds. */
    public static void setCustom(ItemStack stack, UUID walkerId) {
        // The component is copied, changed and set again rather than edited in place.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.putUUID(KEY, walkerId);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /** A gray tooltip line: the walker's short id, or how to link. */
    public static void tooltip(@Nullable UUID linked, List<Component> tooltip) {
        // The short id is the first eight characters of the UUID string, its first group before a
        // hyphen.
        tooltip.add((linked == null
                ? Component.translatable("let_it_walk.link.tooltip.none")
                : Component.translatable("let_it_walk.link.tooltip.linked", linked.toString().substring(0, 8)))
                .withStyle(ChatFormatting.GRAY));
    }
}
