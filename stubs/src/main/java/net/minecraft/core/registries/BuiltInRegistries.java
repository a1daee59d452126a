// Stand-in for net.minecraft.core.registries.BuiltInRegistries: the static registries, findable by key.
package net.minecraft.core.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BuiltInRegistries {
    private static final Map<Identifier, Registry<?>> ROOT = new LinkedHashMap<>();
    public static final Registry<SoundEvent> SOUND_EVENT = create(Registries.SOUND_EVENT);
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = create(Registries.PARTICLE_TYPE);
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = create(Registries.DATA_COMPONENT_TYPE);
    public static final Registry<Block> BLOCK = create(Registries.BLOCK, Identifier.withDefaultNamespace("air"));
    public static final Registry<Item> ITEM = create(Registries.ITEM, Identifier.withDefaultNamespace("air"));
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = create(Registries.BLOCK_ENTITY_TYPE);
    /**
     * The game's entity type registry defaults to pig; this one has no default id.
     */
    public static final Registry<EntityType<?>> ENTITY_TYPE = create(Registries.ENTITY_TYPE);
    /** Vanilla classes whose static initialisers fill the registries, in the game's bootstrap order. */
    private static final String[] VANILLA = {
        "net.minecraft.sounds.SoundEvents", "net.minecraft.core.particles.ParticleTypes",
        "net.minecraft.core.component.DataComponents", "net.minecraft.world.level.block.Blocks",
        "net.minecraft.world.item.Items", "net.minecraft.world.entity.EntityTypes"
    };
    private static boolean bootstrapped;

    private BuiltInRegistries() { }

    private static <T> Registry<T> create(final ResourceKey<? extends Registry<T>> key) {
        return create(key, null);
    }

    /** A registry that answers defaultId's value for an unknown id, as the game's block and item registries do. */
    private static <T> Registry<T> create(final ResourceKey<? extends Registry<T>> key, final Identifier defaultId) {
        final Registry<T> registry = new Registry<>(key, defaultId);
        ROOT.put(key.identifier(), registry);
        return registry;
    }

    /** The built-in registry with this key, or null (DeferredRegister and RegistryAccess find theirs here). */
    public static Registry<?> registry(final ResourceKey<? extends Registry<?>> key) { return ROOT.get(key.identifier()); }

    /** Loads the vanilla content classes once, as the game's bootstrap does; the host calls this before loading mods. */
    public static synchronized void bootStrap() {
        // Unlike the game's bootstrap, this one never freezes the registries.
        if (bootstrapped) return;
        bootstrapped = true;
        for (final String name : VANILLA) {
            try {
                Class.forName(name, true, BuiltInRegistries.class.getClassLoader());
            } catch (final ClassNotFoundException ignored) {
                // that content class is not part of the stand-in
            }
        }
    }
}
