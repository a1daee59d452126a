// Stand-in for net.minecraft.world.damagesource.DamageSource: a damage type with the entities that dealt it.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final Holder<DamageType> type;
    /**
     * Keeps the direct entity but gives no getter for it, unlike the game's getDirectEntity; no
     * source position is kept either.
     */
    private final Entity directEntity, causingEntity;

    public DamageSource(final Holder<DamageType> type, final Entity directEntity, final Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    /** Dealt by one entity, both directly and as the cause. */
    public DamageSource(final Holder<DamageType> type, final Entity entity) { this(type, entity, entity); }

    public DamageSource(final Holder<DamageType> type) { this(type, null, null); }

    public Entity getEntity() { return causingEntity; }
    public DamageType type() { return type.value(); }
    public String getMsgId() { return type.value().msgId(); }
    public float getFoodExhaustion() { return type.value().exhaustion(); }
    public boolean is(final ResourceKey<DamageType> key) { return type.is(key); }

    @Override public String toString() { return "DamageSource (" + getMsgId() + ")"; }
}
