// Stand-in for net.minecraft.core.particles.ParticleTypes: the vanilla particle types the code names.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class ParticleTypes {
    /**
     * Only block is registered here; the game registers every vanilla particle type.
     */
    public static final ParticleType<BlockParticleOption> BLOCK = register("block", new ParticleType<>(false) { });

    private ParticleTypes() { }

    private static <T extends ParticleType<?>> T register(final String name, final T type) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, Identifier.withDefaultNamespace(name), type);
    }
}
