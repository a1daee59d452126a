/*
 * Game tests that build small scenes in the test level, call the mod's chopping and entity code
 * directly, and check blocks, entities, dropped items and tool wear. Level-building helpers clear
 * a patch and may plant a small oak on it. A fake player holding an axe stands just south of the
 * trunk. Legacy migration tests write an old-format save by hand, load it into a migration entity
 * and tick it once. Each test then finds the resulting logs by a random owner UUID, so logs from
 * other tests are never counted. All steps run synchronously within the test method, so every
 * assertion sees the state that the previous call left.
 */
package dev.elrerel.immersivetreechop.gametest;

import com.mojang.authlib.GameProfile;

import dev.elrerel.immersivetreechop.ImmersiveTreeChop;
import dev.elrerel.immersivetreechop.entity.FallingTreeEntity;
import dev.elrerel.immersivetreechop.entity.LegacyWoodMigrationEntity;
import dev.elrerel.immersivetreechop.entity.LooseLogEntity;
import dev.elrerel.immersivetreechop.server.Chopping;
import dev.elrerel.immersivetreechop.server.PlacedLogs;
import dev.elrerel.immersivetreechop.server.TreeScanner;
import dev.elrerel.immersivetreechop.storage.WoodSave;
import dev.elrerel.immersivetreechop.wood.WoodVolume;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

import org.joml.Quaternionf;

/**
 * Game tests for legacy save migration, chop permissions and installed mod trees.
 */
public final class BugfixUpdateTests {
    /**
     * Returns the absolute trunk base, at relative (3, 2, 3). It empties a 5 by 9 by 5 box (225
     * blocks, from y+0 to y+8) and lays a 5 by 5 dirt floor one block below. Any test that calls
     * it again wipes whatever earlier steps had built in that box.
     */
    private static BlockPos clear(GameTestHelper h) {
        BlockPos root = h.absolutePos(new BlockPos(3, 2, 3));
        // UPDATE_CLIENTS only syncs the change to clients. No neighbour updates are sent, so
        // placing blocks does not start leaf decay or other reactions while the scene is being
        // built.
        for (BlockPos p : BlockPos.betweenClosed(root.offset(-2, 0, -2), root.offset(2, 8, 2)))
            h.getLevel().setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        for (BlockPos p : BlockPos.betweenClosed(root.offset(-2, -1, -2), root.offset(2, -1, 2)))
            h.getLevel().setBlock(p, Blocks.DIRT.defaultBlockState(), Block.UPDATE_CLIENTS);
        return root;
    }

