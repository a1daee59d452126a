// Stand-in for net.neoforged.neoforge.client.network.ClientPacketDistributor: sends payloads from the client to the
// server player it is joined as (through the payload's codec and handler).
package net.neoforged.neoforge.client.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class ClientPacketDistributor {
    private ClientPacketDistributor() {}

    /** Dropped when the client is in no game. */
    public static void sendToServer(final CustomPacketPayload payload, final CustomPacketPayload... payloads) {
        final var player = Minecraft.getInstance().player;
        if (player == null) return;
        NetworkRegistry.deliver(payload, player.serverPlayer(), true);
        for (final CustomPacketPayload more : payloads) NetworkRegistry.deliver(more, player.serverPlayer(), true);
    }
}
