// Stand-in for Minecraft 1.21.1: editable chat text (MutableComponent); styles are kept, nothing is drawn.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    public MutableComponent(ComponentContents contents) { this.contents = contents; }

    @Override public ComponentContents getContents() { return contents; }
    @Override public List<Component> getSiblings() { return siblings; }
    @Override public Style getStyle() { return style; }

    public MutableComponent setStyle(Style s) { style = s; return this; }
    public MutableComponent append(Component c) { siblings.add(c); return this; }
    public MutableComponent append(String text) { return append(Component.literal(text)); }
    public MutableComponent withStyle(ChatFormatting... formats) { style = style.applyFormats(formats); return this; }
    public MutableComponent withColor(int rgb) { style = style.withColor(rgb); return this; }

    @Override public boolean equals(Object o) {
        return this == o || o instanceof MutableComponent m && contents.equals(m.contents) && siblings.equals(m.siblings) && style.equals(m.style);
    }
    @Override public int hashCode() { return contents.hashCode() * 31 + siblings.hashCode(); }
    /**
     * Plain text here, while the game's toString gives a debug form of the contents, style and
     * siblings.
     */
    @Override public String toString() { return getString(); }
}
