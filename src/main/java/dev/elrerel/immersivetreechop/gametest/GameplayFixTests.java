/*
 * Server-side game tests that build a small oak tree or a bare dirt pad in the test area, then
 * drive the mod's chopping, tree scanning, placed-log records and loose-log pickup through real
 * calls. The helpers share one layout: the root sits at relative (3,2,3), and a fake player
 * holding an iron axe stands two blocks south of it. Loose logs are aged by rewriting their saved
 * tag and loading it back. Placement provenance is tested by rewriting the saved PlacedLogs data
 * and installing the reloaded copy in the level's data storage. Chopping tests read the stroke
 * duration and contact tick from Chopping and step Chopping.tick by hand at fixed delays around
 * them.
 */
package dev.elrerel.immersivetreechop.gametest;

import com.mojang.authlib.GameProfile;

import dev.elrerel.immersivetreechop.animation.StrokeClock;
import dev.elrerel.immersivetreechop.entity.LooseLogEntity;
import dev.elrerel.immersivetreechop.server.Chopping;
import dev.elrerel.immersivetreechop.server.PlacedLogs;
import dev.elrerel.immersivetreechop.server.TreeScanner;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.joml.Quaternionf;

/** Server-side regressions for the gameplay contract. */
public final class GameplayFixTests {
	/**
	 * Sets x and z from -3 to 3 and y from 0 to 14 around the root to air with client-only
	 * updates, then lays dirt one block below across the same footprint with full updates.
	 */
	private static BlockPos clear(GameTestHelper h) {
		BlockPos root = h.absolutePos(new BlockPos(3, 2, 3));
		for (BlockPos pos : BlockPos.betweenClosed(root.offset(-3, 0, -3), root.offset(3, 14, 3))) h.getLevel().setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
		for (BlockPos pos : BlockPos.betweenClosed(root.offset(-3, -1, -3), root.offset(3, -1, 3))) h.getLevel().setBlock(pos, Blocks.DIRT.defaultBlockState(), Block.UPDATE_ALL);
		return root;
	}

