// Stand-in for net.minecraft.world.damagesource.DamageSources: makes damage sources from a level's damage type registry.
package net.minecraft.world.damagesource;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    private final HolderLookup.RegistryLookup<DamageType> types;

    public DamageSources(final RegistryAccess registries) { this.types = registries.lookupOrThrow(Registries.DAMAGE_TYPE); }

    public DamageSource source(final ResourceKey<DamageType> key) { return new DamageSource(types.getOrThrow(key)); }

    public DamageSource source(final ResourceKey<DamageType> key, final Entity direct, final Entity causing) {
        return new DamageSource(types.getOrThrow(key), direct, causing);
    }

    /**
     * Makes a new source on each call; the game's DamageSources builds generic once and returns
     * that same object every time.
     */
    public DamageSource generic() { return source(DamageTypes.GENERIC); }

    public DamageSource playerAttack(final Player player) { return source(DamageTypes.PLAYER_ATTACK, player, player); }
}
