// Stand-in for net.minecraft.util.context.ContextKey: a named, typed key for render data maps.
package net.minecraft.util.context;

import net.minecraft.resources.Identifier;

public final class ContextKey<T> {
    private final Identifier name;

    public ContextKey(final Identifier name) { this.name = name; }

    public Identifier name() { return name; }
    @Override public String toString() { return "<" + name + ">"; }
}
