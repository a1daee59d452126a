// Stand-in for net.minecraft.server.level.ServerPlayer: a player on the server, with its (optional) connection, game mode and the messages sent to it.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    /** Null for a fake player; the host sets it when a client joins. */
    public ServerGamePacketListenerImpl connection;
    private final MinecraftServer server;
    private final List<Component> messages = new ArrayList<>();

    public ServerPlayer(final MinecraftServer server, final ServerLevel level, final GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    @Override public ServerLevel level() { return (ServerLevel) super.level(); }
    @Override public MinecraftServer getServer() { return server; }

    /** Moves the player to another level (dimension change), without touching either level's entity list. */
    public void setServerLevel(final ServerLevel level) { setLevel(level); }

    /** False if the player already has that mode. */
    public boolean setGameMode(final GameType mode) {
        if (mode == gameMode()) return false;
        applyGameMode(mode);
        return true;
    }

    @Override public void sendOverlayMessage(final Component message) { messages.add(message); }
    public void sendSystemMessage(final Component message) { messages.add(message); }

    /** Host: every overlay and system message sent to this player, in order. */
    public List<Component> receivedMessages() { return messages; }
}
