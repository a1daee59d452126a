/*
 * Sets up the mod's network channel and the helpers that send over it. Registration adds message
 * id 0, a chop request from client to server that starts chopping for the sender, and id 1, a
 * stroke update from server to client that is handed to the client code. register must run before
 * anything is sent, and both sides must register the same ids.
 */
package dev.elrerel.immersivetreechop.network;

import dev.elrerel.immersivetreechop.client.ChopClient;
import dev.elrerel.immersivetreechop.server.Chopping;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class ModNetwork {
    /**
     * The client and the server each accept only this exact version string, so a peer with any
     * other version is refused on this channel.
     */
    private static final String PROTOCOL = "forge-4";
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("timberfall", "main"), () -> PROTOCOL,
            PROTOCOL::equals, PROTOCOL::equals);

    private ModNetwork() {}

    public static void register() {
        CHANNEL.messageBuilder(ChopPayload.class, 0, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ChopPayload::encode).decoder(ChopPayload::decode)
                .consumerMainThread((payload, context) -> {
                    var player = context.get().getSender();
                    // With no sending player the request is dropped.
                    if (player != null) Chopping.begin(player, payload.pos(), payload.requestId());
                }).add();
        CHANNEL.messageBuilder(StrokePayload.class, 1, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(StrokePayload::encode).decoder(StrokePayload::decode)
                .consumerMainThread((payload, context) -> DistExecutor.unsafeRunWhenOn(
                        Dist.CLIENT, () -> () -> ChopClient.receive(payload))).add();
    }

    public static void sendToServer(ChopPayload packet) {
        CHANNEL.sendToServer(packet);
    }

    public static void sendToPlayer(ServerPlayer player, StrokePayload packet) {
        // Players without a network connection, such as fake players, are skipped.
        if (player.connection != null) CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    public static void sendToPlayersNear(ServerLevel level, ServerPlayer excluded,
                                         double x, double y, double z, double radius, StrokePayload packet) {
        for (var player : level.players()) {
            // Compares squared distances; with radius 16, any player within 256 squared blocks of
            // the point is sent the packet, except the excluded player, matched by reference.
            if (player != excluded && player.distanceToSqr(x, y, z) <= radius * radius)
                sendToPlayer(player, packet);
        }
    }
}
