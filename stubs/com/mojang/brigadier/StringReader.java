// Stand-in for Brigadier: a cursor over command input (StringReader).
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) { this.string = string; }

    public String getString() { return string; }
    public int getCursor() { return cursor; }
    public void setCursor(int c) { cursor = c; }
    public String getRemaining() { return string.substring(cursor); }
    public boolean canRead() { return cursor < string.length(); }
    public char peek() { return string.charAt(cursor); }
    public char read() { return string.charAt(cursor++); }
    public void skip() { cursor++; }

    public static boolean isAllowedInUnquotedString(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_' || c == '-' || c == '.' || c == '+';
    }
    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) cursor++;
        return string.substring(start, cursor);
    }
    // A quoted string ("..." or '...', backslash escapes) or else an unquoted word.
    public String readString() throws CommandSyntaxException {
        if (!canRead()) return "";
        char q = peek();
        if (q != '"' && q != '\'') return readUnquotedString();
        skip();
        StringBuilder b = new StringBuilder();
        boolean escaped = false;
        while (canRead()) {
            char c = read();
            if (escaped) {
                // The cursor stays past the bad character here and a plain message is thrown;
                // Brigadier steps the cursor back onto it and throws its built-in reader
                // exception.
                if (c != q && c != '\\') throw new CommandSyntaxException("Invalid escape sequence '" + c + "' in quoted string");
                b.append(c);
                escaped = false;
            } else if (c == '\\') escaped = true;
            else if (c == q) return b.toString();
            else b.append(c);
        }
        throw new CommandSyntaxException("Unclosed quoted string");
    }
}
