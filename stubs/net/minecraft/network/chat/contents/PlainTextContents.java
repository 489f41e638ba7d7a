// Stand-in for Minecraft 1.21.1: literal text (PlainTextContents).
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public record PlainTextContents(String text) implements ComponentContents {
    @Override public String resolve() { return text; }
}
