/*
 * Game tests that build small scenes in a structure template, drive the chopping server code, the
 * falling-tree and loose-log entities and the rigid-body physics directly, and then check blocks,
 * block entities, entities, inventory and axe damage. The helpers oak, player, aim and floor set
 * up the scenes: a five-log oak with a nine-leaf crown, a fake player holding an iron axe two
 * blocks south of it, a gaze at the trunk, or a cleared stone floor. A timed swing is modelled by
 * calling Chopping.begin, waiting with runAfterDelay and then firing Chopping.tick by hand with a
 * PlayerTickEvent.Post, while applyStrike skips the timing. Veto tests add a highest-priority
 * event listener and unregister it in a finally block, so it is removed even when an assertion
 * throws. Physics tests advance RigidPhysics.step in a loop.
 */
package dev.elrerel.immersivetreechop.gametest;

import com.mojang.authlib.GameProfile;

import dev.elrerel.immersivetreechop.ImmersiveTreeChop;
import dev.elrerel.immersivetreechop.block.CutLogBlockEntity;
import dev.elrerel.immersivetreechop.entity.FallingTreeEntity;
import dev.elrerel.immersivetreechop.entity.LooseLogEntity;
import dev.elrerel.immersivetreechop.network.ChopPayload;
import dev.elrerel.immersivetreechop.network.StrokePayload;
import dev.elrerel.immersivetreechop.physics.OrientedBox;
import dev.elrerel.immersivetreechop.physics.RigidBody;
import dev.elrerel.immersivetreechop.physics.RigidPhysics;
import dev.elrerel.immersivetreechop.server.Chopping;
import dev.elrerel.immersivetreechop.server.PlacedLogs;
import dev.elrerel.immersivetreechop.server.TreeScanner;
import dev.elrerel.immersivetreechop.wood.WoodVolume;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.connection.ConnectionType;

import org.joml.Quaternionf;

/**
 * Holds only static tests and helpers. Entities made here are told apart by the owner UUID of the
 * fake player, which is random on each call to player, so an owner filter matches only entities
 * from the same test.
 */
public final class ImmersiveTreeChopTests {
    /**
     * Builds the standard oak at relative (x, 2, 3) and returns its absolute root. It empties a
     * box reaching two blocks out on each side and eight blocks up, puts dirt under the root,
     * fills heights 0 to 4 with logs and adds a 3 by 3 leaf layer at height 5. That gives the 5
     * logs and 9 leaves, 14 parts in all, that several tests count.
     */
    private static BlockPos oak(GameTestHelper h, int x) {
        BlockPos root = h.absolutePos(new BlockPos(x, 2, 3));
        // Clearing uses UPDATE_CLIENTS, which sends the change without neighbour updates, so
        // emptying the box does not set off block updates among the template's blocks. The tree
        // blocks below use UPDATE_ALL.
        for (BlockPos p : BlockPos.betweenClosed(root.offset(-2, 0, -2), root.offset(2, 7, 2)))
            h.getLevel().setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        // The trunk stands on dirt rather than on whatever the template had under the cleared box.
        h.getLevel().setBlock(root.below(), Blocks.DIRT.defaultBlockState(), Block.UPDATE_ALL);
        for (int y = 0; y < 5; y++) h.getLevel().setBlock(root.above(y), Blocks.OAK_LOG.defaultBlockState(), Block.UPDATE_ALL);
        // Crown leaves get DISTANCE 1 and keep the default non-persistent state, so they read as
        // natural foliage next to wood. placedLogsAndDecorativeLeavesAreExcluded shows that
        // persistent leaves make the scan fail.
        for (int dx = -1; dx <= 1; dx++) for (int z = -1; z <= 1; z++)
            h.getLevel().setBlock(root.offset(dx, 5, z), Blocks.OAK_LEAVES.defaultBlockState().setValue(LeavesBlock.DISTANCE, 1), Block.UPDATE_ALL);
        return root;
    }

