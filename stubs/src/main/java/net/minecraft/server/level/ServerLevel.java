// Stand-in for net.minecraft.server.level.ServerLevel: the server's Level, with saved data, ticking and the host's place paths.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.SavedDataStorage;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public class ServerLevel extends Level implements WorldGenLevel {
    /** Particles sent with {@link #sendParticles}; nothing shows them, tests may read them. */
    public record SentParticles(ParticleOptions particle, Vec3 position, int count) {}

    private final MinecraftServer server;
    private final SavedDataStorage dataStorage;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    public final List<SentParticles> particles = new ArrayList<>();

    public ServerLevel(final MinecraftServer server, final ResourceKey<Level> dimension) {
        super(dimension, server.registryAccess(), false);
        this.server = server;
        this.dataStorage = new SavedDataStorage(
                DimensionType.getStorageFolder(dimension, server.getWorldPath(LevelResource.ROOT)).resolve("data"));
    }

    public MinecraftServer getServer() { return server; }
    public SavedDataStorage getDataStorage() { return dataStorage; }
    public ServerChunkCache getChunkSource() { return chunkSource; }

    /** The server's players that are in this level. */
    public List<ServerPlayer> players() {
        final List<ServerPlayer> found = new ArrayList<>();
        for (final Entity entity : entities) if (entity instanceof ServerPlayer player) found.add(player);
        return found;
    }

    /** Host: puts a joining player into the level (posts EntityJoinLevelEvent). */
    public boolean addNewPlayer(final ServerPlayer player) { return addFreshEntity(player); }

    /** Host: takes a player out of the level's entities without removing it (logout, level change). */
    public void removePlayerImmediately(final ServerPlayer player) {
        entities.remove(player);
    }

    public boolean isPositionEntityTicking(final BlockPos pos) { return hasChunkAt(pos); }

    /**
     * The offsets and speed are ignored and count is returned, where the game returns how many
     * players were sent the particles.
     */
    public <T extends ParticleOptions> int sendParticles(final T particle, final double x, final double y, final double z,
                                                         final int count, final double dx, final double dy, final double dz,
                                                         final double speed) {
        particles.add(new SentParticles(particle, new Vec3(x, y, z), count));
        return count;
    }

    /**
     * One level tick: LevelTickEvent.Pre, game time + 1, entities in loaded chunks tick (players
     * always, between PlayerTickEvent.Pre and Post), removed entities leave, LevelTickEvent.Post.
     */
    public void tick() {
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(this));
        gameTime++;
        for (final Entity entity : List.copyOf(entities)) {
            if (entity.isRemoved() || entity.level() != this) continue;
            if (entity instanceof Player player) {
                NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(player));
                player.tick();
                NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
            } else if (isPositionEntityTicking(entity.blockPosition())) entity.tick();
        }
        removeRemovedEntities();
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(this));
    }

    // ---- host paths for placing blocks as the game does (BlockItem, a growing sapling) ----

    /** An entity places one block; see {@link #placeCaptured}. */
    public boolean placeBlock(final Entity entity, final BlockPos pos, final BlockState state, final BlockState placedAgainst) {
        return placeCaptured(entity, placedAgainst, () -> setBlock(pos, state, 11));
    }

    /**
     * Runs action (an item use, a sapling growing) with block snapshots captured, then posts
     * BlockEvent.EntityPlaceEvent for one changed block or EntityMultiPlaceEvent for several; if
     * cancelled every replaced block comes back. False if nothing changed or it was cancelled.
     */
    public boolean placeCaptured(final Entity entity, final BlockState placedAgainst, final Runnable action) {
        final boolean outer = captureBlockSnapshots;
        captureBlockSnapshots = true;
        final int from = capturedBlockSnapshots.size();
        try { action.run(); } finally { captureBlockSnapshots = outer; }
        final List<BlockSnapshot> changed = new ArrayList<>(capturedBlockSnapshots.subList(from, capturedBlockSnapshots.size()));
        if (!outer) capturedBlockSnapshots.clear();
        if (changed.isEmpty()) return false;
        final BlockEvent.EntityPlaceEvent event = changed.size() == 1
                ? new BlockEvent.EntityPlaceEvent(changed.getFirst(), placedAgainst, entity)
                : new BlockEvent.EntityMultiPlaceEvent(changed, placedAgainst, entity);
        if (!NeoForge.EVENT_BUS.post(event).isCanceled()) return true;
        for (final BlockSnapshot snapshot : changed.reversed()) setBlock(snapshot.getPos(), snapshot.getState(), 3);
        return false;
    }
}
