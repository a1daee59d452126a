// Stand-in for net.minecraft.world.level.Level: a plain in-memory world of block states, block entities and entities.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");

    /** What the host's client mirror (and tests) can follow; every method is optional. */
    public interface Listener {
        default void blockChanged(BlockPos pos, BlockState old, BlockState now) {}
        /** {@link #sendBlockUpdated}: the block entity at pos has new data for clients. */
        default void blockUpdated(BlockPos pos, BlockState old, BlockState now) {}
        default void entityAdded(Entity entity) {}
        default void entityRemoved(Entity entity) {}
    }

    /** A sound played through {@link #playSound}, after the event had its say. */
    public record PlayedSound(Entity source, Vec3 position, Holder<SoundEvent> sound, SoundSource category,
                              float volume, float pitch) {}

    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final boolean clientSide;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    private final Set<Long> unloadedChunks = new HashSet<>();
    private final List<Listener> listeners = new ArrayList<>();
    /** Every sound played in this level, in order; tests may read and clear it. */
    public final List<PlayedSound> sounds = new ArrayList<>();
    protected final RandomSource random = RandomSource.create();
    protected long gameTime;
    /** While true, setBlock records the replaced state of each changed position (NeoForge's place events). */
    public boolean captureBlockSnapshots;
    public final List<BlockSnapshot> capturedBlockSnapshots = new ArrayList<>();
    private final Holder<Biome> biome = Holder.direct(new Biome());
    private final LevelLightEngine lightEngine = new LevelLightEngine();

    protected Level(final ResourceKey<Level> dimension, final RegistryAccess registryAccess, final boolean clientSide) {
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.clientSide = clientSide;
    }

    private static ResourceKey<Level> key(final String path) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace(path));
    }

    public ResourceKey<Level> dimension() { return dimension; }
    public RegistryAccess registryAccess() { return registryAccess; }
    public boolean isClientSide() { return clientSide; }
    public long getGameTime() { return gameTime; }
    public void setGameTime(final long time) { gameTime = time; }
    public RandomSource getRandom() { return random; }
    /**
     * This is fixed at -64 for every dimension here, while in Minecraft it comes from the
     * dimension type, so the Nether and the End start at 0.
     */
    public int getMinY() { return -64; }
    public void addListener(final Listener listener) { listeners.add(listener); }
    public void removeListener(final Listener listener) { listeners.remove(listener); }

    // ---- blocks ----

    @Override
    public BlockState getBlockState(final BlockPos pos) {
        // Every position that was never set reads as plain air here, even outside any build
        // height, while Minecraft gives void air outside the world's height.
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    public boolean isEmptyBlock(final BlockPos pos) { return getBlockState(pos).isAir(); }

    /** Whether entity may change the block at pos; there is no spawn protection or world border here. */
    public boolean mayInteract(final Entity entity, final BlockPos pos) { return true; }

    /** Stores the state; replaces the block entity when the block changes. False when nothing changed. */
    public boolean setBlock(final BlockPos at, final BlockState state, final int flags) {
        // The flags are ignored here, so whatever bits are passed, no neighbour updates, block
        // callbacks or client sends happen as they do in Minecraft.
        final BlockPos pos = at.immutable();
        final BlockState old = getBlockState(pos);
        if (old == state) return false;
        // Only the first change at each position is captured, and client levels capture too, while
        // NeoForge's Level.setBlock adds a snapshot for every change and only on the server.
        if (captureBlockSnapshots && capturedBlockSnapshots.stream().noneMatch(s -> s.getPos().equals(pos)))
            capturedBlockSnapshots.add(BlockSnapshot.create(dimension, this, pos));
        if (state.isAir()) blocks.remove(pos); else blocks.put(pos, state);
        final BlockEntity existing = blockEntities.get(pos);
        if (existing != null && (old.getBlock() != state.getBlock() || !state.hasBlockEntity())) {
            existing.setRemoved();
            blockEntities.remove(pos);
        } else if (existing != null) existing.setBlockState(state);
        if (!blockEntities.containsKey(pos) && state.getBlock() instanceof EntityBlock entityBlock) {
            final BlockEntity created = entityBlock.newBlockEntity(pos, state);
            if (created != null) setBlockEntity(created);
        }
        for (final Listener listener : List.copyOf(listeners)) listener.blockChanged(pos, old, state);
        return true;
    }

    @Override
    public BlockEntity getBlockEntity(final BlockPos pos) { return blockEntities.get(pos); }

    public void setBlockEntity(final BlockEntity blockEntity) {
        final BlockPos pos = blockEntity.getBlockPos().immutable();
        if (!getBlockState(pos).hasBlockEntity()) return;
        final BlockEntity old = blockEntities.put(pos, blockEntity);
        if (old != null && old != blockEntity) old.setRemoved();
        // Unlike Minecraft's chunk, this does not clear the removed mark of a block entity that is
        // set again.
        blockEntity.setLevel(this);
    }

    /** Tells listeners (the client mirror) that the block entity at pos has new data. */
    public void sendBlockUpdated(final BlockPos pos, final BlockState old, final BlockState now, final int flags) {
        for (final Listener listener : List.copyOf(listeners)) listener.blockUpdated(pos.immutable(), old, now);
    }

    /** Every non-air block, for mirrors. */
    public Map<BlockPos, BlockState> blocks() { return Collections.unmodifiableMap(blocks); }

    // ---- chunks ----

    private static long chunk(final BlockPos pos) {
        return ((long) (pos.getX() >> 4) << 32) | ((pos.getZ() >> 4) & 0xffffffffL);
    }

    public boolean hasChunkAt(final BlockPos pos) { return !unloadedChunks.contains(chunk(pos)); }

    /** Host: marks the chunk column holding pos as not loaded. */
    public void markUnloaded(final BlockPos pos) { unloadedChunks.add(chunk(pos)); }

    // ---- rays ----

    /** Walks the blocks along the segment and returns the first shape hit (outline or collider). */
    public BlockHitResult clip(final ClipContext context) {
        final Vec3 from = context.getFrom(), to = context.getTo();
        if (from.equals(to)) return miss(from, to);
        final double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int x = floor(from.x), y = floor(from.y), z = floor(from.z);
        final int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        final double tdx = sx == 0 ? Double.MAX_VALUE : sx / dx, tdy = sy == 0 ? Double.MAX_VALUE : sy / dy,
                tdz = sz == 0 ? Double.MAX_VALUE : sz / dz;
        double tx = sx == 0 ? Double.MAX_VALUE : tdx * (sx > 0 ? 1 - frac(from.x) : frac(from.x));
        double ty = sy == 0 ? Double.MAX_VALUE : tdy * (sy > 0 ? 1 - frac(from.y) : frac(from.y));
        double tz = sz == 0 ? Double.MAX_VALUE : tdz * (sz > 0 ? 1 - frac(from.z) : frac(from.z));
        final int steps = Math.abs(floor(to.x) - x) + Math.abs(floor(to.y) - y) + Math.abs(floor(to.z) - z);
        for (int i = 0; i <= steps + 1; i++) {
            final BlockPos pos = new BlockPos(x, y, z);
            final BlockState state = getBlockState(pos);
            if (!state.isAir() || getBlockEntity(pos) != null) {
                final BlockHitResult hit = context.getBlockShape(state, this, pos).clip(from, to, pos);
                if (hit != null) return hit;
            }
            if (tx <= ty && tx <= tz) { if (tx > 1) break; x += sx; tx += tdx; }
            else if (ty <= tz) { if (ty > 1) break; y += sy; ty += tdy; }
            else { if (tz > 1) break; z += sz; tz += tdz; }
        }
        return miss(from, to);
    }

    private static BlockHitResult miss(final Vec3 from, final Vec3 to) {
        final Vec3 d = from.subtract(to);
        return BlockHitResult.miss(to, Direction.getApproximateNearest(d.x, d.y, d.z), BlockPos.containing(to));
    }

    private static int floor(final double v) { return (int) Math.floor(v); }
    private static double frac(final double v) { return v - Math.floor(v); }

    // ---- entities ----

    /** Posts {@link EntityJoinLevelEvent}; a cancelled join leaves the entity out and answers false. */
    public boolean addFreshEntity(final Entity entity) {
        // Only the very same object counts as a duplicate here, while Minecraft's server level
        // refuses an entity whose UUID is already present.
        if (entity.isRemoved() || entities.contains(entity)) return false;
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        entities.add(entity);
        for (final Listener listener : List.copyOf(listeners)) listener.entityAdded(entity);
        return true;
    }

    /** Host: drops entities that were removed (discarded, killed) since the last call. */
    public void removeRemovedEntities() {
        for (final Entity entity : List.copyOf(entities)) {
            if (!entity.isRemoved()) continue;
            entities.remove(entity);
            for (final Listener listener : List.copyOf(listeners)) listener.entityRemoved(entity);
        }
    }

    /** Every entity currently in the level (a copy). */
    public List<Entity> getAllEntities() { return List.copyOf(entities); }

    public Entity getEntity(final int id) {
        for (final Entity entity : entities) if (entity.getId() == id) return entity;
        return null;
    }

    public List<Entity> getEntities(final Entity except, final AABB box, final Predicate<? super Entity> predicate) {
        final List<Entity> found = new ArrayList<>();
        for (final Entity entity : entities) {
            if (entity != except && !entity.isRemoved() && entity.getBoundingBox().intersects(box) && predicate.test(entity))
                found.add(entity);
        }
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(final Class<T> type, final AABB box, final Predicate<? super T> predicate) {
        final List<T> found = new ArrayList<>();
        for (final Entity entity : entities) {
            if (type.isInstance(entity) && !entity.isRemoved() && entity.getBoundingBox().intersects(box)
                    && predicate.test(type.cast(entity))) found.add(type.cast(entity));
        }
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(final Class<T> type, final AABB box) {
        return getEntitiesOfClass(type, box, entity -> true);
    }

    // ---- sound, particles, light ----

    public void playSound(final Entity source, final BlockPos pos, final SoundEvent sound, final SoundSource category,
                          final float volume, final float pitch) {
        playSound(source, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, category, volume, pitch);
    }

    /** Posts {@link PlayLevelSoundEvent.AtPosition}; unless cancelled the (possibly changed) sound is recorded. */
    public void playSound(final Entity source, final double x, final double y, final double z, final SoundEvent sound,
                          final SoundSource category, final float volume, final float pitch) {
        final Vec3 at = new Vec3(x, y, z);
        final PlayLevelSoundEvent.AtPosition event = NeoForge.EVENT_BUS.post(
                new PlayLevelSoundEvent.AtPosition(this, at, Holder.direct(sound), category, volume, pitch));
        if (event.isCanceled() || event.getSound() == null) return;
        sounds.add(new PlayedSound(source, at, event.getSound(), event.getSource(), event.getNewVolume(), event.getNewPitch()));
    }

    /** Client levels show particles; the server level has none to show. */
    public void addParticle(final ParticleOptions particle, final double x, final double y, final double z,
                            final double dx, final double dy, final double dz) {}

    /** One biome everywhere: no world generation here. */
    public Holder<Biome> getBiome(final BlockPos pos) { return biome; }

    public LevelLightEngine getLightEngine() { return lightEngine; }
}
