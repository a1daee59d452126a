// Stand-in for net.minecraft.resources.ResourceKey: an interned (registry name, value name) pair.
package net.minecraft.resources;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;

public final class ResourceKey<T> {
    /**
     * Keys here are held strongly and never released, whereas the game interns keys through a weak
     * interner.
     */
    private static final Map<String, ResourceKey<?>> INTERNED = new ConcurrentHashMap<>();
    private static final Identifier ROOT = Identifier.withDefaultNamespace("root");
    private final Identifier registryName, identifier;

    private ResourceKey(final Identifier registryName, final Identifier identifier) {
        this.registryName = registryName; this.identifier = identifier;
    }

    @SuppressWarnings("unchecked")
    private static <T> ResourceKey<T> intern(final Identifier registry, final Identifier id) {
        return (ResourceKey<T>) INTERNED.computeIfAbsent(registry + " / " + id, k -> new ResourceKey<>(registry, id));
    }

    public static <T> ResourceKey<T> create(final ResourceKey<? extends Registry<T>> registry, final Identifier id) {
        return intern(registry.identifier, id);
    }
    public static <T> ResourceKey<Registry<T>> createRegistryKey(final Identifier id) { return intern(ROOT, id); }

    public Identifier identifier() { return identifier; }
    public Identifier registry() { return registryName; }

    @Override public String toString() { return "ResourceKey[" + registryName + " / " + identifier + "]"; }
}
