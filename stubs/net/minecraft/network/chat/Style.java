// Stand-in for Minecraft 1.21.1: text style (Style): a colour and format flags, held only.
package net.minecraft.network.chat;

import java.util.EnumSet;
import java.util.Set;
import net.minecraft.ChatFormatting;

public record Style(Integer color, Set<ChatFormatting> formats) {
    public static final Style EMPTY = new Style(null, Set.of());

    public Style withColor(int rgb) { return new Style(rgb, formats); }
    public Style applyFormats(ChatFormatting... add) {
        Integer c = color;
        EnumSet<ChatFormatting> f = formats.isEmpty() ? EnumSet.noneOf(ChatFormatting.class) : EnumSet.copyOf(formats);
        for (ChatFormatting cf : add) {
            // Later formats still apply after RESET here, while the game's applyFormats returns
            // the empty style as soon as it meets RESET.
            if (cf == ChatFormatting.RESET) { c = null; f.clear(); }
            else if (cf.isColor()) c = cf.getColor();
            else f.add(cf);
        }
        return new Style(c, Set.copyOf(f));
    }
}