    /**
     * Creates a fake player with a new random profile, so each call yields a distinct owner UUID.
     * It stands at the trunk's x centre, at root height and two blocks south (z + 2), and holds an
     * undamaged iron axe, so tests compare getDamageValue against 0 or 1 from here.
     */
    private static ServerPlayer player(GameTestHelper h, BlockPos root) {
        FakePlayer player = FakePlayerFactory.get(h.getLevel(), new GameProfile(UUID.randomUUID(), "treechop-test"));
        // z + 2 puts the player one block south of the root block's south face, which is why the
        // tests strike Direction.SOUTH first.
        player.setPos(root.getX() + 0.5, root.getY(), root.getZ() + 2);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_AXE));
        return player;
    }

    /**
     * A scan from the root must return exactly the 5 trunk logs and all 9 crown leaves.
     * orElseThrow fails the test outright if no tree is found.
     */
    @GameTest(templateNamespace = "minecraft", template = "igloo/top")
    public static void naturalTreeHasFiveLogsAndOwnedLeaves(GameTestHelper h) {
        BlockPos root = oak(h, 3);
        TreeScanner.Tree tree = TreeScanner.find(h.getLevel(), root).orElseThrow();
        h.assertTrue(tree.logs().size() == 5, "all five trunk logs selected");
        h.assertTrue(tree.leaves().size() == 9, "all nine crown leaves selected");
        h.succeed();
    }

    /**
     * Checks two separate causes of an empty scan: first the root marked as player placed, then,
     * with that mark removed, a crown of persistent leaves. Removing the mark before the second
     * check keeps one cause from hiding the other.
     */
    @GameTest(templateNamespace = "minecraft", template = "igloo/top")
    public static void placedLogsAndDecorativeLeavesAreExcluded(GameTestHelper h) {
        BlockPos root = oak(h, 3);
        PlacedLogs.get(h.getLevel()).add(root);
        h.assertTrue(TreeScanner.find(h.getLevel(), root).isEmpty(), "player placed log must not trigger tree felling");
        PlacedLogs.get(h.getLevel()).remove(root);
        // The persistent leaves overwrite the DISTANCE 1 crown at the same nine positions, so the
        // trunk is unchanged and only the leaf state differs.
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++)
            h.getLevel().setBlock(root.offset(x, 5, z), Blocks.OAK_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true), Block.UPDATE_ALL);
        h.assertTrue(TreeScanner.find(h.getLevel(), root).isEmpty(), "decorative leaves do not make a natural tree");
        h.succeed();
    }

    /**
     * One strike from the south on a fresh oak must leave a CutLogBlockEntity that is partly cut
     * (progress strictly between 0 and 1) and cost exactly one point of axe damage. It must also
     * survive a save and reload with its original oak state, progress and facing intact.
     */
    @GameTest(templateNamespace = "minecraft", template = "igloo/top")
    public static void contactPersistsOriginalWoodAndAxeWear(GameTestHelper h) {
        BlockPos root = oak(h, 3);
        ServerPlayer p = player(h, root);
        h.assertTrue(Chopping.applyStrike(p, root, Direction.SOUTH), "first strike accepted");
        // A missing block entity yields null here and fails the next assertion. A block entity of
        // another type would make the cast throw.
        CutLogBlockEntity cut = (CutLogBlockEntity) h.getLevel().getBlockEntity(root);
        h.assertTrue(cut != null && cut.progress() > 0f && cut.progress() < 1f, "a strike cuts instead of removing the block");
        h.assertTrue(p.getMainHandItem().getDamageValue() == 1, "one durability per physical contact");
        // saveWithFullMetadata writes the type id and position along with the data, and loadStatic
        // needs the id to choose which block entity to rebuild.
        CompoundTag saved = cut.saveWithFullMetadata(h.getLevel().registryAccess());
        CutLogBlockEntity loaded = (CutLogBlockEntity) BlockEntity.loadStatic(root, cut.getBlockState(), saved, h.getLevel().registryAccess());
        h.assertTrue(loaded.original().is(Blocks.OAK_LOG) && loaded.progress() == cut.progress() && loaded.facing() == Direction.SOUTH, "cut and wood survive NBT reload");
        h.succeed();
    }

    /**
     * timeoutTicks is 240 so the 210-tick wait below fits inside the test's limit.
     */
    @GameTest(templateNamespace = "minecraft", template = "igloo/top", timeoutTicks = 240)
    public static void completeCutFallsAndReleasesExactlyFiveLogs(GameTestHelper h) {
        BlockPos root = oak(h, 3);
        ServerPlayer p = player(h, root);
        // Faces rotate every three blows. Because hits++ runs in the loop condition, the first
        // strike already sees hits = 1: strikes 1 and 2 use SOUTH, 3 to 5 WEST, 6 to 8 NORTH, 9 to
        // 11 EAST, and 12 goes back to SOUTH.
        int hits = 0; Direction[] faces = {Direction.SOUTH, Direction.WEST, Direction.NORTH, Direction.EAST};
        // The loop stops once the root holds a stump, or after 48 strikes. On that path the
        // post-increment leaves hits at 49. So the hits < 48 check below fails both a tree that
        // falls only on the 48th blow and one that does not fall at all.
        while (!(h.getLevel().getBlockEntity(root) instanceof CutLogBlockEntity cut && cut.stump()) && hits++ < 48)
            Chopping.applyStrike(p, root, faces[(hits / 3) % 4]);
        // hits > 1 rejects a tree that falls to its first blow.
        h.assertTrue(hits > 1 && hits < 48, "tree requires repeated blows");
        h.assertTrue(h.getLevel().getBlockEntity(root) instanceof CutLogBlockEntity cut && cut.stump(), "stump remains");
        // The log just above the root must be air, showing the trunk above the cut was taken away
        // once the stump formed.
        h.assertTrue(h.getLevel().getBlockState(root.above()).isAir(), "source trunk removed only after the cut finishes");
        // Only falling trees owned by this player within 20 blocks of the root count, so trees
        // from other players cannot change the expected count of one.
        List<FallingTreeEntity> falling = h.getLevel().getEntitiesOfClass(FallingTreeEntity.class, new AABB(root).inflate(20)).stream().filter(tree -> p.getUUID().equals(tree.owner())).toList();
        h.assertTrue(falling.size() == 1, "one animated tree entity owns the whole crown");
        h.assertTrue(falling.getFirst().parts().stream().filter(FallingTreeEntity.Part::log).count() == 5, "falling tree contains five logs");
        // After 210 ticks the tree should have landed and split. The test expects exactly two
        // owned loose logs within 25 blocks, with drops adding up to the original 5 oak logs, and
        // no owned falling tree left in that range.
        h.runAfterDelay(210, () -> {
            List<LooseLogEntity> logs = h.getLevel().getEntitiesOfClass(LooseLogEntity.class, new AABB(root).inflate(25)).stream().filter(log -> p.getUUID().equals(log.owner())).toList();
            int count = logs.stream().flatMap(log -> log.drops().stream()).filter(stack -> stack.is(Items.OAK_LOG)).mapToInt(ItemStack::getCount).sum();
            // On failure the message lists each owned falling tree within 40 blocks with its
            // position, velocity, orientation, hinge pivot and contact state, so a stalled fall
            // can be diagnosed from the test output.
            h.assertTrue(logs.size() == 2 && count == 5, "two long physical sections conserve five wood drops: logs=" + logs.size()
                    + " loot=" + count + " trees=" + h.getLevel().getEntitiesOfClass(FallingTreeEntity.class, new AABB(root).inflate(40)).stream().filter(tree -> p.getUUID().equals(tree.owner())).map(t -> t.position() + " v=" + t.body().velocity + " q=" + t.body().orientation + " hinge=" + t.body().hingePivot + " contact=" + t.body().contact).toList());
            h.assertTrue(h.getLevel().getEntitiesOfClass(FallingTreeEntity.class, new AABB(root).inflate(25)).stream().noneMatch(tree -> p.getUUID().equals(tree.owner())), "fall completes, never hangs in flight");
            h.succeed();
        });
    }

    /**
     * The tree is built at x = 2 so a second six-log trunk fits three blocks east. The extra log
     * at offset (2, 4, 0) sits right beside that second trunk at height 4. A scan from the first
     * root must include nothing in the second trunk's column.
     */
    @GameTest(templateNamespace = "minecraft", template = "igloo/top")
    public static void neighbouringRootedTreeIsNotConnectedByItsCrown(GameTestHelper h) {
        BlockPos root = oak(h, 2);
        for (int y = 0; y < 6; y++) h.getLevel().setBlock(root.offset(3, y, 0), Blocks.OAK_LOG.defaultBlockState(), Block.UPDATE_ALL);
        h.getLevel().setBlock(root.offset(2, 4, 0), Blocks.OAK_LOG.defaultBlockState(), Block.UPDATE_ALL);
        TreeScanner.Tree tree = TreeScanner.find(h.getLevel(), root).orElseThrow();
        h.assertTrue(tree.logs().keySet().stream().noneMatch(p -> p.getX() == root.getX() + 3), "second rooted trunk is excluded even when branches touch");
        h.succeed();
    }

    /**
     * A stick must be refused and leave the log unchanged. Chopping.force is then compared across
     * tools at second argument 1, where a netherite axe must beat a wooden one. It is also
     * compared for one tool between 4 and 1, where 4 must give less, which the message ties to
     * thicker trees.
     */
    @GameTest(templateNamespace = "minecraft", template = "igloo/top")
    public static void toolStrengthAndNoAxeRejection(GameTestHelper h) {
        BlockPos root = oak(h, 3);
        ServerPlayer p = player(h, root);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
        h.assertTrue(!Chopping.applyStrike(p, root, Direction.SOUTH), "nonaxe cannot cause physical cut");
        h.assertTrue(h.getLevel().getBlockState(root).is(Blocks.OAK_LOG), "rejected hit does not change the tree");
        h.assertTrue(Chopping.force(new ItemStack(Items.NETHERITE_AXE), 1) > Chopping.force(new ItemStack(Items.WOODEN_AXE), 1), "better axe cuts deeper");
        h.assertTrue(Chopping.force(new ItemStack(Items.IRON_AXE), 4) < Chopping.force(new ItemStack(Items.IRON_AXE), 1), "thicker tree takes more blows");
        h.succeed();
    }

    /**
     * Points the eyes at the trunk's centre, 0.45 above the root block's base.
     * hitRayUsesTheCarvedSurfaceInsteadOfTheOriginalCube casts its ray at the same 0.45 height,
     * and the look ray from here meets the root log.
     */
    private static void aim(ServerPlayer p, BlockPos root) {
        p.lookAt(EntityAnchorArgument.Anchor.EYES, new Vec3(root.getX() + .5, root.getY() + .45, root.getZ() + .5));
    }

    /**
     * A swing begins, a second begin during that swing is refused, and an immediate tick leaves
     * the log whole. Only after half the tool's duration plus one tick does a manual tick turn the
     * log into a cut, with exactly one point of wear.
     */
    @GameTest(templateNamespace = "minecraft", template = "igloo/top", timeoutTicks = 80)
    public static void damageWaitsForContactAndSpamIsRejected(GameTestHelper h) {
        BlockPos root = oak(h, 3); ServerPlayer p = player(h, root); aim(p, root);
        h.assertTrue(Chopping.begin(p, root), "valid swing starts");
        // The second begin comes before any tick has run, so the first swing is still queued when
        // it is refused.
        h.assertTrue(!Chopping.begin(p, root), "packet spam cannot queue a second swing");
        // The test fires the post-tick itself, so the stroke advances exactly when the test
        // decides.
        Chopping.tick(new PlayerTickEvent.Post(p));
        h.assertTrue(h.getLevel().getBlockState(root).is(Blocks.OAK_LOG), "backswing cannot damage the log early");
        // duration / 2 + 1 uses integer division: a duration of 20 waits 11 ticks, and so does a
        // duration of 21. The wait therefore lands just past the midpoint in both cases.
        h.runAfterDelay(Chopping.duration(p.getMainHandItem()) / 2 + 1, () -> {
            Chopping.tick(new PlayerTickEvent.Post(p));
            h.assertTrue(h.getLevel().getBlockEntity(root) instanceof CutLogBlockEntity, "timed physical contact creates cut");
            h.assertTrue(p.getMainHandItem().getDamageValue() == 1, "exactly one accepted hit");
            h.succeed();
        });
    }

    /**
     * The axe held at begin is replaced by a different stack, a diamond axe, before contact. After
     * 12 ticks the queued stroke must leave the log whole.
     */
    @GameTest(templateNamespace = "minecraft", template = "igloo/top", timeoutTicks = 80)
    public static void switchingToolBeforeContactCancelsDamage(GameTestHelper h) {
        BlockPos root = oak(h, 3); ServerPlayer p = player(h, root); aim(p, root);
        h.assertTrue(Chopping.begin(p, root), "swing accepted");
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_AXE));
        h.runAfterDelay(12, () -> { Chopping.tick(new PlayerTickEvent.Post(p));
            h.assertTrue(h.getLevel().getBlockState(root).is(Blocks.OAK_LOG), "swapped tool cannot apply the old stroke"); h.succeed(); });
    }

    /**
     * A falling tree is built from the scan, saved without its id and loaded into a new entity. It
     * must come back with all 14 parts (5 logs plus 9 leaves), oak log drops summing to 5, and
     * NORTH as its fall direction.
     */
    @GameTest(templateNamespace = "minecraft", template = "igloo/top")
    public static void fallingTreeNbtKeepsItsCrownAndLoot(GameTestHelper h) {
        BlockPos root = oak(h, 3); ServerPlayer p = player(h, root);
        FallingTreeEntity first = FallingTreeEntity.create(h.getLevel(), TreeScanner.find(h.getLevel(), root).orElseThrow(), Direction.NORTH, p);
        CompoundTag tag = new CompoundTag(); first.saveWithoutId(tag);
        // The second entity is constructed empty from the registered FALLING_TREE type, so all of
        // its state comes from load.
        FallingTreeEntity second = new FallingTreeEntity(ImmersiveTreeChop.FALLING_TREE.get(), h.getLevel()); second.load(tag);
        h.assertTrue(second.parts().size() == 14, "reload preserves all logs and leaves");
        h.assertTrue(second.parts().stream().flatMap(part -> part.drops().stream()).filter(stack -> stack.is(Items.OAK_LOG)).mapToInt(ItemStack::getCount).sum() == 5, "reload keeps original wood loot");
        h.assertTrue(second.direction() == Direction.NORTH, "fall direction persists");
        h.succeed();
    }

    /**
     * A birch loose log is reloaded into a new entity, and that copy replaces the original in the
     * level. Interacting with the copy must remove it and put exactly one birch log into the
     * inventory.
     */
    @GameTest(templateNamespace = "minecraft", template = "igloo/top")
    public static void physicalLogPickupTransfersWoodExactlyOnce(GameTestHelper h) {
        BlockPos root = oak(h, 3); ServerPlayer p = player(h, root);
        LooseLogEntity log = LooseLogEntity.create(h.getLevel(), Blocks.BIRCH_LOG.defaultBlockState(),
                List.of(new ItemStack(Items.BIRCH_LOG)), p.position(), Direction.NORTH, p.getUUID());
        h.getLevel().addFreshEntity(log);
        // Exercise entity serialization before the player collects the loose section.
        CompoundTag tag = new CompoundTag(); log.saveWithoutId(tag);
        LooseLogEntity reloaded = new LooseLogEntity(ImmersiveTreeChop.LOOSE_LOG.get(), h.getLevel()); reloaded.load(tag);
        // The original is discarded before the copy is added, so the level holds a single entity
        // carrying that birch drop.
        log.discard(); h.getLevel().addFreshEntity(reloaded);
        // The player faces the copy. wallBlocksPhysicalLogPickupAndAxeRelease shows that a block
        // on the line from the eyes to the log makes this interaction fail.
        p.lookAt(EntityAnchorArgument.Anchor.EYES, reloaded.position());
        reloaded.interact(p, InteractionHand.MAIN_HAND);
        h.assertTrue(reloaded.isRemoved(), "collected physical log is removed");
        h.assertTrue(p.getInventory().countItem(Items.BIRCH_LOG) == 1, "exactly one original log reaches the inventory");
        h.succeed();
    }

    /**
     * Two strikes with explicit block-local contact points and a trailing number carve two wounds.
     * The cells probed below are each contact scaled by 16 and floored, capped at 15: (.35, .28,
     * 1) gives (5, 4, 15) and (0, .72, .65) gives (0, 11, 10).
     */
    @GameTest(templateNamespace = "minecraft", template = "igloo/top")
    public static void cutsFromDifferentSidesAndHeightsKeepSeparateGeometry(GameTestHelper h) {
        BlockPos root = oak(h, 3); ServerPlayer p = player(h, root);
        Chopping.applyStrike(p, root, Direction.SOUTH, new Vec3(.35, .28, 1), 10);
        CutLogBlockEntity cut = (CutLogBlockEntity) h.getLevel().getBlockEntity(root);
        int first = cut.volume().count();
        Chopping.applyStrike(p, root, Direction.WEST, new Vec3(0, .72, .65), 11);
        // The second strike must bring the solid count below the first result, so it removed cells
        // the first strike left in place.
        h.assertTrue(cut.volume().count() < first, "opposite height and side remove additional wood");
        h.assertTrue(!cut.volume().solid(5, 4, 15) && !cut.volume().solid(0, 11, 10), "both localized wounds coexist");
        // Cell (8, 8, 8) sits in the middle of a 16-cell axis. It must stay solid, and the block
        // must not yet be a stump while wood remains between the two wounds.
        h.assertTrue(cut.volume().solid(8, 8, 8) && !cut.stump(), "intact material between wounds still supports the tree");
        CompoundTag saved = cut.saveWithFullMetadata(h.getLevel().registryAccess());
        CutLogBlockEntity loaded = (CutLogBlockEntity) BlockEntity.loadStatic(root, cut.getBlockState(), saved, h.getLevel().registryAccess());
        // Reload is checked on the raw data arrays, so each individual cell must match, not just
        // the count.
        h.assertTrue(Arrays.equals(loaded.volume().data(), cut.volume().data()), "every removed voxel survives reload");
        h.succeed();
    }

    /**
     * Extends the trunk to nine logs by overwriting the crown centre and adding logs at heights 5
     * to 8, then adds a new crown at height 9. A scan started four blocks above the root must
     * still find a tree.
     */
    @GameTest(templateNamespace = "minecraft", template = "igloo/top")
    public static void cuttingHeightIsNotLockedToTheRoot(GameTestHelper h) {
        BlockPos root = oak(h, 3);
        for (int y = 5; y < 9; y++) h.getLevel().setBlock(root.above(y), Blocks.OAK_LOG.defaultBlockState(), Block.UPDATE_ALL);
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++)
            h.getLevel().setBlock(root.offset(x, 9, z), Blocks.OAK_LEAVES.defaultBlockState().setValue(LeavesBlock.DISTANCE, 1), Block.UPDATE_ALL);
        h.assertTrue(TreeScanner.find(h.getLevel(), root.above(4)).isPresent(), "a natural trunk can be chopped four blocks above the root");
        h.succeed();
    }

    /**
     * Builds the physics arena: a 7 by 9 by 7 space of air above a 7 by 7 stone floor, one block
     * below relative (3, 2, 3). The returned point is the centre of that root block's bottom face.
     * So origin.y equals the stone's top surface, and a body resting on the floor has its bounds'
     * minY near origin.y.
     */
    private static Vec3 floor(GameTestHelper h) {
        BlockPos root = h.absolutePos(new BlockPos(3, 2, 3));
        for (BlockPos p : BlockPos.betweenClosed(root.offset(-3, 0, -3), root.offset(3, 8, 3)))
            h.getLevel().setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        for (BlockPos p : BlockPos.betweenClosed(root.offset(-3, -1, -3), root.offset(3, -1, 3)))
            h.getLevel().setBlock(p, Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        return Vec3.atLowerCornerOf(root).add(0.5, 0, 0.5);
    }

    /**
     * A long box (half extents 0.39 by 1.25 by 0.39) starts 3 blocks up, tilted 1.1 radians about
     * Z and 0.27 about Y, with a small spin, and is stepped 260 times. It must stay finite and
     * come to rest with its lowest point between 0.05 below and 0.08 above the floor. It must also
     * be asleep, with squared linear and angular speeds under 0.0002.
     */
    @GameTest(templateNamespace = "minecraft", template = "igloo/top", batch = "physics")
    public static void rotatedLongLogFallsCollidesAndSettles(GameTestHelper h) {
        Vec3 origin = floor(h);
        RigidBody b = new RigidBody();
        b.box(new Vec3(0.39, 1.25, 0.39), 10);
        b.position = origin.add(0, 3, 0);
        b.orientation.rotateZ(1.1f).rotateY(0.27f);
        b.angular = new Vec3(0.025, 0.008, 0.018);
        for (int t = 0; t < 260; t++) RigidPhysics.step(h.getLevel(), List.of(b), 0.04);
        h.assertTrue(Double.isFinite(b.position.x) && Double.isFinite(b.angular.y), "simulation stays finite");
        h.assertTrue(b.bounds().minY >= origin.y - .05 && b.bounds().minY < origin.y + .08,
                "oriented log rests on the actual floor without tunnelling: " + b.bounds().minY + " floor " + origin.y);
        h.assertTrue(b.sleeping && b.velocity.lengthSqr() < .0002 && b.angular.lengthSqr() < .0002,
                "friction stops the log instead of endless rotation: v=" + b.velocity + " w=" + b.angular + " quiet=" + b.quietTicks);
        h.succeed();
    }

    /**
     * Two identical logs are turned a quarter turn about Z so they lie along X, with centres 3
     * apart and closing at 0.16 each. Each spans 2.1 along X (half length 1.05), so their facing
     * ends start 0.9 apart. The test expects them to stay in order, with both speeds changed and
     * centres still more than 2 apart, which allows under 0.1 of overlap.
     */
    @GameTest(templateNamespace = "minecraft", template = "igloo/top", batch = "physics")
    public static void physicalLogsExchangeMomentumAndDoNotPassThroughEachOther(GameTestHelper h) {
        Vec3 origin = floor(h);
        RigidBody a = new RigidBody(), b = new RigidBody();
        a.box(new Vec3(.39, 1.05, .39), 8); b.box(new Vec3(.39, 1.05, .39), 8);
        a.orientation.rotateZ((float) Math.PI / 2); b.orientation.rotateZ((float) Math.PI / 2);
        a.position = origin.add(-1.5, 1.4, 0); b.position = origin.add(1.5, 1.4, 0);
        a.velocity = new Vec3(.16, 0, 0); b.velocity = new Vec3(-.16, 0, 0);
        for (int t = 0; t < 16; t++) RigidPhysics.step(h.getLevel(), List.of(a, b), 0.04);
        h.assertTrue(a.position.x < b.position.x, "logs do not exchange sides by passing through each other");
        // a started at +0.16 and b at -0.16 on X. a must drop below 0.04 and b rise above -0.04,
        // so the contact changed both bodies, not just one.
        h.assertTrue(a.velocity.x < .04 && b.velocity.x > -.04, "collision changes both incoming velocities");
        h.assertTrue(b.position.x - a.position.x > 2, "long oriented colliders remain separated");
        h.succeed();
    }

    /**
     * Two cubes of half height 0.4 are stacked. The lower centre at 0.4 rests on the floor, and
     * the upper centre at 1.22 leaves a 0.02 gap above the lower top at 0.8. After 180 steps the
     * upper must sleep above origin.y + 1.
     */
    @GameTest(templateNamespace = "minecraft", template = "igloo/top", batch = "physics")
    public static void stackedWoodWakesWhenSupportingLogIsPickedUp(GameTestHelper h) {
        Vec3 origin = floor(h);
        RigidBody lower = new RigidBody(), upper = new RigidBody();
        lower.box(new Vec3(.48, .4, .48), 4); upper.box(new Vec3(.48, .4, .48), 4);
        lower.position = origin.add(0, .4, 0); upper.position = origin.add(0, 1.22, 0);
        for (int t = 0; t < 180; t++) RigidPhysics.step(h.getLevel(), List.of(lower, upper), 0.04);
        h.assertTrue(upper.sleeping && upper.position.y > origin.y + 1, "stack settles on its lower log");
        // Leaving lower out of the body list models its pickup. The upper body must wake, fall and
        // sleep again.
        for (int t = 0; t < 80; t++) RigidPhysics.step(h.getLevel(), List.of(upper), 0.04);
        // A cube resting on the floor has its centre at about origin.y + 0.4, which passes the 0.5
        // bound. A cube still at its stacked height of about 1.2 would fail it.
        h.assertTrue(upper.position.y < origin.y + .5 && upper.sleeping, "picking up support wakes the top log and it falls to the floor");
        h.succeed();
    }

    /**
     * Rewrites saved data into an older layout. For the cut log, Voxels is removed and a scalar
     * Progress of 0.40 is set. Loading must then give a volume with some but not all of its 4096
     * cells solid, and keep the oak original.
     */
    @GameTest(templateNamespace = "minecraft", template = "igloo/top")
    public static void previousBetaCutsAndTreePositionsMigrateWithoutLosingWood(GameTestHelper h) {
        BlockPos root = oak(h, 3); ServerPlayer p = player(h, root);
        Chopping.applyStrike(p, root, Direction.SOUTH);
        CutLogBlockEntity cut = (CutLogBlockEntity) h.getLevel().getBlockEntity(root);
        CompoundTag old = cut.saveWithFullMetadata(h.getLevel().registryAccess());
        // Without Voxels, only the Progress value is left to build the volume from, so the count
        // check shows a partial volume was derived from that number.
        old.remove("Voxels"); old.putFloat("Progress", .40f);
        CutLogBlockEntity loaded = (CutLogBlockEntity) BlockEntity.loadStatic(root, cut.getBlockState(), old, h.getLevel().registryAccess());
        h.assertTrue(loaded.volume().count() < 4096 && loaded.volume().count() > 0 && loaded.original().is(Blocks.OAK_LOG),
                "old scalar notch migrates to retained wood");

        FallingTreeEntity first = FallingTreeEntity.create(h.getLevel(), TreeScanner.find(h.getLevel(), root).orElseThrow(), Direction.SOUTH, p);
        CompoundTag tag = new CompoundTag(); first.saveWithoutId(tag);
        // For the falling tree, Body is removed, Direction, Angle and Velocity are written as
        // plain values, and Pos is set to the pivot below.
        tag.remove("Body"); tag.putString("Direction", "south"); tag.putFloat("Angle", .7f); tag.putFloat("Velocity", .02f);
        // The pivot is the point (0.5, 0.45, 0.5) inside the root block. The loaded tree's
        // position must equal that pivot plus the body's rotation applied to centerLocal minus the
        // same offset, within 1e-4.
        Vec3 pivot = Vec3.atLowerCornerOf(root).add(.5, .45, .5);
        ListTag pos = new ListTag(); pos.add(DoubleTag.valueOf(pivot.x)); pos.add(DoubleTag.valueOf(pivot.y)); pos.add(DoubleTag.valueOf(pivot.z)); tag.put("Pos", pos);
        FallingTreeEntity second = new FallingTreeEntity(ImmersiveTreeChop.FALLING_TREE.get(), h.getLevel()); second.load(tag);
        // expected uses the loaded body's own rotation, so the check covers how the stored pivot
        // becomes a centre, whatever angle was restored.
        Vec3 expected = pivot.add(second.body().rotate(second.centerLocal().subtract(new Vec3(.5, .45, .5))));
        h.assertTrue(second.position().distanceTo(expected) < 1.0e-4, "old pivot is converted to the physical center without a displaced tree");
        h.assertTrue(second.parts().stream().flatMap(part -> part.drops().stream()).filter(stack -> stack.is(Items.OAK_LOG)).mapToInt(ItemStack::getCount).sum() == 5,
                "migration keeps all wood drops");
        h.succeed();
    }

    /**
     * After a valid begin the player turns to face away from the trunk. A manual tick 12 ticks
     * later must leave the log whole and the axe at zero damage.
     */
    @GameTest(templateNamespace = "minecraft", template = "igloo/top", timeoutTicks = 80)
    public static void turningAwayBeforeContactMakesTheStrokeMiss(GameTestHelper h) {
        BlockPos root = oak(h, 3); ServerPlayer p = player(h, root); aim(p, root);
        h.assertTrue(Chopping.begin(p, root), "backswing starts while the axe sees wood");
        p.lookAt(EntityAnchorArgument.Anchor.EYES, p.getEyePosition().add(0, 0, 4)); // now looks south
        h.runAfterDelay(12, () -> {
            Chopping.tick(new PlayerTickEvent.Post(p));
            h.assertTrue(h.getLevel().getBlockState(root).is(Blocks.OAK_LOG), "looking away cannot carve the previously aimed log");
            h.assertTrue(p.getMainHandItem().getDamageValue() == 0, "an air swing never wears the axe");
            h.succeed();
        });
    }

    /**
     * Moving the player from z + 2 to z + 7 and aiming again keeps the look on the trunk and
     * changes only the distance, so a miss here comes from reach alone.
     */
    @GameTest(templateNamespace = "minecraft", template = "igloo/top", timeoutTicks = 80)
    public static void walkingOutOfReachBeforeContactMakesTheStrokeMiss(GameTestHelper h) {
        BlockPos root = oak(h, 3); ServerPlayer p = player(h, root); aim(p, root);
        h.assertTrue(Chopping.begin(p, root), "valid swing starts");
        p.setPos(root.getX() + .5, root.getY(), root.getZ() + 7); aim(p, root);
        h.runAfterDelay(12, () -> {
            Chopping.tick(new PlayerTickEvent.Post(p));
            h.assertTrue(h.getLevel().getBlockState(root).is(Blocks.OAK_LOG) && p.getMainHandItem().getDamageValue() == 0, "reach is checked at physical contact, not only at windup"); h.succeed();
        });
    }

    /**
     * Stone fills the block south of the root and the one above it, between the player at z + 2
     * and the trunk. begin must fail. applyStrike must then reject a contact with a NaN coordinate
     * and one at local z = 4, outside the 0 to 1 block range, and no attempt may cut wood or add
     * wear.
     */
    @GameTest(templateNamespace = "minecraft", template = "igloo/top")
    public static void wallBlocksAxeWindupAndMalformedContact(GameTestHelper h) {
        BlockPos root = oak(h, 3); ServerPlayer p = player(h, root); aim(p, root);
        h.getLevel().setBlock(root.south(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        h.getLevel().setBlock(root.south().above(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        h.assertTrue(!Chopping.begin(p, root), "a block between the axe and wood blocks the swing");
        h.assertTrue(!Chopping.applyStrike(p, root, Direction.SOUTH, new Vec3(Double.NaN, .5, 1), 10), "NaN contact is rejected");
        h.assertTrue(!Chopping.applyStrike(p, root, Direction.SOUTH, new Vec3(.5, .5, 4), 10), "a contact outside the log is rejected");
        h.assertTrue(h.getLevel().getBlockState(root).is(Blocks.OAK_LOG) && p.getMainHandItem().getDamageValue() == 0, "all rejected contacts preserve wood and axe");
        h.succeed();
    }

    /**
     * The first strike makes a cut and one point of wear, and a swing is then begun against that
     * cut block. Resetting the position to a plain oak log replaces the cut block entity. After 12
     * ticks the log must be whole and the wear still 1, so the queued stroke did not land on the
     * new block.
     */
    @GameTest(templateNamespace = "minecraft", template = "igloo/top", timeoutTicks = 80)
    public static void replacingCutBlockDuringWindupCancelsItsOldStroke(GameTestHelper h) {
        BlockPos root = oak(h, 3); ServerPlayer p = player(h, root); Chopping.applyStrike(p, root, Direction.SOUTH);
        aim(p, root); h.assertTrue(Chopping.begin(p, root), "swing starts against a carved surface");
        h.getLevel().setBlock(root, Blocks.OAK_LOG.defaultBlockState(), Block.UPDATE_ALL);
        h.runAfterDelay(12, () -> {
            Chopping.tick(new PlayerTickEvent.Post(p));
            h.assertTrue(h.getLevel().getBlockState(root).is(Blocks.OAK_LOG) && p.getMainHandItem().getDamageValue() == 1,
                    "a newly replaced block does not inherit a queued hit against the old block entity"); h.succeed();
        });
    }

    /**
     * The swing begins in the test level, the player is moved into the Nether and ticked there,
     * then moved back. A tick 12 ticks later must neither cut the log nor wear the axe. The
     * assertion on other stops the test if the server has no Nether level.
     */
    @GameTest(templateNamespace = "minecraft", template = "igloo/top", timeoutTicks = 80)
    public static void dimensionChangeCancelsTheQueuedStroke(GameTestHelper h) {
        BlockPos root = oak(h, 3); ServerPlayer p = player(h, root); aim(p, root);
        h.assertTrue(Chopping.begin(p, root), "swing accepted");
        ServerLevel original = h.getLevel(); ServerLevel other = original.getServer().getLevel(Level.NETHER);
        h.assertTrue(other != null, "test server has a second dimension");
        // This tick runs while the player's level differs from the one the swing began in.
        p.setServerLevel(other); Chopping.tick(new PlayerTickEvent.Post(p));
        p.setServerLevel(original);
        h.runAfterDelay(12, () -> { Chopping.tick(new PlayerTickEvent.Post(p));
            h.assertTrue(h.getLevel().getBlockState(root).is(Blocks.OAK_LOG) && p.getMainHandItem().getDamageValue() == 0,
                    "a swing cannot move between dimensions or return as an overdue contact"); h.succeed(); });
    }

    /**
     * After one strike from the south, an outline ray is cast along the trunk's centre line at
     * height 0.45. It must hit the root block on its south side but short of z + 0.95, on the
     * carved surface behind the original face. The block's collision shape, clipped along the same
     * segment, must give a point within 1e-6 of it.
     */
    @GameTest(templateNamespace = "minecraft", template = "igloo/top")
    public static void hitRayUsesTheCarvedSurfaceInsteadOfTheOriginalCube(GameTestHelper h) {
        BlockPos root = oak(h, 3); ServerPlayer p = player(h, root);
        Chopping.applyStrike(p, root, Direction.SOUTH);
        // The ray runs north from root.z + 2 to root.z. The untouched south face is at root.z + 1,
        // so a hit below root.z + 0.95 lies at least 0.05 inside the original cube.
        Vec3 from = Vec3.atLowerCornerOf(root).add(.5, .45, 2), to = Vec3.atLowerCornerOf(root).add(.5, .45, 0);
        BlockHitResult hit = h.getLevel().clip(new ClipContext(from, to, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, p));
        h.assertTrue(hit.getType() == HitResult.Type.BLOCK && hit.getBlockPos().equals(root), "ray contacts retained wood inside the notch");
        h.assertTrue(hit.getLocation().z < root.getZ() + .95 && hit.getDirection() == Direction.SOUTH, "surface moves inward and keeps the actual blade normal: " + hit.getLocation());
        // Collision is read with this level and position, so a shape that depends on the block
        // entity at this position is the one being clipped.
        BlockHitResult collision = h.getLevel().getBlockState(root).getCollisionShape(h.getLevel(), root).clip(from, to, root);
        h.assertTrue(collision != null && collision.getLocation().distanceTo(hit.getLocation()) < 1.0e-6,
                "collision cache must expose the same carved surface as outline picking"); h.succeed();
    }

    /**
     * Logs at heights 5 to 41, plus the five already there, make one connected column of 42 logs.
     * The scan must return empty rather than part of a tree, and a strike on the root must be
     * refused.
     */
    @GameTest(templateNamespace = "minecraft", template = "igloo/top")
    public static void oversizedTreesAreRefusedInsteadOfPartiallyFelled(GameTestHelper h) {
        BlockPos root = oak(h, 3);
        for (int y = 5; y <= 41; y++) h.getLevel().setBlock(root.above(y), Blocks.OAK_LOG.defaultBlockState(), Block.UPDATE_CLIENTS);
        h.assertTrue(TreeScanner.find(h.getLevel(), root).isEmpty(), "a connected log beyond the scan limit rejects the entire tree");
        ServerPlayer p = player(h, root);
        h.assertTrue(!Chopping.applyStrike(p, root, Direction.SOUTH), "rejected tall trees retain all their wood");
        h.succeed();
    }

    /**
     * A cut-log block is placed directly east of the root, initialised with oak facing EAST and
     * made into a stump. The scan must still find exactly the 5 oak logs and must not include the
     * stump's position.
     */
    @GameTest(templateNamespace = "minecraft", template = "igloo/top")
    public static void oldStumpDoesNotBecomePartOfANewTree(GameTestHelper h) {
        BlockPos root = oak(h, 3);
        BlockPos stump = root.east();
        h.getLevel().setBlock(stump, ImmersiveTreeChop.CUT_LOG.get().defaultBlockState(), Block.UPDATE_ALL);
        CutLogBlockEntity cut = (CutLogBlockEntity) h.getLevel().getBlockEntity(stump);
        cut.initialize(Blocks.OAK_LOG.defaultBlockState(), Direction.EAST);
        cut.makeStump();
        TreeScanner.Tree tree = TreeScanner.find(h.getLevel(), root).orElseThrow();
        h.assertTrue(tree.logs().size() == 5 && !tree.logs().containsKey(stump),
                "adjacent retained stump cannot weaken or duplicate another tree's trunk");
        h.succeed();
    }

    /**
     * The trunk is widened to 2 by 2 over heights 0 to 4, with the root column as one of the four
     * stems, and the scan must report width 4. Afterwards the root must be a cut but not a stump,
     * and both the diagonal stem at (1, 0, 1) and the top log of the root column must still be oak
     * logs.
     */
    @GameTest(templateNamespace = "minecraft", template = "igloo/top")
    public static void thickTrunkCannotFallFromDamageToOnlyOneStem(GameTestHelper h) {
        BlockPos root = oak(h, 3);
        for (int x = 0; x < 2; x++) for (int z = 0; z < 2; z++) for (int y = 0; y < 5; y++)
            h.getLevel().setBlock(root.offset(x, y, z), Blocks.OAK_LOG.defaultBlockState(), Block.UPDATE_CLIENTS);
        ServerPlayer p = player(h, root);
        TreeScanner.Tree tree = TreeScanner.find(h.getLevel(), root).orElseThrow();
        h.assertTrue(tree.width() == 4, "four stem cross-sections support a giant trunk");
        Direction[] faces = {Direction.SOUTH, Direction.WEST, Direction.NORTH, Direction.EAST};
        // i starts at 0 here, so strikes 0 to 2 use SOUTH, 3 to 5 WEST and so on. All 44 strikes
        // hit the root column, covering three full cycles of twelve plus eight more.
        for (int i = 0; i < 44; i++) Chopping.applyStrike(p, root, faces[(i / 3) % 4]);
        h.assertTrue(h.getLevel().getBlockEntity(root) instanceof CutLogBlockEntity cut && !cut.stump(),
                "three uncut stems still support the entire crown");
        h.assertTrue(h.getLevel().getBlockState(root.offset(1, 0, 1)).is(Blocks.OAK_LOG) && h.getLevel().getBlockState(root.above(4)).is(Blocks.OAK_LOG),
                "untouched stems and upper logs survive localized damage");
        h.succeed();
    }

    /**
     * Protects the crown's centre leaf in two ways. A highest-priority BreakBlockEvent listener
     * cancels breaks of it by this player and counts each attempt, and the position is also added
     * to PlacedLogs. Strikes go on until the first attempt on that leaf is seen, and that strike
     * must be refused with the wood volume and axe wear left exactly as before.
     */
    @GameTest(templateNamespace = "minecraft", template = "igloo/top")
    public static void protectedCrownRejectsFinalCutWithoutMaterialLoss(GameTestHelper h) {
        BlockPos root = oak(h, 3); ServerPlayer p = player(h, root);
        BlockPos protectedLeaf = root.above(5);
        AtomicInteger probes = new AtomicInteger();
        // The guard compares the player by identity with p, so break events from any other player
        // pass through.
        Consumer<BreakBlockEvent> guard = event -> {
            if (event.getPlayer() == p && event.getPos().equals(protectedLeaf)) {
                probes.incrementAndGet(); event.setCanceled(true);
            }
        };
        // HIGHEST priority puts this cancel ahead of listeners registered at lower priorities.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, BreakBlockEvent.class, guard);
        PlacedLogs.get(h.getLevel()).add(protectedLeaf);
        try {
            Direction[] faces = {Direction.SOUTH, Direction.WEST, Direction.NORTH, Direction.EAST};
            boolean denied = false;
            for (int i = 0; i < 48 && !denied; i++) {
                // Before the first cut there is no block entity, so a new WoodVolume's data serves
                // as the comparison array.
                long[] before = h.getLevel().getBlockEntity(root) instanceof CutLogBlockEntity cut ? cut.volume().data() : new WoodVolume().data();
                int wear = p.getMainHandItem().getDamageValue();
                boolean accepted = Chopping.applyStrike(p, root, faces[(i / 3) % 4]);
                // A non-zero probe count marks the strike that tried to break the protected leaf.
                // The checks inside run once, because denied ends the loop.
                if (probes.get() > 0) {
                    h.assertTrue(!accepted, "claim rejects the final contact");
                    CutLogBlockEntity cut = (CutLogBlockEntity) h.getLevel().getBlockEntity(root);
                    h.assertTrue(Arrays.equals(before, cut.volume().data()) && p.getMainHandItem().getDamageValue() == wear,
                            "denied final contact removes no material and charges no durability");
                    denied = true;
                }
            }
            h.assertTrue(denied && h.getLevel().getBlockState(protectedLeaf).is(Blocks.OAK_LEAVES), "protected foliage prevents tree felling");
            // The leaf is still listed in PlacedLogs when checked here, before the finally block
            // removes it.
            h.assertTrue(PlacedLogs.get(h.getLevel()).contains(protectedLeaf), "permission probes never commit block-break bookkeeping");
            h.succeed();
        } finally {
            // Unregistering and removing the entry in finally keeps both from outliving this test
            // when an assertion throws.
            NeoForge.EVENT_BUS.unregister(guard);
            PlacedLogs.get(h.getLevel()).remove(protectedLeaf);
        }
    }

    /**
     * A box tilted 45 degrees about Z, with half extents 0.46 by 1.5 by 0.46, has an axis-aligned
     * bound reaching about 1.39 on X and Y ((0.46 + 1.5) × 0.707). The ray along Z at (1.2, 1.2)
     * passes inside that bound. In the box's own frame, though, the point lies about 1.70 from the
     * centre along the 0.46 axis, so rayHit must miss.
     */
    @GameTest(templateNamespace = "minecraft", template = "igloo/top", batch = "physics")
    public static void squareLogRayRejectsRotatedBoundingBoxCorners(GameTestHelper h) {
        Vec3 origin = floor(h);
        OrientedBox box = new OrientedBox(origin, new Vec3(.46, 1.5, .46), new Quaternionf().rotateZ((float) Math.PI / 4));
        Vec3 from = origin.add(1.2, 1.2, -2), to = origin.add(1.2, 1.2, 2);
        h.assertTrue(box.bounds().clip(from, to).isPresent() && box.rayHit(from, to).isEmpty(),
                "rotated AABB corner is broad phase only, not an interactable log");
        // With no rotation, a vertical ray at offset (0.45, 0.45) is inside the 0.46 half width on
        // both X and Z, next to a corner of the square cross-section, and must hit.
        OrientedBox axisAligned = new OrientedBox(origin, new Vec3(.46, 1.5, .46), new Quaternionf());
        h.assertTrue(axisAligned.rayHit(origin.add(.45, -2, .45), origin.add(.45, 2, .45)).isPresent(),
                "the square cross-section includes its corners");
        h.succeed();
    }

    /**
     * The log lies a quarter turn about X at height 1, and the player stands 2.1 south of it
     * facing it. Stone is placed in the block south of the floor block, one up, between them. Both
     * interact and hurtServer must then fail: the log keeps its one drop, no oak log reaches the
     * inventory and the axe takes no damage.
     */
    @GameTest(templateNamespace = "minecraft", template = "igloo/top", batch = "physics")
    public static void wallBlocksPhysicalLogPickupAndAxeRelease(GameTestHelper h) {
        Vec3 origin = floor(h); ServerPlayer p = player(h, BlockPos.containing(origin));
        p.setPos(origin.x, origin.y, origin.z + 2.1);
        LooseLogEntity log = LooseLogEntity.create(h.getLevel(), Blocks.OAK_LOG.defaultBlockState(),
                List.of(new ItemStack(Items.OAK_LOG)), origin.add(0, 1, 0), new Quaternionf().rotateX((float) Math.PI / 2), Vec3.ZERO, Vec3.ZERO, 2, p.getUUID());
        h.getLevel().addFreshEntity(log);
        p.lookAt(EntityAnchorArgument.Anchor.EYES, log.position());
        h.getLevel().setBlock(BlockPos.containing(origin).south().above(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        log.interact(p, InteractionHand.MAIN_HAND);
        boolean cut = log.hurtServer(h.getLevel(), p.damageSources().playerAttack(p), 1);
        h.assertTrue(!log.isRemoved() && !cut && log.drops().size() == 1,
                "a wall blocks both physical log actions");
        h.assertTrue(p.getInventory().countItem(Items.OAK_LOG) == 0 && p.getMainHandItem().getDamageValue() == 0,
                "blocked interactions produce no loot or axe wear");
        h.succeed();
    }

    /**
     * With sneak held, interact must not pick the log up. The first interact must give the body a
     * velocity with squared length above 0.005, and a second interact straight after must leave it
     * unchanged.
     */
    @GameTest(templateNamespace = "minecraft", template = "igloo/top", batch = "physics")
    public static void pushingLogTransfersImpulseOnceAndKeepsItsLoot(GameTestHelper h) {
        Vec3 origin = floor(h); ServerPlayer p = player(h, BlockPos.containing(origin));
        p.setPos(origin.x, origin.y, origin.z + 2.1);
        LooseLogEntity log = LooseLogEntity.create(h.getLevel(), Blocks.OAK_LOG.defaultBlockState(),
                List.of(new ItemStack(Items.OAK_LOG)), origin.add(0, 1, 0), new Quaternionf().rotateX((float) Math.PI / 2), Vec3.ZERO, Vec3.ZERO, 2, p.getUUID());
        h.getLevel().addFreshEntity(log);
        p.lookAt(EntityAnchorArgument.Anchor.EYES, log.position());
        p.setShiftKeyDown(true);
        log.interact(p, InteractionHand.MAIN_HAND);
        // Vec3 is immutable, so first keeps the earlier value, and the equals check fails if a
        // later impulse replaced the field with a different vector.
        Vec3 first = log.body().velocity;
        log.interact(p, InteractionHand.MAIN_HAND);
        h.assertTrue(first.lengthSqr() > .005 && first.equals(log.body().velocity), "one push transfers momentum; immediate spam cannot add another impulse");
        h.assertTrue(!log.isRemoved() && log.drops().size() == 1 && p.getInventory().countItem(Items.OAK_LOG) == 0
                && p.getMainHandItem().getDamageValue() == 0, "nudging preserves physical wood and axe");
        h.succeed();
    }

    /**
     * A lone glass pane stands two blocks east of the floor block and one up. With no neighbours
     * its shape is a thin centre post around origin.x + 2, give or take 1/16. A cube of half width
     * 0.46 starts at origin.x - 1 moving +X at 2.8. Resting against the post, its centre would sit
     * near 2 - 0.0625 - 0.46, about 1.48, inside the 1.55 limit.
     */
    @GameTest(templateNamespace = "minecraft", template = "igloo/top", batch = "physics")
    public static void fastLogCannotTunnelThroughThinGlassPane(GameTestHelper h) {
        Vec3 origin = floor(h);
        BlockPos wall = BlockPos.containing(origin).offset(2, 1, 0);
        h.getLevel().setBlock(wall, Blocks.GLASS_PANE.defaultBlockState(), Block.UPDATE_ALL);
        RigidBody b = new RigidBody(); b.box(new Vec3(.46, .46, .46), 4);
        b.position = origin.add(-1, 1.5, 0); b.velocity = new Vec3(2.8, 0, 0);
        // The step argument is 0 here, as in gridBroadPhaseKeepsCollisionsAcrossCellBoundaries,
        // unlike the 0.04 used by the settling tests.
        for (int i = 0; i < 4; i++) RigidPhysics.step(h.getLevel(), List.of(b), 0);
        h.assertTrue(b.position.x < origin.x + 1.55 && b.velocity.x < .02, "adaptive integration catches a thin obstacle at maximum log speed: " + b.position + " " + b.velocity);
        h.succeed();
    }

    /**
     * A cube of half size 0.4 first settles on stone with its centre at about origin.y + 0.4. The
     * stone under it is then swapped for a bottom slab whose top is at origin.y - 0.5. The
     * sleeping body must settle again with its centre below origin.y + 0.05 (about origin.y - 0.1
     * on the slab) and its lowest point above origin.y - 0.54.
     */
    @GameTest(templateNamespace = "minecraft", template = "igloo/top", batch = "physics")
    public static void sleepingLogWakesWhenSupportBecomesAShorterSlab(GameTestHelper h) {
        Vec3 origin = floor(h); RigidBody b = new RigidBody(); b.box(new Vec3(.4, .4, .4), 4);
        b.position = origin.add(0, .4, 0);
        for (int i = 0; i < 130; i++) RigidPhysics.step(h.getLevel(), List.of(b), 0.04);
        h.assertTrue(b.sleeping, "log initially settles on stone");
        h.getLevel().setBlock(BlockPos.containing(origin).below(), Blocks.STONE_SLAB.defaultBlockState(), Block.UPDATE_ALL);
        for (int i = 0; i < 130; i++) RigidPhysics.step(h.getLevel(), List.of(b), 0.04);
        h.assertTrue(b.sleeping && b.position.y < origin.y + .05 && b.bounds().minY > origin.y - .54,
                "a still solid but shorter support wakes wood and allows it to settle lower");
        h.succeed();
    }

    /**
     * A birch loose log is saved, and then Length is set to NaN, the body's Q list to four NaN
     * floats and its Velocity list to three positive infinities. Loading this into a new entity
     * must give a finite length, orientation and velocity, and still carry exactly one birch log
     * in its drops.
     */
    @GameTest(templateNamespace = "minecraft", template = "igloo/top", batch = "physics")
    public static void corruptedPhysicalLogMotionLoadsAsFiniteState(GameTestHelper h) {
        Vec3 origin = floor(h); ServerPlayer p = player(h, BlockPos.containing(origin));
        LooseLogEntity log = LooseLogEntity.create(h.getLevel(), Blocks.BIRCH_LOG.defaultBlockState(),
                List.of(new ItemStack(Items.BIRCH_LOG)), origin.add(0, 2, 0), Direction.SOUTH, p.getUUID());
        CompoundTag tag = new CompoundTag(); log.saveWithoutId(tag);
        tag.putFloat("Length", Float.NaN);
        CompoundTag body = tag.getCompoundOrEmpty("Body");
        ListTag quaternion = new ListTag(); for (int i = 0; i < 4; i++) quaternion.add(FloatTag.valueOf(Float.NaN));
        body.put("Q", quaternion);
        ListTag velocity = new ListTag(); for (int i = 0; i < 3; i++) velocity.add(DoubleTag.valueOf(Double.POSITIVE_INFINITY));
        body.put("Velocity", velocity);
        LooseLogEntity loaded = new LooseLogEntity(ImmersiveTreeChop.LOOSE_LOG.get(), h.getLevel());
        loaded.load(tag);
        h.assertTrue(Float.isFinite(loaded.length()) && loaded.body().orientation.isFinite()
                && Double.isFinite(loaded.body().velocity.lengthSqr()), "invalid saved motion is sanitized before physics");
        h.assertTrue(loaded.drops().stream().filter(stack -> stack.is(Items.BIRCH_LOG)).mapToInt(ItemStack::getCount).sum() == 1,
                "invalid motion cannot destroy legitimate wood loot");
        h.succeed();
    }

    /**
     * One strike and then makeStump(.45f) turn the root into a low stump. The neighbour gets the
     * identical block state but its own block entity, initialised with birch and EAST. The root's
     * collision must top out below 0.5 while the neighbour's reaches 1, so the shape comes from
     * each position's block entity rather than from the shared state.
     */
    @GameTest(templateNamespace = "minecraft", template = "igloo/top")
    public static void stumpCollisionDependsOnItsOwnBlockEntityAndSurvivesReload(GameTestHelper h) {
        BlockPos root = oak(h, 3), neighbour = root.east(); ServerPlayer p = player(h, root);
        Chopping.applyStrike(p, root, Direction.SOUTH);
        CutLogBlockEntity cut = (CutLogBlockEntity) h.getLevel().getBlockEntity(root);
        cut.makeStump(.45f);
        h.getLevel().setBlock(neighbour, cut.getBlockState(), Block.UPDATE_ALL);
        CutLogBlockEntity neighbourCut = (CutLogBlockEntity) h.getLevel().getBlockEntity(neighbour);
        neighbourCut.initialize(Blocks.BIRCH_LOG.defaultBlockState(), Direction.EAST);
        h.assertTrue(cut.getBlockState().getCollisionShape(h.getLevel(), root).max(Direction.Axis.Y) < .5, "stump collides only with retained lower wood");
        h.assertTrue(neighbourCut.getBlockState().getCollisionShape(h.getLevel(), neighbour).max(Direction.Axis.Y) == 1, "identical block state cannot cache another position's stump shape");
        CompoundTag saved = cut.saveWithFullMetadata(h.getLevel().registryAccess());
        CutLogBlockEntity loaded = (CutLogBlockEntity) BlockEntity.loadStatic(root, cut.getBlockState(), saved, h.getLevel().registryAccess());
        // The reloaded entity is installed in the level, so the collision query below reads the
        // loaded voxels rather than the original entity.
        h.getLevel().setBlockEntity(loaded);
        h.assertTrue(loaded.getBlockState().getCollisionShape(h.getLevel(), root).max(Direction.Axis.Y) < .5, "loaded stump collision is rebuilt from its own voxel material");
        h.succeed();
    }

    /**
     * A falling tree is saved, Age is set to 300, Hinge and HingeOffset are removed from Body, and
     * the result is reloaded and added to the level. While the guard refuses the second loose log,
     * afterPhysics, ten ticks and afterPhysics again must leave the tree with all 5 oak drops,
     * with no owned loose log nearby and with Landed saved as true.
     */
    @GameTest(templateNamespace = "minecraft", template = "igloo/top", batch = "transactions", timeoutTicks = 80)
    public static void refusedSecondLogSpawnRollsBackTheEntireTreeSplit(GameTestHelper h) {
        BlockPos root = oak(h, 3); ServerPlayer p = player(h, root);
        FallingTreeEntity source = FallingTreeEntity.create(h.getLevel(), TreeScanner.find(h.getLevel(), root).orElseThrow(), Direction.NORTH, p);
        CompoundTag saved = new CompoundTag(); source.saveWithoutId(saved);
        saved.putInt("Age", 300);
        saved.getCompoundOrEmpty("Body").remove("Hinge");
        saved.getCompoundOrEmpty("Body").remove("HingeOffset");
        FallingTreeEntity tree = new FallingTreeEntity(ImmersiveTreeChop.FALLING_TREE.get(), h.getLevel());
        tree.load(saved);
        h.getLevel().addFreshEntity(tree);

        AtomicInteger joins = new AtomicInteger(); AtomicBoolean deny = new AtomicBoolean(true);
        Consumer<EntityJoinLevelEvent> guard = event -> {
            // deny is read before the counter, so once deny is false the && stops early and joins
            // stops changing. Only LooseLogEntity joins into this level are counted, and the
            // second one is cancelled.
            if (event.getLevel() == h.getLevel() && event.getEntity() instanceof LooseLogEntity
                    && deny.get() && joins.incrementAndGet() == 2) event.setCanceled(true);
        };
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, EntityJoinLevelEvent.class, guard);
        try {
            tree.afterPhysics();
            for (int i = 0; i < 10; i++) tree.tick();
            tree.afterPhysics();
            // joins == 2 shows both sections were attempted: the first joined and the second was
            // refused.
            h.assertTrue(!tree.isRemoved() && joins.get() == 2, "a refused second section retains the whole source tree");
            h.assertTrue(h.getLevel().getEntitiesOfClass(LooseLogEntity.class, new AABB(root).inflate(6)).stream()
                    .noneMatch(log -> p.getUUID().equals(log.owner())), "the first inserted section is rolled back without partial loot");
            h.assertTrue(tree.parts().stream().flatMap(part -> part.drops().stream())
                    .filter(stack -> stack.is(Items.OAK_LOG)).mapToInt(ItemStack::getCount).sum() == 5,
                    "source tree remains the single owner of all wood");
            CompoundTag retained = new CompoundTag(); tree.saveWithoutId(retained);
            h.assertTrue(retained.getBooleanOr("Landed", false), "pending split persists for a future retry");
        } finally {
            // deny is cleared before unregistering, so the guard stops cancelling even if it is
            // still called once more.
            deny.set(false);
            NeoForge.EVENT_BUS.unregister(guard);
        }
        // With the guard gone, afterPhysics 24 ticks later must remove the tree and release
        // exactly two owned loose logs holding 5 oak logs between them.
        h.runAfterDelay(24, () -> {
            tree.afterPhysics();
            List<LooseLogEntity> logs = h.getLevel().getEntitiesOfClass(LooseLogEntity.class, new AABB(root).inflate(8))
                    .stream().filter(log -> p.getUUID().equals(log.owner())).toList();
            int wood = logs.stream().flatMap(log -> log.drops().stream())
                    .filter(stack -> stack.is(Items.OAK_LOG)).mapToInt(ItemStack::getCount).sum();
            h.assertTrue(tree.isRemoved() && logs.size() == 2 && wood == 5,
                    "retry releases both sections exactly once after spawn protection clears");
            h.succeed();
        });
    }

    /**
     * A fixed seed gives every run the same 100 box pairs and the same 20-body scene. For each
     * pair, contact must agree in both orders, with depths equal within 1e-5 and normals almost
     * exactly opposite (dot below -0.999).
     */
    @GameTest(templateNamespace = "minecraft", template = "igloo/top", batch = "physics")
    public static void randomizedOrientedGeometryAndSimulationRemainConsistent(GameTestHelper h) {
        Vec3 origin = floor(h); Random random = new Random(761913L);
        for (int i = 0; i < 100; i++) {
            // Half extents range from 0.10 to 0.80 on X and Z and from 0.10 to 1.60 on Y. Each
            // rotation uses up to 6 radians per axis.
            Vec3 half = new Vec3(.10 + random.nextDouble() * .70, .10 + random.nextDouble() * 1.50, .10 + random.nextDouble() * .70);
            Quaternionf q = new Quaternionf().rotateXYZ(random.nextFloat() * 6, random.nextFloat() * 6, random.nextFloat() * 6);
            OrientedBox a = new OrientedBox(origin, half, q);
            // The second box is placed up to 1.5 away on each axis, so both overlapping and
            // separate pairs can occur.
            Vec3 other = origin.add(random.nextDouble() * 3 - 1.5, random.nextDouble() * 3 - 1.5, random.nextDouble() * 3 - 1.5);
            OrientedBox b = new OrientedBox(other, new Vec3(.60, .80, .40),
                    new Quaternionf().rotateXYZ(random.nextFloat() * 6, random.nextFloat() * 6, random.nextFloat() * 6));
            OrientedBox.Contact ab = OrientedBox.contact(a, b), ba = OrientedBox.contact(b, a);
            h.assertTrue((ab == null) == (ba == null), "SAT overlap is symmetric across randomized orientations");
            if (ab != null) h.assertTrue(Math.abs(ab.depth() - ba.depth()) < 1.0e-5 && ab.normal().dot(ba.normal()) < -.999,
                    "penetration and separation normals agree from both sides");
            // from and to lie half.x + 2 beyond the centre on either side along axes[0]. The ray
            // through the centre must enter at origin + axes[0] × half.x.
            Vec3 from = origin.add(a.axes[0].scale(half.x + 2)), to = origin.subtract(a.axes[0].scale(half.x + 2));
            Vec3 hit = a.rayHit(from, to).orElseThrow();
            h.assertTrue(hit.distanceTo(origin.add(a.axes[0].scale(half.x))) < 1.0e-5, "center ray enters the actual rotated face");
            // Shifting the ray along axes[1] by half.y + 0.01 keeps it parallel but just outside
            // the box, where only the broad bounds could still contain it.
            Vec3 offset = a.axes[1].scale(half.y + .01);
            h.assertTrue(a.rayHit(from.add(offset), to.add(offset)).isEmpty(), "parallel ray outside the box never picks its broad phase bounds");
        }
        // Twenty small boxes start 1 to 4 blocks up with random orientation, velocity and spin.
        // After 64 steps each must be finite, with speed under 2.801 and spin under 0.401.
        ArrayList<RigidBody> bodies = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            RigidBody b = new RigidBody(); b.box(new Vec3(.16, .25 + random.nextDouble() * .30, .16), .8 + random.nextDouble() * 3);
            b.position = origin.add(random.nextDouble() * 4 - 2, 1 + random.nextDouble() * 3, random.nextDouble() * 4 - 2);
            b.orientation.rotateXYZ(random.nextFloat() * 6, random.nextFloat() * 6, random.nextFloat() * 6);
            b.velocity = new Vec3(random.nextDouble() * .30 - .15, random.nextDouble() * .10, random.nextDouble() * .30 - .15);
            b.angular = new Vec3(random.nextDouble() * .06 - .03, random.nextDouble() * .06 - .03, random.nextDouble() * .06 - .03);
            bodies.add(b);
        }
        for (int i = 0; i < 64; i++) RigidPhysics.step(h.getLevel(), bodies, .04);
        for (RigidBody b : bodies) h.assertTrue(Double.isFinite(b.position.lengthSqr()) && b.orientation.isFinite()
                && b.velocity.length() < 2.801 && b.angular.length() < .401,
                "a randomized twenty-body scene stays finite and bounded");
        h.succeed();
    }

    /**
     * edge is the next multiple of 4 above origin.x: with origin.x = 10.5, floor(10.5 / 4) is 2,
     * which gives 12. The two boxes start 0.6 on either side of that line, 0.5 apart given their
     * 0.35 half widths, and close at 0.15 each.
     */
    @GameTest(templateNamespace = "minecraft", template = "igloo/top", batch = "physics")
    public static void gridBroadPhaseKeepsCollisionsAcrossCellBoundaries(GameTestHelper h) {
        Vec3 origin = floor(h);
        double edge = Math.floor(origin.x / 4.0) * 4.0 + 4.0;
        Vec3 center = new Vec3(edge, origin.y + 3, origin.z);
        // Air is forced in a box around the pair so no block sits between or around them.
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(center).offset(-2, -1, -2), BlockPos.containing(center).offset(2, 2, 2)))
            h.getLevel().setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        ArrayList<RigidBody> bodies = new ArrayList<>();
        RigidBody a = new RigidBody(), b = new RigidBody();
        a.box(new Vec3(.35, .45, .35), 4); b.box(new Vec3(.35, .45, .35), 4);
        a.position = center.add(-.6, 0, 0); b.position = center.add(.6, 0, 0);
        a.velocity = new Vec3(.15, 0, 0); b.velocity = new Vec3(-.15, 0, 0);
        bodies.add(a); bodies.add(b);
        // Eighteen sleeping boxes are placed 6 to 16 blocks east, 8 up and up to 4 blocks along z.
        // That keeps them away from the pair while raising the list to 20 bodies.
        for (int i = 0; i < 18; i++) {
            RigidBody spectator = new RigidBody(); spectator.box(new Vec3(.30, .40, .30), 4);
            spectator.position = center.add(6 + (i % 6) * 2, 8, i / 6 * 2); spectator.sleeping = true;
            bodies.add(spectator);
        }
        for (int i = 0; i < 12; i++) RigidPhysics.step(h.getLevel(), bodies, 0);
        // After 12 steps the pair must keep their order with centres more than 0.68 apart, just
        // under the 0.7 sum of their half widths.
        h.assertTrue(a.position.x < b.position.x && b.position.x - a.position.x > .68,
                "large-scene grid retains separation across an exact four-block cell edge");
        h.assertTrue(a.velocity.x < .02 && b.velocity.x > -.02, "both incoming velocities exchange momentum through the grid candidate pair");
        h.succeed();
    }

    /**
     * The swing starts with a clear path. contactTick + 1 ticks later, a birch loose log is
     * spawned 0.75 along the look ray from the eyes.
     */
    @GameTest(templateNamespace = "minecraft", template = "igloo/top", timeoutTicks = 80)
    public static void physicalLogEnteringAxePathBlocksWindupAndQueuedContact(GameTestHelper h) {
        BlockPos root = oak(h, 3); ServerPlayer p = player(h, root); aim(p, root);
        h.assertTrue(Chopping.begin(p, root), "clear axe path permits the initial windup");
        // This wait uses contactTick of the held axe plus one, rather than the fixed 12 ticks of
        // other windup tests.
        h.runAfterDelay(Chopping.contactTick(p.getMainHandItem()) + 1, () -> {
            Vec3 center = p.getEyePosition().add(p.getLookAngle().scale(.75));
            LooseLogEntity obstacle = LooseLogEntity.create(h.getLevel(), Blocks.BIRCH_LOG.defaultBlockState(),
                    List.of(new ItemStack(Items.BIRCH_LOG)), center, new Quaternionf(), Vec3.ZERO, Vec3.ZERO, 1, p.getUUID());
            h.getLevel().addFreshEntity(obstacle);
            // A second fake player aimed the same way must fail to begin. The manual tick for the
            // first player must leave the oak uncut and its axe unworn, while the obstacle keeps
            // its one drop.
            ServerPlayer other = player(h, root); aim(other, root);
            h.assertTrue(!Chopping.begin(other, root), "an oriented physical log blocks starting an axe swing at the tree behind it");
            Chopping.tick(new PlayerTickEvent.Post(p));
            h.assertTrue(h.getLevel().getBlockState(root).is(Blocks.OAK_LOG) && p.getMainHandItem().getDamageValue() == 0,
                    "a physical obstacle introduced during windup cancels the pending wood contact");
            h.assertTrue(!obstacle.isRemoved() && obstacle.drops().size() == 1 && other.getMainHandItem().getDamageValue() == 0,
                    "refused tree contacts preserve the foreground log and both axes");
            obstacle.discard(); h.succeed();
        });
    }

    /**
     * The stroke begins with an empty off hand. A shield is then placed there and raised with
     * startUsingItem, and isUsingItem confirms it. Twelve ticks later the manual tick must leave
     * the log whole and the axe undamaged, and stopUsingItem lowers the shield before the test
     * ends.
     */
    @GameTest(templateNamespace = "minecraft", template = "igloo/top", timeoutTicks = 80)
    public static void raisingShieldDuringWindupCancelsWoodContact(GameTestHelper h) {
        BlockPos root = oak(h, 3); ServerPlayer p = player(h, root); aim(p, root);
        h.assertTrue(Chopping.begin(p, root), "an idle axe starts the stroke");
        p.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.SHIELD));
        p.startUsingItem(InteractionHand.OFF_HAND);
        h.assertTrue(p.isUsingItem(), "shield is actively raised");
        h.runAfterDelay(12, () -> {
            Chopping.tick(new PlayerTickEvent.Post(p));
            h.assertTrue(h.getLevel().getBlockState(root).is(Blocks.OAK_LOG) && p.getMainHandItem().getDamageValue() == 0,
                    "raising a shield cancels damage and tool wear");
            p.stopUsingItem(); h.succeed();
        });
    }

    /**
     * Twelve ticks after a valid begin, a cow is placed in front of the trunk, and the following
     * tick must not cut the log or wear the axe.
     */
    @GameTest(templateNamespace = "minecraft", template = "igloo/top", timeoutTicks = 80)
    public static void livingEntityEnteringAxePathBlocksQueuedWoodContact(GameTestHelper h) {
        BlockPos root = oak(h, 3); ServerPlayer p = player(h, root); aim(p, root);
        h.assertTrue(Chopping.begin(p, root), "clear ray starts a swing");
        h.runAfterDelay(12, () -> {
            Vec3 point = p.getEyePosition().add(p.getLookAngle().scale(.65));
            Cow cow = EntityTypes.COW.create(h.getLevel(), EntitySpawnReason.COMMAND);
            // With AI and gravity off, the cow stays where it is put. Its position is its feet, so
            // setting it 0.5 below the ray point puts its body across the point 0.65 along the
            // look ray.
            cow.setNoAi(true); cow.setNoGravity(true); cow.setPos(point.x, point.y - .5, point.z);
            h.getLevel().addFreshEntity(cow);
            Chopping.tick(new PlayerTickEvent.Post(p));
            h.assertTrue(h.getLevel().getBlockState(root).is(Blocks.OAK_LOG) && p.getMainHandItem().getDamageValue() == 0,
                    "a living target in front of the trunk prevents an invisible strike behind it");
            cow.discard(); h.succeed();
        });
    }

    @GameTest(templateNamespace = "minecraft", template = "igloo/top")
    public static void finalDurabilitySilkTouchAxeKeepsEnchantedCrownLoot(GameTestHelper h) {
        BlockPos root = oak(h, 3); ServerPlayer p = player(h, root);
        Direction[] faces = {Direction.SOUTH, Direction.WEST, Direction.NORTH, Direction.EAST};
        int hits = 0;
        while (!(h.getLevel().getBlockEntity(root) instanceof CutLogBlockEntity cut && cut.stump()) && hits < 48) {
            ItemStack axe = new ItemStack(Items.IRON_AXE);
            axe.enchant(h.getLevel().registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.SILK_TOUCH), 1);
            axe.setDamageValue(axe.getMaxDamage() - 1); p.setItemInHand(InteractionHand.MAIN_HAND, axe);
            // hits++ sits inside the index, so the first strike uses faces[0], and the face
            // changes every three strikes as in the other loops.
            h.assertTrue(Chopping.applyStrike(p, root, faces[(hits++ / 3) % 4]), "last durability still performs a valid wood contact");
        }
        h.assertTrue(hits < 48 && p.getMainHandItem().isEmpty(), "the final contact fells the tree and breaks its axe");
        List<FallingTreeEntity> trees = h.getLevel().getEntitiesOfClass(FallingTreeEntity.class, new AABB(root).inflate(12)).stream()
                .filter(tree -> p.getUUID().equals(tree.owner())).toList();
        h.assertTrue(trees.size() == 1 && trees.getFirst().parts().stream().flatMap(part -> part.drops().stream())
                .filter(stack -> stack.is(Items.OAK_LEAVES)).mapToInt(ItemStack::getCount).sum() == 9,
                "all nine Silk Touch leaves are captured before the final axe breaks");
        h.succeed();
    }

    /**
     * A loose log holding one birch and one oak log is spawned at center, and a listener cancels
     * the second item entity that joins within 0.1 of that point. hurtServer must fail, both drops
     * must stay, no item may remain at center, the axe must take no wear and PendingRelease must
     * be saved.
     */
    @GameTest(templateNamespace = "minecraft", template = "igloo/top", timeoutTicks = 80)
    public static void refusedAxeLootBatchRollsBackAndRetriesAfterNbtReload(GameTestHelper h) {
        Vec3 origin = floor(h); BlockPos root = BlockPos.containing(origin);
        ServerPlayer p = player(h, root); Vec3 center = origin.add(0, 1.2, 0);
        LooseLogEntity log = LooseLogEntity.create(h.getLevel(), Blocks.BIRCH_LOG.defaultBlockState(),
                List.of(new ItemStack(Items.BIRCH_LOG), new ItemStack(Items.OAK_LOG)), center,
                new Quaternionf(), Vec3.ZERO, Vec3.ZERO, 1, p.getUUID());
        h.getLevel().addFreshEntity(log);
        p.lookAt(EntityAnchorArgument.Anchor.EYES, center);
        AtomicInteger joins = new AtomicInteger();
        Consumer<EntityJoinLevelEvent> guard = event -> {
            if (event.getLevel() != h.getLevel()) return;
            Entity entity = event.getEntity();
            // distanceToSqr below 0.01 means within 0.1 blocks of center, and the counter rises
            // only for item entities at that point.
            if (entity instanceof ItemEntity item && item.position().distanceToSqr(center) < .01 && joins.incrementAndGet() == 2)
                event.setCanceled(true);
        };
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, EntityJoinLevelEvent.class, guard);
        CompoundTag saved = new CompoundTag();
        try {
            // Checking interactionPoint first separates a reach or aim failure from the refused
            // item.
            h.assertTrue(log.interactionPoint(p).isPresent(), "test axe reaches the real log shape");
            h.assertTrue(!log.hurtServer(h.getLevel(), p.damageSources().playerAttack(p), 1), "refused second item prevents completion");
            h.assertTrue(joins.get() == 2 && !log.isRemoved() && log.drops().size() == 2 && p.getMainHandItem().getDamageValue() == 0,
                    "failed batch retains all wood and does not wear the axe");
            h.assertTrue(h.getLevel().getEntitiesOfClass(ItemEntity.class, new AABB(center, center).inflate(.1)).isEmpty(),
                    "first inserted item is rolled back");
            log.saveWithoutId(saved);
            h.assertTrue(saved.getBooleanOr("PendingRelease", false), "retry intent is saved");
        } finally { NeoForge.EVENT_BUS.unregister(guard); }
        // The original is discarded, so only the reloaded copy holds the two drops when delivery
        // is retried.
        log.discard();
        LooseLogEntity loaded = new LooseLogEntity(ImmersiveTreeChop.LOOSE_LOG.get(), h.getLevel());
        // The guard is already unregistered here. Twenty-four ticks later the reloaded entity must
        // be gone, with exactly two logs on the ground within 3 blocks.
        loaded.load(saved); h.getLevel().addFreshEntity(loaded);
        h.runAfterDelay(24, () -> {
            h.assertTrue(loaded.isRemoved(), "saved pending delivery resumes after protection clears");
            List<ItemEntity> items = h.getLevel().getEntitiesOfClass(ItemEntity.class, new AABB(center, center).inflate(3));
            h.assertTrue(items.stream().map(ItemEntity::getItem).filter(stack -> stack.is(Items.BIRCH_LOG) || stack.is(Items.OAK_LOG))
                    .mapToInt(ItemStack::getCount).sum() == 2, "retry releases both stored items exactly once");
            h.succeed();
        });
    }

    /**
     * Fills each of the 36 main slots except the selected one, which holds the axe, with 64
     * cobblestone. It then sets slot 1 to 63 birch logs and the off hand to 64 cobblestone,
     * leaving room for exactly one more birch log. The log holds 2 birch, so 63 + 2 = 65 leaves
     * one over the 64 limit.
     */
    @GameTest(templateNamespace = "minecraft", template = "igloo/top")
    public static void refusedInventoryOverflowKeepsOnlyUndeliveredWood(GameTestHelper h) {
        Vec3 origin = floor(h); ServerPlayer p = player(h, BlockPos.containing(origin));
        Vec3 center = origin.add(0, 1.2, 0);
        for (int i = 0; i < 36; i++) if (i != p.getInventory().getSelectedSlot()) p.getInventory().setItem(i, new ItemStack(Items.COBBLESTONE, 64));
        p.getInventory().setItem(1, new ItemStack(Items.BIRCH_LOG, 63));
        p.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.COBBLESTONE, 64));
        LooseLogEntity log = LooseLogEntity.create(h.getLevel(), Blocks.BIRCH_LOG.defaultBlockState(),
                List.of(new ItemStack(Items.BIRCH_LOG, 2)), center, new Quaternionf(), Vec3.ZERO, Vec3.ZERO, 1, p.getUUID());
        h.getLevel().addFreshEntity(log); p.lookAt(EntityAnchorArgument.Anchor.EYES, center);
        Consumer<EntityJoinLevelEvent> guard = event -> {
            if (event.getLevel() != h.getLevel()) return;
            Entity entity = event.getEntity();
            if (entity instanceof ItemEntity item && item.position().distanceToSqr(center) < .01) event.setCanceled(true);
        };
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, EntityJoinLevelEvent.class, guard);
        try {
            // While the guard vetoes every item entity at center, interact must fill the birch
            // stack to 64 and leave only the one leftover in the log.
            log.interact(p, InteractionHand.MAIN_HAND);
            h.assertTrue(p.getInventory().countItem(Items.BIRCH_LOG) == 64 && !log.isRemoved()
                    && log.drops().stream().mapToInt(ItemStack::getCount).sum() == 1,
                    "partial pickup keeps just the one undelivered overflow item");
        } finally { NeoForge.EVENT_BUS.unregister(guard); }
        // With the guard gone, a second interact must remove the log, leave the inventory at 64
        // and drop exactly one birch item at center.
        log.interact(p, InteractionHand.MAIN_HAND);
        h.assertTrue(log.isRemoved() && p.getInventory().countItem(Items.BIRCH_LOG) == 64,
                "retry never inserts inventory wood a second time");
        h.assertTrue(h.getLevel().getEntitiesOfClass(ItemEntity.class, new AABB(center, center).inflate(.1)).stream()
                .map(ItemEntity::getItem).filter(stack -> stack.is(Items.BIRCH_LOG)).mapToInt(ItemStack::getCount).sum() == 1,
                "only undelivered overflow becomes a ground item"); h.succeed();
    }

    /**
     * A listener cancels any falling tree owned by this player. Strikes go on until one is
     * refused, and that strike must leave the cut volume, the non-stump state, the axe wear and
     * the log above the root exactly as before. With the listener removed, striking the same face
     * again must succeed and leave a stump.
     */
    @GameTest(templateNamespace = "minecraft", template = "igloo/top")
    public static void refusedFallingTreeSpawnRestoresFinalCutAndAxeWear(GameTestHelper h) {
        BlockPos root = oak(h, 3); ServerPlayer p = player(h, root);
        Direction[] faces = {Direction.SOUTH, Direction.WEST, Direction.NORTH, Direction.EAST};
        Direction retry = Direction.SOUTH; boolean refused = false;
        Consumer<EntityJoinLevelEvent> guard = event -> {
            Entity entity = event.getEntity();
            if (entity instanceof FallingTreeEntity tree && p.getUUID().equals(tree.owner())) event.setCanceled(true);
        };
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, EntityJoinLevelEvent.class, guard);
        try {
            for (int i = 0; i < 48; i++) {
                // (i + 1) / 3 reproduces the face order of
                // completeCutFallsAndReleasesExactlyFiveLogs, where the first strike already sees
                // hits = 1. retry is set before the strike, so after the break it still names the
                // refused face.
                retry = faces[((i + 1) / 3) % 4];
                long[] before = h.getLevel().getBlockEntity(root) instanceof CutLogBlockEntity cut ? cut.volume().data() : new WoodVolume().data();
                int wear = p.getMainHandItem().getDamageValue();
                if (!Chopping.applyStrike(p, root, retry)) {
                    refused = true;
                    CutLogBlockEntity cut = (CutLogBlockEntity) h.getLevel().getBlockEntity(root);
                    h.assertTrue(!cut.stump() && Arrays.equals(before, cut.volume().data()) && p.getMainHandItem().getDamageValue() == wear,
                            "refused source entity restores every wood cell and does not wear the axe");
                    h.assertTrue(h.getLevel().getBlockState(root.above()).is(Blocks.OAK_LOG), "refused final strike retains the standing trunk");
                    break;
                }
            }
        } finally { NeoForge.EVENT_BUS.unregister(guard); }
        // refused stays false if all 48 strikes were accepted, which fails the test here.
        h.assertTrue(refused, "tree spawn veto is reached at the final cut");
        h.assertTrue(Chopping.applyStrike(p, root, retry) && h.getLevel().getBlockEntity(root) instanceof CutLogBlockEntity cut && cut.stump(),
                "the same physical cut succeeds once the entity veto clears");
        h.succeed();
    }

    /**
     * A ChopPayload with a negative x coordinate and Integer.MAX_VALUE as its id, and four
     * StrokePayloads that differ only in progress (-3, -2, -1 and 0.35), must each decode equal to
     * what was encoded. clear resets the buffer between cases, so each decode reads only its own
     * bytes. release in finally frees the reference-counted buffer even when an assertion throws.
     */
    @GameTest(templateNamespace = "minecraft", template = "igloo/top")
    public static void strokeCodecsKeepRequestIdentityAndExactContact(GameTestHelper h) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), h.getLevel().registryAccess(), ConnectionType.NEOFORGE);
        try {
            ChopPayload request = new ChopPayload(new BlockPos(-123, 78, 456), Integer.MAX_VALUE);
            ChopPayload.CODEC.encode(buffer, request);
            h.assertTrue(ChopPayload.CODEC.decode(buffer).equals(request), "client request keeps its positive nonce"); buffer.clear();
            for (float progress : new float[]{-3, -2, -1, .35f}) {
                StrokePayload stroke = new StrokePayload(19, request.pos(), Direction.WEST,
                        Blocks.BIRCH_LOG.defaultBlockState(), progress, 13, new Vec3(-122.125, 78.375, 456.999), 132, 71, request.requestId());
                StrokePayload.CODEC.encode(buffer, stroke);
                h.assertTrue(StrokePayload.CODEC.decode(buffer).equals(stroke), "accepted, rejected, missed and contact responses echo the exact request and blade point"); buffer.clear();
            }
            h.succeed();
        } finally { buffer.release(); }
    }
}
