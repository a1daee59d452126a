// Stand-in for NeoForge's RegisterEvent: posted on each mod bus once per registry, in the game's
// registration order; deferred registers add their entries when it reaches their registry.
package net.neoforged.neoforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterEvent extends Event implements IModBusEvent {
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final Registry<?> registry;

    public RegisterEvent(final ResourceKey<? extends Registry<?>> registryKey, final Registry<?> registry) {
        this.registryKey = registryKey;
        this.registry = registry;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() { return registryKey; }

    /** The registry when its key is the given one, else null. */
    @SuppressWarnings("unchecked")
    public <T> Registry<T> getRegistry(final ResourceKey<? extends Registry<T>> key) {
        return key.equals(registryKey) ? (Registry<T>) registry : null;
    }
}
