// Stand-in for Brigadier: string arguments, a word, a quotable phrase or the rest of the line (StringArgumentType).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class StringArgumentType implements ArgumentType<String> {
    public enum StringType { SINGLE_WORD, QUOTABLE_PHRASE, GREEDY_PHRASE }

    private final StringType type;
    private StringArgumentType(StringType type) { this.type = type; }

    /**
     * Only word() builds one here; Brigadier also has string() and greedyString() for the other
     * two types.
     */
    public static StringArgumentType word() { return new StringArgumentType(StringType.SINGLE_WORD); }
    public static String getString(CommandContext<?> context, String name) { return context.getArgument(name, String.class); }

    @Override public String parse(StringReader reader) throws CommandSyntaxException {
        return switch (type) {
            case GREEDY_PHRASE -> { String s = reader.getRemaining(); reader.setCursor(reader.getString().length()); yield s; }
            case SINGLE_WORD -> reader.readUnquotedString();
            case QUOTABLE_PHRASE -> reader.readString();
        };
    }
}
