// Stand-in for NeoForge's DeferredHolder: a holder for a registry entry that exists once its
// registry's RegisterEvent has run; get() before that fails.
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    private final ResourceKey<R> key;
    private R value;

    protected DeferredHolder(final ResourceKey<R> key) {
        this.key = key;
    }

    public static <R, T extends R> DeferredHolder<R, T> create(final ResourceKey<? extends Registry<R>> registryKey, final Identifier id) {
        return new DeferredHolder<>(ResourceKey.create(registryKey, id));
    }

    /** Looks the value up in the registry that now holds it. */
    void bind(final Registry<R> registry) {
        value = registry.getValue(key.identifier());
        if (value == null) throw new IllegalStateException("Registry has no entry for " + key);
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        if (value == null) throw new NullPointerException("Trying to access unbound value: " + key);
        return (T) value;
    }

    @Override
    public R value() {
        return get();
    }

    @Override
    public Optional<ResourceKey<R>> unwrapKey() { return Optional.of(key); }

    public boolean isBound() { return value != null; }
    public Identifier getId() { return key.identifier(); }
    public ResourceKey<R> getKey() { return key; }

    @Override
    public String toString() {
        return "DeferredHolder{" + key + "}";
    }
}
