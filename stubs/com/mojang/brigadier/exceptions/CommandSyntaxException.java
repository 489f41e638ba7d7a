// Stand-in for Brigadier: a command that could not be parsed or run (CommandSyntaxException).
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    /**
     * Never records a stack trace; real Brigadier does by default.
     */
    public CommandSyntaxException(String message) { super(message, null, false, false); }
}
