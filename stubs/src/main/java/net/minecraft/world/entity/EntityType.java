// Stand-in for net.minecraft.world.entity.EntityType: a factory with size, tracking settings and id; creates entities fresh or from a save by type id.
package net.minecraft.world.entity;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;

/**
 * Keeps only factory, category, size, eye height, tracking settings and key; the game's type also
 * has feature flags, a loot table and a description id.
 */
public class EntityType<T extends Entity> {
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width, height, eyeHeight;
    private final int clientTrackingRange, updateInterval;
    private final ResourceKey<EntityType<?>> key;

    private EntityType(final EntityFactory<T> factory, final MobCategory category, final float width, final float height,
                       final float eyeHeight, final int clientTrackingRange, final int updateInterval,
                       final ResourceKey<EntityType<?>> key) {
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
        this.key = key;
    }

    /**
     * Never returns null here; the game's create returns null when the type's required features
     * are not enabled in the level.
     */
    public T create(final Level level, final EntitySpawnReason reason) { return factory.create(this, level); }

    public float getWidth() { return width; }
    public float getHeight() { return height; }
    public float getEyeHeight() { return eyeHeight; }
    /** In chunks. */
    public int clientTrackingRange() { return clientTrackingRange; }
    /** Ticks between position updates sent to clients. */
    public int updateInterval() { return updateInterval; }

    /** The id the type was registered under (falls back to the key it was built with). */
    public static Identifier getKey(final EntityType<?> type) {
        // An unregistered type falls back to the key it was built with here; the game's entity
        // type registry is defaulted and would give its default id instead.
        final Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        return id != null ? id : type.key.identifier();
    }

    /** A new entity of the type named by the save's "id", loaded from the save; empty when the id is unknown. */
    public static Optional<Entity> create(final ValueInput input, final Level level, final EntitySpawnReason reason) {
        return input.getString("id").map(Identifier::tryParse).flatMap(BuiltInRegistries.ENTITY_TYPE::getOptional).map(type -> {
            final Entity entity = type.create(level, reason);
            entity.load(input);
            return entity;
        });
    }

    @Override public String toString() { return "EntityType[" + key.identifier() + "]"; }

    public static final class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6F, height = 1.8F;
        private Float eyeHeight;
        private int clientTrackingRange = 5, updateInterval = 3;

        private Builder(final EntityFactory<T> factory, final MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(final EntityFactory<T> factory, final MobCategory category) {
            return new Builder<>(factory, category);
        }

        public Builder<T> sized(final float width, final float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder<T> eyeHeight(final float eyeHeight) { this.eyeHeight = eyeHeight; return this; }
        public Builder<T> clientTrackingRange(final int range) { this.clientTrackingRange = range; return this; }
        public Builder<T> updateInterval(final int interval) { this.updateInterval = interval; return this; }

        public EntityType<T> build(final ResourceKey<EntityType<?>> key) {
            if (key == null) throw new IllegalArgumentException("An entity type needs its key");
            return new EntityType<>(factory, category, width, height, eyeHeight != null ? eyeHeight : height * 0.85F,
                    clientTrackingRange, updateInterval, key);
        }
    }
}
