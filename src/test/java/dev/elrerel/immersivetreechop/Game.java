package dev.elrerel.immersivetreechop;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.StandInLoader;

/**
 * The host's part for the tests, as the example does it: both starts loaded once (mods can't be
 * unloaded), then for each test a fresh server in its own world folder with a stone floor at y 63,
 * a game master holding an iron axe, and a client that has joined the game.
 */
public final class Game implements AutoCloseable {
    /**
     * Created once per JVM, so every Game's world folder sits under this one parent for the whole
     * run.
     */
    public static final Path FOLDER = folder();
    public final MinecraftServer server;
    public final ServerLevel level;
    public final ServerPlayer player;
    public final Minecraft client = Minecraft.getInstance();

    public Game() {
        this(true);
    }

    public Game(boolean join) {
        StandInLoader.load(Dist.CLIENT, FOLDER);
        try {
            // Each Game gets a fresh world directory under FOLDER, so blocks and saves from one
            // test never reach the next.
            server = new MinecraftServer(Files.createTempDirectory(FOLDER, "world"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        StandInLoader.registerCommands(server);
        level = server.overworld();
        // A 33 by 33 floor from -16 to 16 inclusive. Flag 2 sends the change to clients without
        // neighbour updates.
        for (BlockPos pos : BlockPos.betweenClosed(-16, 63, -16, 16, 63, 16)) level.setBlock(pos, Blocks.STONE.defaultBlockState(), 2);
        player = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "Alex"));
        // Feet on top of the floor at y 64, centred on column 0, 0.
        player.setPos(0.5, 64, 0.5);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_AXE));
        // Level 2 is the game-master level the class comment promises; the player needs it for the
        // mod's commands.
        server.setPermissionLevel(player.getUUID(), 2);
        server.placeNewPlayer(player);
        // Passing false gives a server-only game; GameTestsTest runs the game tests that way.
        if (join) client.joinGame(server, player);
    }

    private static Path folder() {
        try {
            return Files.createTempDirectory("timberfall-test");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A natural oak: logs from root up on dirt, under a crown of leaves at distance 1 (as the demo builds). */
    public BlockPos oak(BlockPos root, int logs) {
        level.setBlock(root.below(), Blocks.DIRT.defaultBlockState(), 3);
        for (int y = 0; y < logs; y++) level.setBlock(root.above(y), Blocks.OAK_LOG.defaultBlockState(), 3);
        // For logs 5 the crown fills rows 2 to 5: a diamond of radius 2, and radius 1 on the row
        // just above the last log. isEmptyBlock keeps the trunk from being overwritten.
        for (int y = logs - 3; y <= logs; y++) for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
            BlockPos pos = root.offset(x, y, z);
            if (level.isEmptyBlock(pos) && Math.abs(x) + Math.abs(z) <= (y == logs ? 1 : 2))
                level.setBlock(pos, Blocks.OAK_LEAVES.defaultBlockState().setValue(LeavesBlock.DISTANCE, 1), 3);
        }
        return root;
    }

    /** Puts the player in front of the trunk's south face at pos, looking at its middle row. */
    public void face(BlockPos pos) {
        // The south face is at z + 1, so the player stands one block south of it at trunk height.
        player.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 2.0);
        // Aims at the centre of the south face, 0.45 above the trunk's base.
        player.lookAt(EntityAnchorArgument.Anchor.EYES, new Vec3(pos.getX() + 0.5, pos.getY() + 0.45, pos.getZ() + 1.0));
    }

    /** One game tick: the server ticks, then the client. */
    public void tick(int ticks) {
        // The server ticks first so the client tick already sees what the server changed in that
        // tick.
        for (int i = 0; i < ticks; i++) {
            server.tickServer();
            client.tick();
        }
    }

    @Override
    public void close() {
        // The client leaves before the server stops, so it never ticks against a stopped server.
        client.leaveGame();
        server.stopServer();
    }
}
