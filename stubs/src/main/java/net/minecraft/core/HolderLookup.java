// Stand-in for net.minecraft.core.HolderLookup: holder lookups of one registry, and a provider of those per registry.
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;
import java.util.stream.Stream;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;

public interface HolderLookup<T> extends HolderGetter<T> {
    Stream<Holder.Reference<T>> listElements();

    interface RegistryLookup<T> extends HolderLookup<T> {
        ResourceKey<? extends Registry<? extends T>> key();
    }

    interface Provider {
        <T> RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key);

        /** The format ops, carrying these registries for codecs that name their entries. */
        default <V> RegistryOps<V> createSerializationContext(final DynamicOps<V> ops) {
            return RegistryOps.create(ops, this);
        }
    }
}
