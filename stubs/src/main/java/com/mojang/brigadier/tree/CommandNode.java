// Stand-in for Brigadier's CommandNode: a node of the command tree with its children by name.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public abstract class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private final Command<S> command;
    private final Predicate<S> requirement;

    protected CommandNode(final Command<S> command, final Predicate<S> requirement) {
        this.command = command;
        this.requirement = requirement;
    }

    public abstract String getName();
    public Command<S> getCommand() { return command; }
    public boolean canUse(final S source) { return requirement.test(source); }
    public CommandNode<S> getChild(final String name) { return children.get(name); }
    public Collection<CommandNode<S>> getChildren() { return children.values(); }

    /** A child with a name already present merges into it (its children join the existing node). */
    public void addChild(final CommandNode<S> node) {
        final CommandNode<S> existing = children.get(node.getName());
        // A duplicate's command is dropped here; in Brigadier a non-null command replaces the
        // existing node's command.
        if (existing == null) children.put(node.getName(), node);
        else for (final CommandNode<S> grandchild : node.getChildren()) existing.addChild(grandchild);
    }
}
