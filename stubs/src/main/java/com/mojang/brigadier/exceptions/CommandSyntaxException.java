// Stand-in for Brigadier's CommandSyntaxException: a command that can't run, with the reason.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(final String message) {
        // Stack traces are never recorded here; Brigadier records them unless ENABLE_STACK_TRACES
        // is turned off.
        super(message, null, false, false);
    }
}
