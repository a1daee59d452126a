// Stand-in for net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent: particle providers go into
// Minecraft's ParticleEngine.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public final class RegisterParticleProvidersEvent extends Event implements IModBusEvent {

    /** A provider given the sprites listed in the type's particle description. */
    public <T extends ParticleOptions> void registerSpriteSet(final ParticleType<T> type,
                                                              final ParticleEngine.SpriteParticleRegistration<T> registration) {
        Minecraft.getInstance().particleEngine.register(type, registration);
    }
}
