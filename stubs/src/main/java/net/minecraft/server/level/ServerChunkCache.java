// Stand-in for net.minecraft.server.level.ServerChunkCache: sends entity packets to the level's connected players.
package net.minecraft.server.level;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class ServerChunkCache {
    private final ServerLevel level;
    private final ChunkGenerator generator = new ChunkGenerator();

    ServerChunkCache(final ServerLevel level) { this.level = level; }

    public ChunkGenerator getGenerator() { return generator; }

    /** Every player of the level with a connection tracks every entity here (no view distance). */
    public void sendToTrackingPlayers(final Entity entity, final Packet<?> packet) {
        for (final ServerPlayer player : level.players()) {
            if (player.connection != null && player != entity) player.connection.send(packet);
        }
    }
}