    /**
     * Plants a trunk of five oak logs at y+0 to y+4 under a 3 by 3 leaf layer at y+5. The whole
     * tree fits inside the box that clear empties.
     */
    private static BlockPos tree(GameTestHelper h) {
        BlockPos root = clear(h);
        for (int y = 0; y < 5; y++)
            h.getLevel().setBlock(root.above(y), Blocks.OAK_LOG.defaultBlockState(), Block.UPDATE_CLIENTS);
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++)
            h.getLevel().setBlock(root.offset(x, 5, z), Blocks.OAK_LEAVES.defaultBlockState()
                    .setValue(LeavesBlock.DISTANCE, 1), Block.UPDATE_CLIENTS);
        return root;
    }

    /**
     * The fake player stands at root x+0.5 and z+2, which is 1.5 blocks south (+Z) of the trunk's
     * centre line, with its feet at the trunk base. Its iron axe starts with damage value 0, so
     * any wear shows up as a non-zero value.
     */
    private static ServerPlayer player(GameTestHelper h, BlockPos root) {
        ServerPlayer p = FakePlayerFactory.get(h.getLevel(),
                new GameProfile(UUID.randomUUID(), "itc-update-test"));
        p.setPos(root.getX() + 0.5, root.getY(), root.getZ() + 2);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_AXE));
        return p;
    }

    /**
     * Packs three doubles into a ListTag, the list-of-doubles form used for vectors in the saved
     * tag.
     */
    private static ListTag vec(double x, double y, double z) {
        ListTag v = new ListTag();
        for (double d : new double[]{x, y, z}) v.add(DoubleTag.valueOf(d));
        return v;
    }

    // Writes a carried trunk by hand in the old save layout, one birch section per block.
    private static CompoundTag oldTrunk(GameTestHelper h, UUID owner, int sections) {
        // The prototype is never added to the level. It only supplies the standard entity fields
        // through saveWithoutId. Its drop list is empty, so the only loot in the save is what the
        // section loop below adds. Calling clear here also resets the test area.
        LooseLogEntity prototype = LooseLogEntity.create(h.getLevel(), Blocks.BIRCH_LOG.defaultBlockState(),
                List.of(), Vec3.atCenterOf(clear(h)).add(0, 1, 0),
                new Quaternionf().rotateX(Mth.HALF_PI), Vec3.ZERO, Vec3.ZERO, 1f, owner);
        CompoundTag tag = new CompoundTag();
        prototype.saveWithoutId(tag);
        // Owner and Carrier are written over whatever the prototype saved. Carrier gets a random
        // UUID that matches no entity in the level.
        tag.store("Owner", UUIDUtil.CODEC, owner);
        tag.store("Carrier", UUIDUtil.CODEC, UUID.randomUUID());
        // For four sections this gives (0.5, 2.0, 0.5), the middle of a column of blocks stacked
        // from offset 0 to offset 3.
        tag.put("CenterLocal", vec(0.5, sections / 2.0, 0.5));
        ListTag list = new ListTag();
        for (int i = 0; i < sections; i++) {
            CompoundTag section = new CompoundTag();
            // Each section sits one block above the last along local Y, stored as a packed
            // BlockPos long.
            section.putLong("Offset", new BlockPos(0, i, 0).asLong());
            section.put("Wood", NbtUtils.writeBlockState(Blocks.BIRCH_LOG.defaultBlockState()));
            // This stores a freshly made WoodVolume as it comes. Tests that need a partial or
            // empty shape replace this array after the call.
            section.putLongArray("Voxels", new WoodVolume().data());
            ListTag drops = new ListTag();
            // Each section carries exactly one birch log item, so a save with n sections holds n
            // items in total.
            drops.add(WoodSave.item(new ItemStack(Items.BIRCH_LOG), h.getLevel().registryAccess()));
            section.put("Drops", drops);
            list.add(section);
        }
        tag.put("Sections", list);
        return tag;
    }

    /**
     * load runs before addFreshEntity, so the entity joins the level already holding the legacy
     * state it will migrate on its first tick.
     */
    private static LegacyWoodMigrationEntity legacy(GameTestHelper h, CompoundTag saved) {
        LegacyWoodMigrationEntity entity = new LegacyWoodMigrationEntity(
                ImmersiveTreeChop.LEGACY_WOOD.get(), h.getLevel());
        entity.load(saved);
        h.getLevel().addFreshEntity(entity);
        return entity;
    }

    /**
     * Searches a box 18 blocks out from the structure's origin block on every side. Only logs
     * whose owner matches are returned, so other logs in the level are ignored.
     */
    private static List<LooseLogEntity> migrated(GameTestHelper h, UUID owner) {
        return h.getLevel().getEntitiesOfClass(LooseLogEntity.class,
                new AABB(h.absolutePos(BlockPos.ZERO)).inflate(18), e -> owner.equals(e.owner()));
    }

    /**
     * Adds up the item counts of every drop on every log. For example, four logs holding one item
     * each give 4, while one log holding a stack of 7 gives 7.
     */
    private static int loot(List<LooseLogEntity> logs) {
        return logs.stream().flatMap(l -> l.drops().stream()).mapToInt(ItemStack::getCount).sum();
    }

    @GameTest(templateNamespace = "minecraft", template = "igloo/top", batch = "update")
    public static void oldShoulderTrunkBecomesOrdinarySquareLogs(GameTestHelper h) {
        UUID owner = UUID.randomUUID();
        CompoundTag saved = oldTrunk(h, owner, 4);
        LegacyWoodMigrationEntity entity = legacy(h, saved);
        // A single manual tick is enough to run the migration. The assertions then expect it to
        // have finished.
        entity.tick();

        List<LooseLogEntity> logs = migrated(h, owner);
        // With four one-item sections, the expected result is four logs and four items in total:
        // nothing lost and nothing copied twice.
        h.assertTrue(entity.isRemoved() && logs.size() == 4 && loot(logs) == 4,
                "old carried whole trunk converts without losing or duplicating its captured wood");
        // Each output must be one block long, and the first shape of its body must have an x
        // half-extent of 0.46.
        h.assertTrue(logs.stream().allMatch(l -> l.length() == 1f && l.body().shapes.get(0).half().x == 0.46),
                "outputs use ordinary square-log physics");
        // If no logs are found, orElse(9) makes this check fail instead of passing on an empty
        // stream. Every output must lie within 2 blocks of where the removed legacy entity was.
        h.assertTrue(logs.stream().mapToDouble(l -> l.body().position.distanceTo(entity.position())).max().orElse(9) < 2,
                "saved rotated center is retained");
        h.succeed();
    }

    @GameTest(templateNamespace = "minecraft", template = "igloo/top", batch = "update")
    public static void refusedMigrationBatchKeepsSaveAndRetriesExactlyOnce(GameTestHelper h) {
        UUID owner = UUID.randomUUID();
        LegacyWoodMigrationEntity entity = legacy(h, oldTrunk(h, owner, 3));
        // Counts how many of this owner's logs have tried to join the level. The count only goes
        // up for matching logs from this test level.
        AtomicInteger joins = new AtomicInteger();
        // Refuses the second migrated log of this owner from joining the level.
        Consumer<EntityJoinLevelEvent> guard = e -> {
            if (e.getLevel() == h.getLevel() && e.getEntity() instanceof LooseLogEntity log
                    && owner.equals(log.owner()) && joins.incrementAndGet() == 2)
                e.setCanceled(true);
        };
        // HIGHEST priority lets the guard cancel the join before lower-priority listeners on the
        // bus act on it.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, EntityJoinLevelEvent.class, guard);
        CompoundTag saved = new CompoundTag();
        try {
            entity.tick();
            // Although the first log's join was not cancelled, no migrated logs may remain
            // afterwards. The legacy entity must also still be alive.
            h.assertTrue(!entity.isRemoved() && migrated(h, owner).isEmpty(),
                    "cancelled second output rolls back the whole batch");
            // Saves the entity after the refused attempt, so the reload below starts from exactly
            // the state that the rollback left.
            entity.saveWithoutId(saved);
            h.assertTrue(saved.getListOrEmpty("Sections").size() == 3, "unconverted loot remains saved");
        } finally {
            // Removing the guard in finally keeps it from cancelling joins in later steps or
            // tests, even when an assertion above throws.
            NeoForge.EVENT_BUS.unregister(guard);
        }
        // The first entity is discarded so that only the reloaded copy can migrate. Otherwise the
        // same three sections could be converted twice.
        entity.discard();
        LegacyWoodMigrationEntity loaded = legacy(h, saved);
        loaded.tick();
        h.assertTrue(loaded.isRemoved() && loot(migrated(h, owner)) == 3,
                "save/reload retries once with the original loot");
        // A second tick on the already removed entity must not add more logs. The total stays at
        // 3.
        loaded.tick();
        h.assertTrue(loot(migrated(h, owner)) == 3, "completed conversion cannot duplicate outputs");
        h.succeed();
    }

    @GameTest(templateNamespace = "minecraft", template = "igloo/top", batch = "update")
    public static void fractionalLegacyWoodAndItemComponentsSurvive(GameTestHelper h) {
        UUID owner = UUID.randomUUID();
        CompoundTag saved = oldTrunk(h, owner, 1);
        CompoundTag section = saved.getListOrEmpty("Sections").getCompoundOrEmpty(0);
        WoodVolume shortVolume = new WoodVolume();
        // Crops the default volume to 0.375, so the single output is expected to be 0.375 blocks
        // long rather than a full block.
        shortVolume.crop(0.375f, true);
        section.putLongArray("Voxels", shortVolume.data());
        // A stack of 7 with a custom name checks that the whole count and the item components both
        // come through migration.
        ItemStack stack = new ItemStack(Items.BIRCH_LOG, 7);
        stack.set(DataComponents.CUSTOM_NAME, Component.literal("saved-wood"));
        ListTag item = new ListTag();
        item.add(WoodSave.item(stack, h.getLevel().registryAccess()));
        section.put("Drops", item);

        LegacyWoodMigrationEntity entity = legacy(h, saved);
        entity.tick();
        List<LooseLogEntity> logs = migrated(h, owner);
        h.assertTrue(logs.size() == 1 && Math.abs(logs.get(0).length() - 0.375) < .001 && loot(logs) == 7,
                "fractional segment and all captured stacks remain");
        // Checks only the first drop on the single output, comparing item type and all data
        // components with the original stack.
        h.assertTrue(ItemStack.isSameItemSameComponents(stack, logs.get(0).drops().get(0)),
                "custom item data is preserved");
        h.succeed();
    }

    @GameTest(templateNamespace = "minecraft", template = "igloo/top", batch = "update")
    public static void emptyLegacyVolumeNeverDeletesStoredLoot(GameTestHelper h) {
        UUID owner = UUID.randomUUID();
        CompoundTag saved = oldTrunk(h, owner, 1);
        WoodVolume empty = new WoodVolume();
        // Cropping to 0 leaves a section with no wood geometry. Its one saved item must still come
        // out on a migrated log.
        empty.crop(0f, true);
        saved.getListOrEmpty("Sections").getCompoundOrEmpty(0).putLongArray("Voxels", empty.data());

        LegacyWoodMigrationEntity entity = legacy(h, saved);
        entity.tick();
        h.assertTrue(entity.isRemoved() && loot(migrated(h, owner)) == 1,
                "even an old empty geometry record retains its captured item");
        h.succeed();
    }

    @GameTest(templateNamespace = "minecraft", template = "igloo/top", batch = "update")
    public static void oldInFlightModeFlagCannotRestoreRemovedMechanics(GameTestHelper h) {
        // Looks for a top-level command literal with this name in the server's dispatcher, and
        // requires that none is registered.
        h.assertTrue(h.getLevel().getServer().getCommands().getDispatcher().getRoot().getChild("treechopmode") == null,
                "removed mode command is not registered");
        BlockPos root = tree(h);
        ServerPlayer p = player(h, root);
        TreeScanner.Tree scan =
                TreeScanner.find(h.getLevel(), root).orElseThrow();
        // Builds a falling tree from the intact scan, tipping south, with the fake player as
        // owner. It is only used as a source for a save tag and is never added to the level.
        FallingTreeEntity entity = FallingTreeEntity.create(h.getLevel(), scan, Direction.SOUTH, p);
        CompoundTag saved = new CompoundTag();
        entity.saveWithoutId(saved);
        // Two keys are injected into the saved tag before it is loaded into a fresh entity.
        saved.putBoolean("Realistic", true);
        saved.putBoolean("Landed", true);

        FallingTreeEntity loaded = new FallingTreeEntity(ImmersiveTreeChop.FALLING_TREE.get(), h.getLevel());
        loaded.load(saved);
        h.getLevel().addFreshEntity(loaded);
        // afterPhysics is called directly, with no ticking in between. The loaded entity must
        // finish at once, leaving logs owned by the player.
        loaded.afterPhysics();
        h.assertTrue(loaded.isRemoved() && !migrated(h, p.getUUID()).isEmpty(),
                "old falling tree finishes as ordinary logs regardless of obsolete flag");
        h.succeed();
    }

    @GameTest(templateNamespace = "minecraft", template = "igloo/top", batch = "update")
    public static void directStrikeRejectsSpectatorAndAdventurePlayers(GameTestHelper h) {
        BlockPos root = tree(h);
        ServerPlayer p = player(h, root);
        // The log's centre is one block above the trunk base, facing south, owned by the player
        // and holding one oak log item.
        LooseLogEntity log = LooseLogEntity.create(h.getLevel(), Blocks.OAK_LOG.defaultBlockState(),
                List.of(new ItemStack(Items.OAK_LOG)), Vec3.atCenterOf(root).add(0, 1, 0),
                Direction.SOUTH, p.getUUID());
        h.getLevel().addFreshEntity(log);

        // Each disallowed game mode goes through the same three entry points: a block strike, an
        // attack on the log and an interaction lookup.
        for (GameType mode : List.of(
                GameType.SPECTATOR, GameType.ADVENTURE)) {
            p.setGameMode(mode);
            h.assertTrue(!Chopping.applyStrike(p, root, Direction.SOUTH),
                    "disallowed game mode cannot carve via an integration entry point");
            h.assertTrue(!log.hurtServer(h.getLevel(), p.damageSources().playerAttack(p), 1)
                            && log.interactionPoint(p).isEmpty(),
                    "disallowed game mode cannot release or nudge physical wood");
        }
        // Checked once after both modes: the trunk base is still an oak log, the axe is still at
        // damage 0 and the loose log still exists.
        h.assertTrue(h.getLevel().getBlockState(root).is(Blocks.OAK_LOG)
                        && p.getMainHandItem().getDamageValue() == 0 && !log.isRemoved(),
                "denied contacts change no blocks, loot or durability");
        h.succeed();
    }

    @GameTest(templateNamespace = "minecraft", template = "igloo/top", batch = "update")
    public static void integrationStrikeCannotBypassActiveItemOrSneaking(GameTestHelper h) {
        BlockPos root = tree(h);
        ServerPlayer p = player(h, root);
        // Shift is released again before the shield check, so the second refusal comes only from
        // the item in use.
        p.setShiftKeyDown(true);
        h.assertTrue(!Chopping.applyStrike(p, root, Direction.SOUTH), "sneaking retains ordinary mining");
        p.setShiftKeyDown(false);

        p.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.SHIELD));
        // Starts using the shield in the off hand, leaving the axe in the main hand.
        p.startUsingItem(InteractionHand.OFF_HAND);
        h.assertTrue(!Chopping.applyStrike(p, root, Direction.SOUTH),
                "using a shield blocks simultaneous direct chopping");
        p.stopUsingItem();
        h.assertTrue(h.getLevel().getBlockState(root).is(Blocks.OAK_LOG)
                        && p.getMainHandItem().getDamageValue() == 0,
                "denied active-item contact has no material or wear changes");
        h.succeed();
    }

    @GameTest(templateNamespace = "minecraft", template = "igloo/top", batch = "update")
    public static void nearerMobBlocksLogInteractionAndAxeLoot(GameTestHelper h) {
        BlockPos root = clear(h);
        ServerPlayer p = player(h, root);
        Vec3 center = Vec3.atCenterOf(root).add(0, 1, 0);
        LooseLogEntity log = LooseLogEntity.create(h.getLevel(), Blocks.OAK_LOG.defaultBlockState(),
                List.of(new ItemStack(Items.OAK_LOG)), center, Direction.SOUTH, p.getUUID());
        h.getLevel().addFreshEntity(log);
        // Points the player's eyes at the log centre. The first assertion confirms the log can be
        // reached before anything is placed in the way.
        p.lookAt(EntityAnchorArgument.Anchor.EYES, center);
        h.assertTrue(log.interactionPoint(p).isPresent(), "test reaches the unobstructed log");

        Cow cow = EntityTypes.COW.create(h.getLevel(), EntitySpawnReason.COMMAND);
        // The cow stands at z+1.25, between the player at z+2 and the log centre at z+0.5, and at
        // a height near the line of sight.
        cow.setPos(p.getX(), root.getY() + 0.8, root.getZ() + 1.25);
        h.getLevel().addFreshEntity(cow);
        // One blocker must stop three things at once: the interaction lookup, the attack on the
        // log, and any change to the log or the axe.
        h.assertTrue(log.interactionPoint(p).isEmpty()
                        && !log.hurtServer(h.getLevel(), p.damageSources().playerAttack(p), 1)
                        && !log.isRemoved() && p.getMainHandItem().getDamageValue() == 0,
                "nearer entity blocks pickup, nudging and axe conversion");
        cow.discard();
        // Discarding the cow must bring the interaction back, which shows the earlier refusal came
        // from the blocker alone.
        h.assertTrue(log.interactionPoint(p).isPresent(), "moving the blocker restores the interaction");
        h.succeed();
    }

    @GameTest(templateNamespace = "minecraft", template = "igloo/top", batch = "update")
    public static void installedBiomeWoodUsesNativeTagsAndLoot(GameTestHelper h) {
        // Counts only the species whose blocks are installed. A run with none installed still
        // succeeds, and the count is reported on standard output.
        int tested = 0;
        for (String species : List.of("fir", "maple", "pine", "redwood", "willow")) {
            Block wood = BuiltInRegistries.BLOCK
                    .getValue(Identifier.fromNamespaceAndPath("biomesoplenty", species + "_log"));
            Block leaves = BuiltInRegistries.BLOCK
                    .getValue(Identifier.fromNamespaceAndPath("biomesoplenty", species + "_leaves"));
            // Unknown identifiers resolve to air in the block registry, so a species missing its
            // log or its leaves is skipped.
            if (wood == Blocks.AIR || leaves == Blocks.AIR) continue;

            BlockPos root = clear(h);
            for (int y = 0; y < 5; y++) h.getLevel().setBlock(root.above(y), wood.defaultBlockState(), Block.UPDATE_CLIENTS);
            for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++)
                h.getLevel().setBlock(root.offset(x, 5, z), leaves.defaultBlockState()
                        .setValue(LeavesBlock.DISTANCE, 1), Block.UPDATE_CLIENTS);
            // The scan is taken before the strike, so the falling tree is built from the untouched
            // trunk.
            TreeScanner.Tree scan =
                    TreeScanner.find(h.getLevel(), root).orElseThrow();
            ServerPlayer p = player(h, root);
            h.assertTrue(Chopping.applyStrike(
                    p, root, Direction.SOUTH), "installed mod tree accepts native axe contact");
            FallingTreeEntity falling = FallingTreeEntity.create(h.getLevel(), scan, Direction.SOUTH, p);
            // Only parts marked as logs are searched. At least one of their drops must be the
            // species' own log item.
            h.assertTrue(falling.parts().stream().filter(FallingTreeEntity.Part::log)
                    .flatMap(part -> part.drops().stream()).anyMatch(item -> item.is(wood.asItem())),
                    "installed mod keeps its native wood loot");
            tested++;
        }
        System.out.println("[ITC-COMPAT] Biomes O Plenty wood species tested: " + tested);
        h.succeed();
    }

    /**
     * The longer timeout allows up to six generated trees, three features with two seeds each, to
     * be placed, scanned and struck.
     */
    @GameTest(templateNamespace = "minecraft", template = "igloo/top", batch = "mod_trees", timeoutTicks = 180)
    public static void installedBiomeTreeGeneratorsProduceChoppableTrees(GameTestHelper h) {
        var configured = h.getLevel().registryAccess().lookupOrThrow(Registries.CONFIGURED_FEATURE);
        int generated = 0;
        for (String name : List.of("fir_tree", "yellow_maple_tree", "willow_tree")) {
            var key = ResourceKey.create(Registries.CONFIGURED_FEATURE,
                    Identifier.fromNamespaceAndPath("biomesoplenty", name));
            var feature = configured.get(key).orElse(null);
            // Features missing from the configured-feature registry are skipped rather than
            // failed.
            if (feature == null) continue;
            for (int attempt = 0; attempt < 2; attempt++) {
                // The root is at relative (4, 2, 4). The cleared box reaches 5 blocks out on each
                // side and 37 blocks up, leaving room for tall generated trees.
                BlockPos root = h.absolutePos(new BlockPos(4, 2, 4));
                for (BlockPos p : BlockPos.betweenClosed(root.offset(-5, 0, -5), root.offset(5, 37, 5))) {
                    h.getLevel().setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                    // Drops any position that PlacedLogs holds for this area, so blocks left by an
                    // earlier attempt cannot change how the new tree is judged.
                    PlacedLogs.get(h.getLevel()).remove(p);
                }
                for (BlockPos p : BlockPos.betweenClosed(root.offset(-5, -1, -5), root.offset(5, -1, 5)))
                    h.getLevel().setBlock(p, Blocks.DIRT.defaultBlockState(), Block.UPDATE_CLIENTS);

                // RandomSource.create(attempt) gives seeds 0 and 1. Each seed gives a repeatable
                // tree shape, so any failure can be reproduced.
                h.assertTrue(feature.value().place(h.getLevel(), h.getLevel().getChunkSource().getGenerator(),
                        RandomSource.create(attempt), root),
                        "real installed generator places " + name);
                var scan = TreeScanner.inspect(h.getLevel(), root);
                // On failure, the scan's reason is included in the message along with the feature
                // name and seed.
                h.assertTrue(scan.tree() != null, "real " + name + " seed " + attempt
                        + " is recognized: " + scan.failure());
                // Each strike uses a fresh fake player standing south of this root.
                h.assertTrue(Chopping.applyStrike(
                        player(h, root), root, Direction.SOUTH), "real installed tree accepts a spatial cut");
                generated++;
            }
        }
        System.out.println("[ITC-COMPAT] Biomes O Plenty generated trees tested: " + generated);
        h.succeed();
    }
}
