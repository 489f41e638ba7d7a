// Stand-in for NeoForge: the game-bus event where commands are registered on the dispatcher (RegisterCommandsEvent).
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.CommandNode;

import net.minecraft.commands.CommandSourceStack;
import net.neoforged.bus.api.Event;

public class RegisterCommandsEvent extends Event {
    private final CommandDispatcher<CommandSourceStack> dispatcher;

    public RegisterCommandsEvent(CommandDispatcher<CommandSourceStack> dispatcher) { this.dispatcher = dispatcher; }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    /** Glue: one line per top-level command on the dispatcher. */
    public List<String> registered() {
        List<String> lines = new ArrayList<>();
        for (CommandNode<CommandSourceStack> node : dispatcher.getRoot().getChildren()) lines.add("/" + node.getName());
        return lines;
    }
}
