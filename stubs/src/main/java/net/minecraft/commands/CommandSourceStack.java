// Stand-in for net.minecraft.commands.CommandSourceStack: who runs a command, with what permissions; records the feedback.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {
    private final Entity entity;
    private final PermissionSet permissions;
    private final List<Component> feedback = new ArrayList<>();

    public CommandSourceStack(final Entity entity, final PermissionSet permissions) {
        this.entity = entity;
        this.permissions = permissions;
    }

    public PermissionSet permissions() { return permissions; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    /**
     * broadcastToAdmins is ignored in this stub, unlike the game, where true also relays the
     * message to other operators.
     */
    public void sendSuccess(final Supplier<Component> message, final boolean broadcastToAdmins) {
        feedback.add(message.get());
    }

    public void sendFailure(final Component message) { feedback.add(message); }

    /** Host: every message sent to this source, in order. */
    public List<Component> feedback() { return List.copyOf(feedback); }
}
