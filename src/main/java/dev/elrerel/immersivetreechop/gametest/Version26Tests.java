/*
 * Game tests in the "port" batch check three behaviours. A copper axe counts as an axe whose chop
 * duration drops with Efficiency while its contact tick stays at half the duration. An NBT file
 * with separate "Logs" and "LegacyLogs" arrays reads back into a PlacedLogs that keeps the two
 * kinds apart and leaves the file on disk. Interacting with a loose log entity hands its items to
 * the player exactly once. Each test builds its own inputs and calls succeed only after every
 * assertion holds.
 */
package dev.elrerel.immersivetreechop.gametest;

import com.mojang.authlib.GameProfile;

import dev.elrerel.immersivetreechop.entity.LooseLogEntity;
import dev.elrerel.immersivetreechop.server.Chopping;
import dev.elrerel.immersivetreechop.server.PlacedLogs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

public final class Version26Tests {
    @GameTest(batch = "port")
    public static void copperAxeUsesEnchantmentContactClock(GameTestHelper h) {
        ItemStack tool = new ItemStack(Items.COPPER_AXE);
        // The unenchanted duration is captured first because enchant changes this same stack, and
        // the later comparison needs the value from before.
        int ordinary = Chopping.duration(tool);

        h.assertTrue(Chopping.axe(tool), "copper axes participate in immersive chopping");
        // Efficiency is fetched from the level's registry, and getOrThrow fails the test if it is
        // absent.
        tool.enchant(h.getLevel().registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
                .getOrThrow(Enchantments.EFFICIENCY), 5);
        // Integer division sets the expected contact tick, so a duration of 15 must give a contact
        // tick of 7.
        h.assertTrue(Chopping.duration(tool) < ordinary
                        && Chopping.contactTick(tool) == Chopping.duration(tool) / 2,
                "new axe material retains enchantment speed and synchronized contact");
        h.succeed();
    }

    @GameTest(batch = "port")
    public static void oldPlacementFilePreservesBuildingProtection(GameTestHelper h) {
        // The path is declared outside the try block so the finally block can delete the file even
        // when writing or reading throws.
        Path file = null;
        try {
            BlockPos manual = new BlockPos(9, 7, 5);
            BlockPos legacy = new BlockPos(10, 7, 5);

            // The saved layout has one version number and two position arrays, each position
            // packed into a long by BlockPos.asLong.
            CompoundTag data = new CompoundTag();
            data.putInt("Version", 2);
            data.putLongArray("Logs", new long[] {manual.asLong()});
            data.putLongArray("LegacyLogs", new long[] {legacy.asLong()});

            // The payload sits under a "data" key in the root compound, which is the nesting the
            // reader is given.
            CompoundTag root = new CompoundTag();
            root.put("data", data);

            file = Files.createTempFile("itc-placement-port-", ".dat");
            NbtIo.writeCompressed(root, file);

            PlacedLogs migrated = PlacedLogs.readLegacyFile(file);
            // The last check makes sure the legacy position was not folded into the manual set
            // during reading.
            h.assertTrue(migrated.manual(manual) && migrated.legacy(legacy) && !migrated.manual(legacy),
                    "modern migration preserves manual and ambiguous placement records separately");
            h.assertTrue(Files.exists(file), "upgrade retains the original saved file");
            h.succeed();
        } catch (IOException error) {
            // Wrapping the IOException as an unchecked exception lets it fail the game test.
            throw new RuntimeException(error);
        } finally {
            if (file != null) {
                try {
                    // A failed delete is ignored so cleanup cannot hide the test's own result.
                    Files.deleteIfExists(file);
                } catch (IOException ignored) {
                }
            }
        }
    }

    @GameTest(batch = "port")
    public static void currentEntityInteractionEntryCollectsOnce(GameTestHelper h) {
        BlockPos root = h.absolutePos(new BlockPos(3, 2, 3));
        // The loop clears a region 5 blocks wide, 5 tall and 6 deep around the root, so no block
        // sits between the player and the log.
        for (BlockPos pos : BlockPos.betweenClosed(root.offset(-2, 0, -2), root.offset(2, 4, 3))) {
            h.getLevel().setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }

        // A random UUID gives each run a separate fake player.
        FakePlayer player = FakePlayerFactory.get(h.getLevel(), new GameProfile(UUID.randomUUID(), "itc-port-test"));
        // The player stands two blocks toward +z (south) of the log's centre column.
        player.setPos(root.getX() + 0.5, root.getY(), root.getZ() + 2.5);

        Vec3 center = Vec3.atCenterOf(root).add(0.0, 1.0, 0.0);
        LooseLogEntity log = LooseLogEntity.create(h.getLevel(), Blocks.OAK_LOG.defaultBlockState(),
                List.of(new ItemStack(Items.OAK_LOG, 2)), center, Direction.SOUTH, player.getUUID());
        h.getLevel().addFreshEntity(log);

        // The player is turned to face the log centre before interacting.
        player.lookAt(EntityAnchorArgument.Anchor.EYES, center);
        h.assertTrue(log.interact(player, InteractionHand.MAIN_HAND, Vec3.ZERO).consumesAction()
                        && log.isRemoved(),
                "26.2 three-argument entity interaction dispatches collection");
        // The first count must be 2, meaning both items were collected. The second interaction,
        // made on the already removed entity, must leave that count unchanged.
        int first = player.getInventory().countItem(Items.OAK_LOG);
        log.interact(player, InteractionHand.MAIN_HAND, Vec3.ZERO);
        h.assertTrue(first == 2 && player.getInventory().countItem(Items.OAK_LOG) == first,
                "duplicate interaction cannot create extra wood");
        h.succeed();
    }
}
