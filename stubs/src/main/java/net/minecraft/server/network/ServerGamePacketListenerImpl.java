// Stand-in for net.minecraft.server.network.ServerGamePacketListenerImpl: a player's connection; packets go to a host-given sink (the client mirror).
package net.minecraft.server.network;

import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final Consumer<Packet<?>> sink;

    /** Host: sink receives every packet the server sends this player. */
    public ServerGamePacketListenerImpl(final ServerPlayer player, final Consumer<Packet<?>> sink) {
        this.player = player;
        this.sink = sink;
    }

    public void send(final Packet<?> packet) { sink.accept(packet); }
}
