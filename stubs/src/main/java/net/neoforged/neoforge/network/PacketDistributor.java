// Stand-in for NeoForge's PacketDistributor: sends payloads from the server to players' clients.
// A player without a connection (a fake player) receives nothing.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToPlayer(final ServerPlayer player, final CustomPacketPayload payload,
                                    final CustomPacketPayload... payloads) {
        send(player, payload);
        for (final CustomPacketPayload more : payloads) send(player, more);
    }

    /** Sends to every player of the level within radius of (x, y, z), except the excluded one. */
    public static void sendToPlayersNear(final ServerLevel level, final ServerPlayer excluded, final double x,
                                         final double y, final double z, final double radius,
                                         final CustomPacketPayload payload, final CustomPacketPayload... payloads) {
        for (final ServerPlayer player : level.players()) {
            if (player != excluded && player.distanceToSqr(new Vec3(x, y, z)) < radius * radius) {
                sendToPlayer(player, payload, payloads);
            }
        }
    }

    /** The stand-in runs one client: a connected player's payloads reach its local player. */
    private static void send(final ServerPlayer player, final CustomPacketPayload payload) {
        if (player.connection == null) return;
        final Minecraft client = Minecraft.getInstance();
        // Every connected player's payload reaches the single local client player here, unlike
        // NeoForge, which sends on that player's own connection.
        if (client != null && client.player != null) NetworkRegistry.deliver(payload, client.player, false);
    }
}
