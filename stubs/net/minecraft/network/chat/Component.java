// Stand-in for Minecraft 1.21.1: chat text (Component); getString() gives the English text.
package net.minecraft.network.chat;

import java.util.List;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public interface Component {
    ComponentContents getContents();
    List<Component> getSiblings();
    Style getStyle();

    default String getString() {
        StringBuilder b = new StringBuilder(getContents().resolve());
        for (Component c : getSiblings()) b.append(c.getString());
        return b.toString();
    }
    /**
     * Siblings are copied deeply here, while the game's copy() puts the same sibling components
     * into a new list.
     */
    default MutableComponent copy() {
        MutableComponent m = new MutableComponent(getContents());
        m.setStyle(getStyle());
        for (Component c : getSiblings()) m.append(c.copy());
        return m;
    }

    static MutableComponent literal(String text) { return new MutableComponent(new PlainTextContents(text)); }
    static MutableComponent empty() { return literal(""); }
    static MutableComponent translatable(String key) { return translatable(key, new Object[0]); }
    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(new TranslatableContents(key, null, args)); }
}