	private static BlockPos tree(GameTestHelper h) {
		BlockPos root = clear(h);
		// The trunk fills y 0 to 4. A 3x3 oak leaf layer at y 5 has its DISTANCE set to 1
		// explicitly.
		for (int y = 0; y < 5; y++) h.getLevel().setBlock(root.above(y), Blocks.OAK_LOG.defaultBlockState(), Block.UPDATE_ALL);
		for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++)
			h.getLevel().setBlock(root.offset(x, 5, z), Blocks.OAK_LEAVES.defaultBlockState().setValue(LeavesBlock.DISTANCE, 1), Block.UPDATE_ALL);
		return root;
	}

	private static ServerPlayer player(GameTestHelper h, BlockPos root) {
		// A random UUID gives every call its own profile. The player stands at the centre of the
		// root column in x and two blocks south in z.
		FakePlayer player = FakePlayerFactory.get(h.getLevel(), new GameProfile(UUID.randomUUID(), "timberfall-fix-test"));
		player.setPos(root.getX() + 0.5, root.getY(), root.getZ() + 2);
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_AXE));
		return player;
	}

	private static LooseLogEntity log(GameTestHelper h, ServerPlayer p, Vec3 center, int count, float length, Quaternionf q) {
		LooseLogEntity log = LooseLogEntity.create(h.getLevel(), Blocks.OAK_LOG.defaultBlockState(), List.of(new ItemStack(Items.OAK_LOG, count)), center, q, Vec3.ZERO, Vec3.ZERO, length, p.getUUID());
		h.getLevel().addFreshEntity(log);
		// Age is written into the saved tag and loaded back to set it to 12. That is past the
		// pickup delay that a fresh log shows in the pickup test.
		CompoundTag tag = new CompoundTag(); log.saveWithoutId(tag); tag.putInt("Age", 12); log.load(tag);
		return log;
	}

	private static void legacyMarks(GameTestHelper h, BlockPos root) {
		PlacedLogs current = PlacedLogs.get(h.getLevel());
		CompoundTag saved = current.save(new CompoundTag(), h.getLevel().registryAccess());
		// Appends the five trunk positions to any existing LegacyLogs array, using an empty array
		// when the key is absent, then replaces the stored PlacedLogs with one loaded from the
		// edited tag.
		long[] old = saved.getLongArray("LegacyLogs").orElseGet(() -> new long[0]);
		long[] merged = Arrays.copyOf(old, old.length + 5);
		for (int y = 0; y < 5; y++) merged[old.length + y] = root.above(y).asLong();
		saved.putLongArray("LegacyLogs", merged);
		h.getLevel().getDataStorage().set(PlacedLogs.TYPE, PlacedLogs.load(saved, h.getLevel().registryAccess()));
	}

	@GameTest
	public static void actualBoneMealGrowthRemainsChoppable(GameTestHelper h) {
		BlockPos root = clear(h); ServerPlayer p = player(h, root);
		// Growth from bone meal is random, so the loop applies it at most 48 times and stops as
		// soon as the sapling is gone.
		h.getLevel().setBlock(root, Blocks.BIRCH_SAPLING.defaultBlockState().setValue(SaplingBlock.STAGE, 1), Block.UPDATE_ALL);
		p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BONE_MEAL, 64));
		UseOnContext use = new UseOnContext(p, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(root), Direction.UP, root, false));
		for (int i = 0; i < 48 && h.getLevel().getBlockState(root).is(Blocks.BIRCH_SAPLING); i++) p.getMainHandItem().useOn(use);
		h.assertTrue(h.getLevel().getBlockState(root).is(Blocks.BIRCH_LOG), "real bone meal produces a tree");
		TreeScanner.Tree scanned = TreeScanner.find(h.getLevel(), root).orElseThrow();
		// None of the logs the scanner finds may count as placed by hand.
		h.assertTrue(scanned.logs().keySet().stream().noneMatch(pos -> PlacedLogs.get(h.getLevel()).contains(pos)), "captured growth does not mark logs as manual placements");
		p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_AXE));
		// The bone meal is swapped for an axe before the first strike from the south face.
		h.assertTrue(Chopping.applyStrike(p, root, Direction.SOUTH), "a sapling-grown tree accepts the first chop");
		h.succeed();
	}

	@GameTest
	public static void oldBoneMealMarksRecoverWithoutLosingNewManualMarks(GameTestHelper h) {
		BlockPos root = tree(h);
		// Data stored under the Logs key must load as a legacy mark, not a manual one.
		CompoundTag old = new CompoundTag(); old.putLongArray("Logs", new long[]{root.asLong()});
		PlacedLogs parsed = PlacedLogs.load(old, h.getLevel().registryAccess());
		h.assertTrue(parsed.legacy(root) && !parsed.manual(root), "old ambiguous records are migrated separately");
		legacyMarks(h, root);
		// With dirt under the root, finding the tree removes the legacy mark. A manual mark added
		// afterwards blocks the scan and survives a save and load.
		h.assertTrue(TreeScanner.find(h.getLevel(), root).isPresent(), "old marked soil-rooted tree recovers");
		h.assertTrue(!PlacedLogs.get(h.getLevel()).contains(root), "successful recovery clears the wrong mark");
		PlacedLogs.get(h.getLevel()).add(root);
		h.assertTrue(TreeScanner.find(h.getLevel(), root).isEmpty(), "new manually placed log remains protected");
		CompoundTag saved = PlacedLogs.get(h.getLevel()).save(new CompoundTag(), h.getLevel().registryAccess());
		h.assertTrue(PlacedLogs.load(saved, h.getLevel().registryAccess()).manual(root), "new manual provenance survives saving");
		h.succeed();
	}

	@GameTest
	public static void legacyBuildingLogsAreNotAutomaticallyUnprotected(GameTestHelper h) {
		// Stone replaces the dirt under the root, so the legacy marks must stay and the scan must
		// find nothing.
		BlockPos root = tree(h); h.getLevel().setBlock(root.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
		legacyMarks(h, root);
		h.assertTrue(TreeScanner.find(h.getLevel(), root).isEmpty() && PlacedLogs.get(h.getLevel()).contains(root), "old marks on a stone-supported build are retained");
		h.succeed();
	}

	@GameTest
	public static void efficiencySpeedsEveryAxeAndKeepsContactClock(GameTestHelper h) {
		// For all six vanilla axes, Efficiency levels 1 to 5 must shorten the stroke below the
		// plain duration, never lengthen it as the level rises, and keep it at 6 or more. The
		// contact tick must still map to clip tick 10.
		Holder.Reference<Enchantment> holder = h.getLevel().registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.EFFICIENCY);
		for (Item item : List.of(Items.WOODEN_AXE, Items.STONE_AXE, Items.IRON_AXE, Items.GOLDEN_AXE, Items.DIAMOND_AXE, Items.NETHERITE_AXE)) {
			ItemStack plain = new ItemStack(item);
			int base = Chopping.duration(plain), previous = base;
			for (int level = 1; level <= 5; level++) {
				ItemStack enchanted = plain.copy(); enchanted.enchant(holder, level);
				int duration = Chopping.duration(enchanted);
				h.assertTrue(duration < base && duration <= previous && duration >= 6, "Efficiency speeds every material within the animation's safe minimum");
				h.assertTrue(StrokeClock.clipTicks(Chopping.contactTick(enchanted), duration) == 10f, "faster axe still lands at the authored contact");
				previous = duration;
			}
		}
		ItemStack unrelated = new ItemStack(Items.IRON_AXE);
		unrelated.enchant(h.getLevel().registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.UNBREAKING), 3);
		// Unbreaking 3 must leave the duration equal to that of a plain iron axe.
		h.assertTrue(Chopping.duration(unrelated) == Chopping.duration(new ItemStack(Items.IRON_AXE)), "Unbreaking does not alter swing speed");
		h.succeed();
	}

	@GameTest(timeoutTicks = 40)
	public static void efficientAxeActuallyHitsAndCanRepeatEarlier(GameTestHelper h) {
		BlockPos root = tree(h); ServerPlayer p = player(h, root);
		p.getMainHandItem().enchant(h.getLevel().registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.EFFICIENCY), 5);
		// Aims at a point 0.45 up the centre of the root log.
		p.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atLowerCornerOf(root).add(0.5, 0.45, 0.5));
		int duration = Chopping.duration(p.getMainHandItem()), contact = Chopping.contactTick(p.getMainHandItem());
		h.assertTrue(Chopping.begin(p, root), "enchanted stroke starts");
		// One tick before contact the log must still be intact. One tick after, the axe must have
		// exactly 1 damage. At duration plus 1 a new stroke must start, which must happen within
		// the 40-tick timeout.
		h.runAfterDelay(contact - 1, () -> { Chopping.tick(new PlayerTickEvent.Post(p)); h.assertTrue(h.getLevel().getBlockState(root).is(Blocks.OAK_LOG), "faster windup still cannot damage early"); });
		h.runAfterDelay(contact + 1, () -> { Chopping.tick(new PlayerTickEvent.Post(p)); h.assertTrue(p.getMainHandItem().getDamageValue() == 1, "shortened contact applies exactly once"); });
		h.runAfterDelay(duration + 1, () -> { h.assertTrue(Chopping.begin(p, root), "cooldown permits the next swing at the new speed"); h.succeed(); });
	}

	@GameTest
	public static void automaticPickupHasDelayAndTransfersWoodOnce(GameTestHelper h) {
		ServerPlayer p = player(h, clear(h));
		Vec3 center = p.position().add(0, 0.65, 0);
		// A log made with the direction overload is fresh, so attraction must fail at first. After
		// the age rewrite it is collected once, and a second call adds nothing.
		LooseLogEntity log = LooseLogEntity.create(h.getLevel(), Blocks.OAK_LOG.defaultBlockState(), List.of(new ItemStack(Items.OAK_LOG, 3)), center, Direction.NORTH, p.getUUID());
		h.getLevel().addFreshEntity(log);
		h.assertTrue(!log.attractTo(p) && !log.isRemoved(), "fresh falling sections have a pickup delay");
		CompoundTag tag = new CompoundTag(); log.saveWithoutId(tag); tag.putInt("Age", 12); log.load(tag);
		h.assertTrue(log.attractTo(p) && log.isRemoved() && p.getInventory().countItem(Items.OAK_LOG) == 3, "nearby fallen wood enters the inventory automatically");
		h.assertTrue(!log.attractTo(p) && p.getInventory().countItem(Items.OAK_LOG) == 3, "repeated pickup cannot duplicate wood");
		h.succeed();
	}

	@GameTest
	public static void automaticPickupRetainsPartialAndFullInventoryOverflow(GameTestHelper h) {
		ServerPlayer p = player(h, clear(h));
		// All 36 main slots hold cobblestone except slot 1, which holds 63 oak logs, and the
		// offhand is full. Only one log fits: 63 plus 1 is 64, and 2 stay on the entity.
		for (int i = 0; i < 36; i++) p.getInventory().setItem(i, new ItemStack(Items.COBBLESTONE, 64));
		p.getInventory().setItem(1, new ItemStack(Items.OAK_LOG, 63));
		p.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.COBBLESTONE, 64));
		LooseLogEntity log = log(h, p, p.position().add(0, 0.65, 0), 3, 1f, new Quaternionf());
		h.assertTrue(log.attractTo(p) && !log.isRemoved() && p.getInventory().countItem(Items.OAK_LOG) == 64 && log.drops().getFirst().getCount() == 2, "only available inventory space is filled");
		h.assertTrue(!log.attractTo(p) && log.drops().getFirst().getCount() == 2, "full inventory preserves the remainder as physical wood");
		// The remainder survives a save and load. After slot 2 is emptied, both logs are taken: 64
		// plus 2 makes 66.
		CompoundTag tag = new CompoundTag(); log.saveWithoutId(tag); log.load(tag);
		p.getInventory().setItem(2, ItemStack.EMPTY);
		h.assertTrue(log.attractTo(p) && log.isRemoved() && p.getInventory().countItem(Items.OAK_LOG) == 66, "saved remainder is picked up once after space is freed");
		h.succeed();
	}

	@GameTest
	public static void attractionRespectsWallsRangeAndSneaking(GameTestHelper h) {
		ServerPlayer p = player(h, clear(h));
		Vec3 center = p.position().add(0, 0.65, 2);
		LooseLogEntity log = log(h, p, center, 1, 1f, new Quaternionf());
		// The stone goes in the block south of the player, between the player and a log two blocks
		// south, and must leave the log's velocity at zero.
		BlockPos wall = p.blockPosition().south();
		h.getLevel().setBlock(wall, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
		h.assertTrue(!log.attractTo(p) && log.body().velocity.lengthSqr() == 0, "a wall blocks attraction and collection");
		h.getLevel().setBlock(wall, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
		p.setShiftKeyDown(true);
		h.assertTrue(!log.attractTo(p), "sneaking keeps logs available for nudging");
		p.setShiftKeyDown(false);
		// Without the wall or sneaking, the log gains negative z velocity toward the player but is
		// not yet removed, and no wood is collected.
		h.assertTrue(log.attractTo(p) && log.body().velocity.z < 0 && !log.isRemoved() && p.getInventory().countItem(Items.OAK_LOG) == 0, "clear nearby wood accelerates toward the player before pickup");
		p.setPos(p.getX() - 10, p.getY(), p.getZ());
		h.assertTrue(!log.attractTo(p), "distant players cannot attract wood");
		h.succeed();
	}

	@GameTest
	public static void automaticPickupMeasuresRotatedLogSurface(GameTestHelper h) {
		ServerPlayer p = player(h, clear(h));
		// A 3-long log rotated a quarter turn about z has its centre 1.75 blocks east of the
		// player, yet it must be collected whole because distance is measured to its rotated
		// surface.
		Vec3 center = p.position().add(1.75, 0.65, 0);
		LooseLogEntity log = log(h, p, center, 3, 3f, new Quaternionf().rotateZ((float) Math.PI / 2f));
		h.assertTrue(log.attractTo(p) && log.isRemoved() && p.getInventory().countItem(Items.OAK_LOG) == 3, "near end of a long rotated log is collected despite its distant center");
		h.succeed();
	}
}
