// Stand-in for net.minecraft.server.MinecraftServer: the world folder, three levels, players, commands and a tick loop.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.data.worldgen.features.TreeFeatures;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

public class MinecraftServer {
    private final Path worldFolder;
    private final RegistryAccess registryAccess;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, Integer> permissionLevels = new HashMap<>();
    private final List<Runnable> tickListeners = new ArrayList<>();
    private final Commands commands = new Commands();
    private boolean running = true;

    /** Host: a server whose world lives in worldFolder, with the overworld, the nether and the end. */
    public MinecraftServer(final Path worldFolder, final RegistryAccess registryAccess) {
        this.worldFolder = worldFolder;
        this.registryAccess = registryAccess;
        for (final ResourceKey<Level> key : List.of(Level.OVERWORLD, Level.NETHER, Level.END))
            levels.put(key, new ServerLevel(this, key));
    }

    /** Host: a server with the game's registries: damage types read from the data files, enchantments, features. */
    public MinecraftServer(final Path worldFolder) {
        this(worldFolder, new RegistryAccess.ImmutableRegistryAccess(List.of(DamageTypes.load(MinecraftServer.class.getClassLoader()),
                Enchantments.bootstrap(), TreeFeatures.bootstrap())));
    }

    public Path getWorldPath(final LevelResource resource) { return worldFolder.resolve(resource.getId()).normalize(); }
    public RegistryAccess registryAccess() { return registryAccess; }
    public ServerLevel getLevel(final ResourceKey<Level> key) { return levels.get(key); }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public Commands getCommands() { return commands; }

    // ---- players ----

    /** The players logged in, in join order. */
    public List<ServerPlayer> players() { return List.copyOf(players); }

    /** Host: a player joins; it is put into its level (EntityJoinLevelEvent). */
    public void placeNewPlayer(final ServerPlayer player) {
        players.add(player);
        player.level().addNewPlayer(player);
    }

    /** Host: a player logs out (PlayerLoggedOutEvent) and leaves its level. */
    public void disconnect(final ServerPlayer player) {
        if (!players.remove(player)) return;
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.level().removePlayerImmediately(player);
    }

    /** Host: gives a player an operator level (2 = game master); 0 takes it away. */
    public void setPermissionLevel(final UUID player, final int level) { permissionLevels.put(player, level); }

    public PermissionSet getPermissions(final ServerPlayer player) {
        return PermissionSet.ofLevel(permissionLevels.getOrDefault(player.getUUID(), 0));
    }

    // ---- commands ----

    /** Runs a typed command (with or without the leading slash) as player; returns what it told the player. */
    public List<Component> runCommand(final ServerPlayer player, final String command) {
        final CommandSourceStack source = new CommandSourceStack(player, getPermissions(player));
        commands.performPrefixedCommand(source, command);
        return source.feedback();
    }

    // ---- ticks ----

    /** Host: called after every server tick (the client mirror follows the server here). */
    public void addTickListener(final Runnable listener) { tickListeners.add(listener); }
    public void removeTickListener(final Runnable listener) { tickListeners.remove(listener); }

    /** One server tick: every level ticks (see {@link ServerLevel#tick}), then the tick listeners run. */
    public void tickServer() {
        for (final ServerLevel level : List.copyOf(levels.values())) level.tick();
        for (final Runnable listener : List.copyOf(tickListeners)) listener.run();
    }

    /** Saves every level's saved data to the world folder. */
    public void saveAll() {
        for (final ServerLevel level : levels.values()) level.getDataStorage().saveAndJoin();
    }

    /** Players log out, data is saved, and ServerStoppedEvent is posted. */
    public void stopServer() {
        // Only ServerStoppedEvent is posted, once, at the end; unlike NeoForge, no
        // ServerStoppingEvent comes before the players leave.
        if (!running) return;
        running = false;
        for (final ServerPlayer player : List.copyOf(players)) disconnect(player);
        saveAll();
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }
}
