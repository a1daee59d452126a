/*
 * Runs one scripted session from start to end. main boots the loader, server and client and places
 * an armed player on a stone floor. It builds the demo tree with the command, then swings at it
 * until a FallingTreeEntity appears, follows that entity through landing and removal, and picks up
 * what it leaves. The game moves forward only through tick, and each scripted action takes effect
 * during the ticks that follow it. count and stacks turn block tallies and item totals into the
 * printed report.
 */
package dev.elrerel.immersivetreechop.example;

import com.mojang.authlib.GameProfile;

import dev.elrerel.immersivetreechop.block.CutLogBlockEntity;
import dev.elrerel.immersivetreechop.entity.FallingTreeEntity;
import dev.elrerel.immersivetreechop.entity.LooseLogEntity;
import dev.elrerel.immersivetreechop.network.StrokePayload;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.StandInLoader;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * The host's part on the stand-in, and no more: loads both starts as the game would, starts one
 * game with a connected client, builds the demo tree with the command, chops it with the attack
 * key until it falls, lands and splits, collects the logs, and prints what happened.
 */
public final class Example {
    /**
     * Sides in clockwise order. Indexing by stroke % 4 walks round the trunk: stroke 1 is EAST,
     * then SOUTH, WEST, NORTH, and back to EAST at stroke 5.
     */
    private static final List<Direction> SIDES = List.of(Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST);

