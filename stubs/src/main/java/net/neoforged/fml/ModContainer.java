// Stand-in for FML's ModContainer: one loaded mod with its id, its own event bus, its configs
// and its extension points.
package net.neoforged.fml;

import java.nio.file.Path;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    private final String modId;
    private final IEventBus eventBus;
    private final Path configDir;
    private final Map<ModConfig.Type, ModConfig> configs = new EnumMap<>(ModConfig.Type.class);
    private final Map<Class<?>, Object> extensions = new HashMap<>();

    public ModContainer(final String modId, final IEventBus eventBus, final Path configDir) {
        this.modId = modId;
        this.eventBus = eventBus;
        this.configDir = configDir;
    }

    public String getModId() { return modId; }

    /** Registers the spec under the mod's file for the type and loads the values saved there. */
    public void registerConfig(final ModConfig.Type type, final ModConfigSpec spec) {
        if (configs.containsKey(type)) throw new IllegalStateException(modId + " already has a " + type + " config");
        final ModConfig config = new ModConfig(type, spec, modId, configDir);
        configs.put(type, config);
        // The values load at once for every type, while NeoForge loads a SERVER config only when a
        // server starts.
        spec.load(config.getFullPath());
    }

    public Map<ModConfig.Type, ModConfig> getConfigs() { return Collections.unmodifiableMap(configs); }

    public <T> void registerExtensionPoint(final Class<T> point, final T extension) {
        extensions.put(point, extension);
    }

    public <T> Optional<T> getCustomExtension(final Class<T> point) {
        return Optional.ofNullable(point.cast(extensions.get(point)));
    }
}
