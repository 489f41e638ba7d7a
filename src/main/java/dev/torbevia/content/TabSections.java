/*
 * Builds titled section headers in the creative tab out of marker stacks. start pads the current
 * row and then adds a banner row, counting every entry in the caller's placed[0]. is, banner and
 * id let the client tell pads, banner cells and a banner's first cell apart by the stack's custom
 * data. Callers must count every entry they add in placed[0], or the padding lands on the wrong
 * column.
 */
package dev.torbevia.content;

import dev.torbevia.ModContent;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.jetbrains.annotations.Nullable;

/**
 * Titled sections in the creative tab. A section starts on a fresh row: the row in progress is
 * padded with blank entries, then a row of nine banner cells follows, over which the client draws
 * the section's banner from the first cell. Section entries cannot be clicked or highlighted.
 * Every entry is a {@link ModContent#TAB_SECTION} stack with its own custom data, since a tab
 * refuses the same stack twice.
 */
public final class TabSections {
    /**
     * The width of a creative tab row.
     */
    private static final int ROW = 9;
    private static final String SECTION = "section", CELL = "cell", PAD = "pad";

    private TabSections() {}

    /** Starts section {@code id} in {@code out}; {@code placed[0]} counts the entries so far. */
    public static void start(CreativeModeTab.Output out, int[] placed, String id) {
        // Pads are numbered from the row's first free cell, so they differ within a row.
        while (placed[0] % ROW != 0) add(out, placed, id, PAD, placed[0] % ROW);
        // Example: with 12 entries placed, 12 % 9 is 3, so pads 3 to 8 are added (placed becomes
        // 18), then cells 0 to 8 (placed becomes 27).
        for (int i = 0; i < ROW; i++) add(out, placed, id, CELL, i);
    }

    private static void add(CreativeModeTab.Output out, int[] placed, String id, String kind, int index) {
        CompoundTag tag = new CompoundTag();
        tag.putString(SECTION, id);
        // The section id plus the kind and index make each stack's data different from every other
        // entry.
        tag.putInt(kind, index);
        ItemStack stack = new ItemStack(ModContent.TAB_SECTION.get());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        // Sections only make sense in the tab's own grid, not in search.
        out.accept(stack, CreativeModeTab.TabVisibility.PARENT_TAB_ONLY);
        placed[0]++;
    }

    /** Any section entry: a pad or a banner cell. */
    public static boolean is(ItemStack stack) {
        return stack.is(ModContent.TAB_SECTION.get());
    }

    /** A cell of a section's banner row. */
    public static boolean banner(ItemStack stack) {
        CustomData data = is(stack) ? stack.get(DataComponents.CUSTOM_DATA) : null;
        // Pads carry the PAD key instead of CELL, so they read false here.
        return data != null && data.contains(CELL);
    }

    /** The section id on the banner's first cell, where the banner is drawn; null elsewhere. */
    public static @Nullable String id(ItemStack stack) {
        CustomData data = banner(stack) ? stack.get(DataComponents.CUSTOM_DATA) : null;
        if (data == null) return null;
        CompoundTag tag = data.copyTag();
        // Only cell 0 gives the id; every other banner cell returns null.
        return tag.getInt(CELL) == 0 ? tag.getString(SECTION) : null;
    }
}
