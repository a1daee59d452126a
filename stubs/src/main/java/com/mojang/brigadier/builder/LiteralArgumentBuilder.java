// Stand-in for Brigadier's LiteralArgumentBuilder: builds a node matched by one fixed word.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    protected LiteralArgumentBuilder(final String literal) { this.literal = literal; }

    public static <S> LiteralArgumentBuilder<S> literal(final String name) { return new LiteralArgumentBuilder<>(name); }

    @Override protected LiteralArgumentBuilder<S> getThis() { return this; }

    @Override
    public LiteralCommandNode<S> build() {
        final LiteralCommandNode<S> node = new LiteralCommandNode<>(literal, command, requirement);
        for (final CommandNode<S> child : arguments) node.addChild(child);
        return node;
    }
}