    public static void main(String[] args) throws Exception {
        Path folder = Files.createTempDirectory("timberfall-example");
        StandInLoader.load(Dist.CLIENT, folder);
        MinecraftServer server = new MinecraftServer(folder.resolve("world"));
        StandInLoader.registerCommands(server);
        ServerLevel level = server.overworld();
        // Lays a 33 by 33 stone floor at y 63, with x and z from -16 to 16 inclusive, just under
        // the player's feet at y 64.
        for (BlockPos pos : BlockPos.betweenClosed(-16, 63, -16, 16, 63, 16)) level.setBlock(pos, Blocks.STONE.defaultBlockState(), 2);
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "Alex"));
        player.setPos(0.5, 64, 0.5);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_AXE));
        // Level 2 is the game-master level the message below reports, and the demo command is run
        // as this player.
        server.setPermissionLevel(player.getUUID(), 2);
        server.placeNewPlayer(player);
        Minecraft client = Minecraft.getInstance();
        client.joinGame(server, player);
        System.out.println("Loaded timberfall; " + player.getName().getString() + " joined as a game master with an iron axe.");

        // Four blocks ahead of the player's facing from (0.5, 64, 0.5); this same position is
        // counted and chopped below.
        BlockPos root = player.blockPosition().relative(player.getDirection(), 4);
        for (Component line : server.runCommand(player, "/immersivetreechop demo")) System.out.println("/immersivetreechop demo -> " + line.getString());
        System.out.println("The demo oak stands at " + root + ": " + count(level, root));

        // Swing stroke after stroke at the trunk's lower half, walking round it: one side alone
        // never cuts through.
        FallingTreeEntity tree = null;
        for (int stroke = 1; stroke <= 48 && tree == null; stroke++) {
            Direction side = SIDES.get(stroke % 4);
            // A point on the trunk's face towards side, 0.05 below mid-height. For EAST and a root
            // at (x, y, z), it is (x + 1, y + 0.45, z + 0.5).
            Vec3 face = Vec3.atCenterOf(root).add(side.getStepX() * 0.5, -0.05, side.getStepZ() * 0.5);
            // Stands one block further out along the same side with feet at the root's height, so
            // the eyes look slightly down at the aimed point.
            player.setPos(face.x + side.getStepX(), root.getY(), face.z + side.getStepZ());
            player.lookAt(EntityAnchorArgument.Anchor.EYES, face);
            tick(server, client, 1);
            // Cleared after the positioning tick and before the click, so the replies printed
            // below belong to this stroke alone.
            NetworkRegistry.DELIVERED.clear();
            client.clickAttack();
            tick(server, client, 26);
            // Only a falling tree within 16 blocks of the player counts, and finding one ends the
            // stroke loop.
            tree = level.getEntitiesOfClass(FallingTreeEntity.class, player.getBoundingBox().inflate(16), e -> true).stream().findFirst().orElse(null);
            // What the server answered this client: -1 accepted, -2 refused, -3 missed, else the cut's progress.
            String replies = NetworkRegistry.DELIVERED.stream().filter(d -> d.payload() instanceof StrokePayload)
                    .map(d -> String.format("%.2f", ((StrokePayload) d.payload()).progress())).collect(Collectors.joining(", "));
            System.out.printf("stroke %d from the %s: replies [%s], axe damage %d%s%n", stroke, side.getName(), replies,
                    player.getMainHandItem().getDamageValue(), tree == null ? "" : " -> the tree falls");
        }
        if (tree == null) throw new IllegalStateException("the tree did not fall");
        // Parts not flagged as log are reported as leaves.
        long logs = tree.parts().stream().filter(FallingTreeEntity.Part::log).count();
        System.out.println("Falling tree: " + logs + " logs and " + (tree.parts().size() - logs) + " leaves; the stump at "
                + root + " is " + (level.getBlockEntity(root) instanceof CutLogBlockEntity cut && cut.stump() ? "a stump" : "?"));

        // Waits up to 400 ticks while landingAge is negative.
        for (int t = 0; t < 400 && tree.landingAge() < 0; t++) tick(server, client, 1);
        System.out.println("Landed at " + tree.position() + " after " + tree.tickCount + " ticks.");
        Minecraft.Frame frame = client.renderFrame();
        Map<String, Integer> drawn = new TreeMap<>();
        // Vertex counts are summed per submitting class's simple name; a submission with no source
        // is counted under chips.
        frame.submitted().submissions().forEach(s -> drawn.merge(s.source() == null ? "chips" : s.source().getClass().getSimpleName(), s.vertices().size(), Integer::sum));
        System.out.println("A frame while landing drew " + drawn + " vertices and " + frame.gui().drawn().size() + " HUD elements.");

        // Loose logs and leaf drops are looked for only once the tree entity is removed, or after
        // 200 ticks.
        for (int t = 0; t < 200 && !tree.isRemoved(); t++) tick(server, client, 1);
        List<LooseLogEntity> loose = level.getEntitiesOfClass(LooseLogEntity.class, player.getBoundingBox().inflate(24), e -> true);
        for (LooseLogEntity log : loose) System.out.printf("loose log %.2f blocks long at %s holds %s%n", log.length(), log.blockPosition(), stacks(log.drops()));
        System.out.println("Leaf drops: " + stacks(level.getEntitiesOfClass(ItemEntity.class, player.getBoundingBox().inflate(24), e -> true).stream().map(ItemEntity::getItem).toList()));

        // Walk to every log and item until all are collected.
        for (int round = 0; round < 40; round++) {
            // Passing the player as the excluded entity keeps it out of its own search.
            List<Entity> left = level.getEntities(player, player.getBoundingBox().inflate(24), e -> e instanceof LooseLogEntity || e instanceof ItemEntity);
            if (left.isEmpty()) break;
            // Moves onto the first remaining drop and gives it 30 ticks. After 40 rounds the loop
            // stops even if drops remain.
            player.setPos(left.getFirst().position());
            tick(server, client, 30);
        }
        System.out.println("Inventory: " + stacks(player.getInventory().getNonEquipmentItems()));
        client.leaveGame();
        server.stopServer();
    }

    /**
     * Within each tick the server steps before the client.
     */
    private static void tick(MinecraftServer server, Minecraft client, int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tickServer();
            client.tick();
        }
    }

    /**
     * Scans a 5 by 8 by 5 box with both corners inclusive: x and z within 2 of root, y from root
     * up to root + 7.
     */
    private static String count(ServerLevel level, BlockPos root) {
        int logs = 0, leaves = 0;
        for (BlockPos pos : BlockPos.betweenClosed(root.offset(-2, 0, -2), root.offset(2, 7, 2))) {
            if (level.getBlockState(pos).is(Blocks.OAK_LOG)) logs++;
            if (level.getBlockState(pos).is(Blocks.OAK_LEAVES)) leaves++;
        }
        return logs + " logs, " + leaves + " leaves";
    }

    /**
     * Drops empty stacks and sums counts per registry id, sorted by id. For example, stacks of 3
     * and 1 oak logs give {minecraft:oak_log=4}.
     */
    private static String stacks(List<ItemStack> stacks) {
        return stacks.stream().filter(stack -> !stack.isEmpty())
                .collect(Collectors.groupingBy(stack -> BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(), TreeMap::new,
                        Collectors.summingInt(ItemStack::getCount))).toString();
    }
}
