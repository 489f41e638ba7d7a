// Stand-in for Minecraft 1.21.1: the text renderer (Font).
package net.minecraft.client.gui;

public class Font {
    /** Six pixels a character, the width of most glyphs. */
    public int width(net.minecraft.network.chat.Component text) { return text.getString().length() * 6; }
}
