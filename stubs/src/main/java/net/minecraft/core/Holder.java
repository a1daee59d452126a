// Stand-in for net.minecraft.core.Holder: a (possibly named) reference to a registered value.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    T value();

    default boolean isBound() { return true; }
    Optional<ResourceKey<T>> unwrapKey();

    default boolean is(final ResourceKey<T> key) { return unwrapKey().map(key::equals).orElse(false); }

    /** A holder for a value outside any registry. */
    static <T> Holder<T> direct(final T value) { return new Direct<>(value); }

    record Direct<T>(T value) implements Holder<T> {
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }
    }

    /** A holder owned by a registry under a fixed key. */
    record Reference<T>(ResourceKey<T> key, T value) implements Holder<T> {
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.of(key); }
    }
}
