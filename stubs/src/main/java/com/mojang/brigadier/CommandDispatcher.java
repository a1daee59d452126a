// Stand-in for Brigadier's CommandDispatcher: a tree of literal commands, run by walking the words of the input.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(final LiteralArgumentBuilder<S> command) {
        final LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() { return root; }

    /** Follows one literal per word (only nodes the source may use) and runs the last node's command. */
    public int execute(final String input, final S source) throws CommandSyntaxException {
        CommandNode<S> node = root;
        // Runs of spaces and leading or trailing spaces are accepted here; Brigadier wants exactly
        // one space between words.
        for (final String word : input.trim().split("\\s+")) {
            final CommandNode<S> child = node.getChild(word);
            if (child == null || !child.canUse(source))
                throw new CommandSyntaxException("Unknown or incomplete command, see below for error: " + input);
            node = child;
        }
        if (node == root || node.getCommand() == null)
            throw new CommandSyntaxException("Unknown or incomplete command, see below for error: " + input);
        return node.getCommand().run(new CommandContext<>(source));
    }
}
