// Stand-in for net.minecraft.world.item.enchantment.Enchantments: the keys of the enchantments the mod names, and their one shared registry.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Enchantments {
    public static final ResourceKey<Enchantment> EFFICIENCY = key("efficiency");
    public static final ResourceKey<Enchantment> SILK_TOUCH = key("silk_touch");
    public static final ResourceKey<Enchantment> UNBREAKING = key("unbreaking");
    private static Registry<Enchantment> registry;

    private Enchantments() {
    }

    private static ResourceKey<Enchantment> key(final String name) {
        return ResourceKey.create(Registries.ENCHANTMENT, Identifier.withDefaultNamespace(name));
    }

    /**
     * Host-side: the enchantment registry (built once, so every RegistryAccess hands out the same
     * holders and enchanted stacks compare equal across sides and saves).
     */
    public static synchronized Registry<Enchantment> bootstrap() {
        if (registry == null) {
            registry = new Registry<>(Registries.ENCHANTMENT);
            registry.register(EFFICIENCY, new Enchantment(5));
            registry.register(SILK_TOUCH, new Enchantment(1));
            registry.register(UNBREAKING, new Enchantment(3));
        }
        return registry;
    }
}
