// Stand-in for net.minecraft.core.Registry: an ordered id <-> value map whose entries are Holder.References.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class Registry<T> implements HolderLookup.RegistryLookup<T>, Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    /** Null, or the id that getValue answers for an unknown id (air, for blocks and items). */
    private final Identifier defaultId;

    public Registry(final ResourceKey<? extends Registry<T>> key) { this(key, null); }
    public Registry(final ResourceKey<? extends Registry<T>> key, final Identifier defaultId) { this.key = key; this.defaultId = defaultId; }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }

    /** Vanilla-style static registration; returns the value. */
    public static <V, T extends V> T register(final Registry<V> registry, final Identifier id, final T value) {
        registry.register(ResourceKey.create(registry.key, id), value);
        return value;
    }
    public static <V, T extends V> T register(final Registry<V> registry, final ResourceKey<V> key, final T value) {
        registry.register(key, value);
        return value;
    }

    /** Adds an entry under a new name. */
    public Holder.Reference<T> register(final ResourceKey<T> entryKey, final T value) {
        if (byId.containsKey(entryKey.identifier())) throw new IllegalStateException("Duplicate registration " + entryKey);
        final Holder.Reference<T> ref = new Holder.Reference<>(entryKey, value);
        byId.put(entryKey.identifier(), ref);
        byValue.put(value, ref);
        return ref;
    }

    public T getValue(final Identifier id) {
        final Holder.Reference<T> ref = byId.getOrDefault(id, defaultId == null ? null : byId.get(defaultId));
        return ref == null ? null : ref.value();
    }
    public Optional<T> getOptional(final Identifier id) { return get(id).map(Holder.Reference::value); }
    public Optional<Holder.Reference<T>> get(final Identifier id) {
        return Optional.ofNullable(byId.get(id));
    }
    @Override public Optional<Holder.Reference<T>> get(final ResourceKey<T> entryKey) { return get(entryKey.identifier()); }
    public boolean containsKey(final Identifier id) { return get(id).isPresent(); }

    /**
     * An unregistered value gives null even with a default id here, unlike the game's defaulted
     * registries, which answer the default key.
     */
    public Identifier getKey(final T value) {
        final Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? null : ref.key().identifier();
    }
    @Override public Stream<Holder.Reference<T>> listElements() { return byId.values().stream(); }
    public Stream<T> stream() { return listElements().map(Holder.Reference::value); }
    @Override public Iterator<T> iterator() { return stream().iterator(); }
    @Override public String toString() { return "Registry[" + key.identifier() + "]"; }
}
