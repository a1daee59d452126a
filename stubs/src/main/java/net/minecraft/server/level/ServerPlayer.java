// Stand-in for net.minecraft.server.level.ServerPlayer: a player on the server, with its (optional) connection, game mode and the messages sent to it.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    /** Null for a fake player; the host sets it when a client joins. */
    public ServerGamePacketListenerImpl connection;
    private final MinecraftServer server;
    private final List<Component> messages = new ArrayList<>();
    private ItemStack[] broadcast;

    public ServerPlayer(final MinecraftServer server, final ServerLevel level, final GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    /** The player's own tick ends by broadcasting its inventory; changes made later in a tick go out with the next. */
    @Override
    public void tick() {
        super.tick();
        broadcast = new ItemStack[getInventory().getContainerSize()];
        for (int i = 0; i < broadcast.length; i++) broadcast[i] = getInventory().getItem(i).copy();
    }

    /** The stack in slot as the client was last sent it (the live one before the first tick). */
    public ItemStack broadcastItem(final int slot) { return broadcast == null ? getInventory().getItem(slot) : broadcast[slot]; }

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

    /** Host: every overlay and system message sent to this player, in order. */
    public List<Component> receivedMessages() { return messages; }
}
