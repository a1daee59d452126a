// Stand-in for net.minecraft.resources.RegistryOps: a codec format that also carries the registries it may name.
package net.minecraft.resources;

import com.mojang.serialization.DynamicOps;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.Tag;

public final class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;
    private final HolderLookup.Provider registries;

    private RegistryOps(final DynamicOps<T> delegate, final HolderLookup.Provider registries) {
        this.delegate = delegate;
        this.registries = registries;
    }

    public static <T> RegistryOps<T> create(final DynamicOps<T> delegate, final HolderLookup.Provider registries) {
        return new RegistryOps<>(delegate, registries);
    }

    public HolderLookup.Provider registries() { return registries; }

    @Override public T fromTag(final Tag tag) { return delegate.fromTag(tag); }
    @Override public Tag toTag(final T value) { return delegate.toTag(value); }
}
