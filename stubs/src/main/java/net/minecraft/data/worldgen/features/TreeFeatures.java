// Stand-in for net.minecraft.data.worldgen.features.TreeFeatures: the keys of the tree features the mod names, in a
// registry of features that the stand-in, having no world generation, never places.
package net.minecraft.data.worldgen.features;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

public final class TreeFeatures {
    public static final ResourceKey<ConfiguredFeature<?, ?>> MEGA_SPRUCE = key("mega_spruce");
    public static final ResourceKey<ConfiguredFeature<?, ?>> MEGA_PINE = key("mega_pine");
    public static final ResourceKey<ConfiguredFeature<?, ?>> MEGA_JUNGLE_TREE = key("mega_jungle_tree");
    private static Registry<ConfiguredFeature<?, ?>> registry;

    private TreeFeatures() {
    }

    private static ResourceKey<ConfiguredFeature<?, ?>> key(final String name) {
        return ResourceKey.create(Registries.CONFIGURED_FEATURE, Identifier.withDefaultNamespace(name));
    }

    /** Host-side: the configured feature registry (one shared instance) for a RegistryAccess. */
    public static synchronized Registry<ConfiguredFeature<?, ?>> bootstrap() {
        if (registry == null) {
            registry = new Registry<>(Registries.CONFIGURED_FEATURE);
            for (ResourceKey<ConfiguredFeature<?, ?>> key : java.util.List.of(MEGA_SPRUCE, MEGA_PINE, MEGA_JUNGLE_TREE))
                registry.register(key, new ConfiguredFeature<>());
        }
        return registry;
    }
}
