// Stand-in for net.minecraft.client.particle.ParticleEngine: the registered particle providers (with the sprite sets
// read from assets/<ns>/particles/<name>.json) and the live particles, ticked each client tick.
package net.minecraft.client.particle;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

public class ParticleEngine {
    private static final int MAX_PARTICLES = 16384;
    public static final Identifier LOCATION_PARTICLES = Identifier.withDefaultNamespace("textures/atlas/particles.png");

    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }

    /** A spawn request, kept whether or not a provider made a particle of it. */
    public record Spawn(ParticleOptions options, Vec3 position, Vec3 velocity) {}

    /** A particle's quad as drawn in a frame: centre, size, ARGB colour and sprite. */
    public record Drawn(Particle particle, Vec3 position, float size, int argb, TextureAtlasSprite sprite) {}

    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private final TextureAtlas atlas = new TextureAtlas(LOCATION_PARTICLES);
    private final List<Particle> particles = new ArrayList<>();
    private final RandomSource random = RandomSource.create();
    /** Every spawn request since the last clear(), in order. */
    public final List<Spawn> spawned = new ArrayList<>();

    public <T extends ParticleOptions> void register(final ParticleType<T> type, final ParticleProvider<T> provider) {
        providers.put(type, provider);
    }

    public <T extends ParticleOptions> void register(final ParticleType<T> type, final SpriteParticleRegistration<T> registration) {
        providers.put(type, registration.create(new JsonSpriteSet(type)));
    }

    /** Makes a particle through its type's provider and adds it; null when there is no provider or it made none. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Particle createParticle(final ParticleOptions options, final double x, final double y, final double z,
                                   final double xd, final double yd, final double zd) {
        spawned.add(new Spawn(options, new Vec3(x, y, z), new Vec3(xd, yd, zd)));
        final ParticleProvider provider = providers.get(options.getType());
        final var level = Minecraft.getInstance().level;
        if (provider == null || level == null) return null;
        final Particle particle = provider.createParticle(options, level, x, y, z, xd, yd, zd, random);
        if (particle != null) add(particle);
        return particle;
    }

    public void add(final Particle particle) {
        // Evicts the oldest of all particles; vanilla caps 16384 per render group instead.
        if (particles.size() >= MAX_PARTICLES) particles.remove(0);
        // The particle joins the live list at once, unlike vanilla, which queues it until the next
        // tick.
        particles.add(particle);
    }

    /** The live particles, oldest first. */
    public List<Particle> particles() { return particles; }

    public void tick() {
        for (final Particle particle : List.copyOf(particles)) particle.tick();
        particles.removeIf(particle -> !particle.isAlive());
    }

    public void clear() {
        particles.clear();
        spawned.clear();
    }

    /** The quads of the live single-quad particles for a frame at the given partial tick. */
    public List<Drawn> draw(final float partial) {
        final List<Drawn> drawn = new ArrayList<>();
        for (final Particle particle : particles) {
            if (particle instanceof SingleQuadParticle quad && particle.isAlive()) {
                drawn.add(new Drawn(particle, particle.getPosition(partial), quad.getQuadSize(partial), particle.getColor(),
                        quad.getSprite()));
            }
        }
        return drawn;
    }

    /** The sprites named by the type's particle description, taken from the particle atlas on first use. */
    private final class JsonSpriteSet implements SpriteSet {
        private final ParticleType<?> type;
        private List<TextureAtlasSprite> sprites;

        JsonSpriteSet(final ParticleType<?> type) {
            this.type = type;
        }

        private List<TextureAtlasSprite> sprites() {
            if (sprites != null) return sprites;
            sprites = new ArrayList<>();
            final Identifier id = BuiltInRegistries.PARTICLE_TYPE.getKey(type);
            final String path = "/assets/" + id.getNamespace() + "/particles/" + id.getPath() + ".json";
            try (var in = ParticleEngine.class.getResourceAsStream(path)) {
                if (in != null) {
                    for (var texture : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                            .getAsJsonObject().getAsJsonArray("textures")) {
                        final Identifier name = Identifier.parse(texture.getAsString());
                        sprites.add(atlas.getSprite(name.withPrefix("particle/")));
                    }
                }
            } catch (java.io.IOException | RuntimeException e) {
                throw new IllegalStateException("Bad particle description " + path, e);
            }
            if (sprites.isEmpty()) sprites.add(atlas.getSprite(TextureAtlas.MISSING));
            return sprites;
        }

        @Override
        public TextureAtlasSprite get(final int age, final int lifetime) {
            final var all = sprites();
            return all.get(age * (all.size() - 1) / Math.max(1, lifetime));
        }

        @Override
        public TextureAtlasSprite get(final RandomSource random) {
            final var all = sprites();
            return all.get(random.nextInt(all.size()));
        }

    }
}
