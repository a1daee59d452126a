// Stand-in for net.minecraft.core.particles.ParticleType: a registered kind of particle.
package net.minecraft.core.particles;

public abstract class ParticleType<T extends ParticleOptions> {
    private final boolean overrideLimiter;

    protected ParticleType(final boolean overrideLimiter) { this.overrideLimiter = overrideLimiter; }

}
