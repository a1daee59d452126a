// Stand-in for net.minecraft.core.RegistryAccess: the registries a level or server sees, built-in ones included.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key);

    @Override
    default <E> Registry<E> lookupOrThrow(final ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>lookup(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    /** Data-driven registries given here, then the built-in ones. */
    final class ImmutableRegistryAccess implements RegistryAccess {
        private final Map<Identifier, Registry<?>> registries = new HashMap<>();

        public ImmutableRegistryAccess(final Iterable<? extends Registry<?>> registries) {
            for (final Registry<?> r : registries) this.registries.put(r.key().identifier(), r);
        }

        @Override @SuppressWarnings("unchecked")
        public <E> Optional<Registry<E>> lookup(final ResourceKey<? extends Registry<? extends E>> key) {
            final Registry<?> own = registries.get(key.identifier());
            if (own != null) return Optional.of((Registry<E>) own);
            return Optional.ofNullable((Registry<E>) BuiltInRegistries.registry(key));
        }
    }
}
