// Stand-in for net.minecraft.network.protocol.game.ClientboundTakeItemEntityPacket: an entity was picked up by a player.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundTakeItemEntityPacket(int itemId, int playerId, int amount) implements Packet<ClientGamePacketListener> {
}
