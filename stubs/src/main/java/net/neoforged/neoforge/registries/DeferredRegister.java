// Stand-in for NeoForge's DeferredRegister: collects named entry suppliers for one registry and
// adds them when the loader posts the RegisterEvent for that registry, binding their holders.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.IEventBus;

/**
 * Keeps entry suppliers for one registry until that registry's RegisterEvent arrives, then
 * registers each entry and binds its holder; unlike NeoForge, it has no getEntries.
 */
public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String namespace;
    private final List<Entry<T>> entries = new ArrayList<>();
    private boolean attached;

    private record Entry<T>(DeferredHolder<T, ?> holder, Supplier<? extends T> factory) {}

    protected DeferredRegister(final ResourceKey<? extends Registry<T>> registryKey, final String namespace) {
        this.registryKey = registryKey;
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(final ResourceKey<? extends Registry<T>> registryKey, final String namespace) {
        return new DeferredRegister<>(registryKey, namespace);
    }

    public <I extends T> DeferredHolder<T, I> register(final String name, final Supplier<? extends I> factory) {
        // This stub refuses new entries once attached to a bus, while NeoForge refuses them only
        // after the RegisterEvent has fired.
        if (attached) throw new IllegalStateException("Cannot register " + name + " after the register was attached to a bus");
        final Identifier id = Identifier.fromNamespaceAndPath(namespace, name);
        final DeferredHolder<T, I> holder = DeferredHolder.create(registryKey, id);
        for (final Entry<T> entry : entries)
            if (entry.holder().getId().equals(id)) throw new IllegalArgumentException("Duplicate registration " + id);
        entries.add(new Entry<>(holder, factory));
        return holder;
    }

    /** Adds the entries to the registry when the mod bus reaches this register's RegisterEvent. */
    public void register(final IEventBus bus) {
        if (attached) throw new IllegalStateException("Register for " + registryKey + " is already attached to a bus");
        attached = true;
        bus.addListener(RegisterEvent.class, this::addEntries);
    }

    private void addEntries(final RegisterEvent event) {
        final Registry<T> registry = event.getRegistry(registryKey);
        if (registry == null) return;
        for (final Entry<T> entry : entries) {
            Registry.register(registry, entry.holder().getId(), entry.factory().get());
            entry.holder().bind(registry);
        }
    }

    public ResourceKey<? extends Registry<T>> getRegistryKey() { return registryKey; }
    public String getNamespace() { return namespace; }

}
