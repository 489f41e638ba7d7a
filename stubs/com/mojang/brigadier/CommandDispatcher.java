// Stand-in for Brigadier: the command tree and its parser (CommandDispatcher).
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, s -> true, null, null);

    public CommandNode<S> getRoot() { return root; }

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        // Returns the node in the tree, which is the earlier one after a merge. Real Brigadier
        // returns the freshly built node.
        return root.getChild(node.getName());
    }

    // Words are separated by single spaces; literals are tried before arguments, and a node the source may not use is skipped.
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> args = new LinkedHashMap<>();
        Command<S> command = parse(root, reader, source, args, true);
        if (command == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return command.run(new CommandContext<>(source, input, args));
    }

    private Command<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> args, boolean first)
            throws CommandSyntaxException {
        if (!reader.canRead()) return node.getCommand();
        if (!first) {
            if (reader.peek() != ' ') return null;
            reader.skip();
        }
        int start = reader.getCursor();
        CommandSyntaxException error = null;
        for (boolean literals : new boolean[] { true, false }) {
            for (CommandNode<S> child : node.getChildren()) {
                if (child.isLiteral() != literals || !child.canUse(source)) continue;
                reader.setCursor(start);
                Object value = null;
                if (literals) {
                    String word = reader.getRemaining();
                    int end = word.indexOf(' ');
                    if (!(end < 0 ? word : word.substring(0, end)).equals(child.getName())) continue;
                    reader.setCursor(start + child.getName().length());
                } else {
                    try {
                        value = child.getType().parse(reader);
                    } catch (CommandSyntaxException e) {
                        error = e;
                        continue;
                    }
                    if (reader.getCursor() == start || reader.canRead() && reader.peek() != ' ') continue;
                }
                Map<String, Object> sub = new LinkedHashMap<>(args);
                if (!literals) sub.put(child.getName(), value);
                Command<S> found = parse(child, reader, source, sub, false);
                if (found != null) { args.clear(); args.putAll(sub); return found; }
            }
        }
        if (error != null) throw error;
        return null;
    }
}
