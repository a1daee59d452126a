/*
 * Checks how a falling tree, its loose logs and the older timber_log save behave while the test's
 * Game host ticks the world, handles clicks and writes saves. Every test opens its own Game in
 * try-with-resources and moves time only through game.tick, so each step below happens on a known
 * tick. One listener is registered in the static block and reads the static refuse predicate on
 * every entity join. Setting refuse therefore changes which joins are cancelled from that point
 * on, and each predicate also checks the level so it ignores other tests' worlds. The all helper
 * finds the live entities of a type, and the save, buf and roundTrip helpers compare saved tags
 * and spawn bytes.
 */
package dev.elrerel.immersivetreechop.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import dev.elrerel.immersivetreechop.Game;
import dev.elrerel.immersivetreechop.ImmersiveTreeChop;
import dev.elrerel.immersivetreechop.server.Chopping;
import dev.elrerel.immersivetreechop.storage.WoodSave;
import dev.elrerel.immersivetreechop.wood.WoodVolume;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.entity.IEntityWithComplexSpawn;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.network.connection.ConnectionType;

import org.joml.Quaternionf;
import org.junit.jupiter.api.Test;

/** Jobs 5, 6, 7 and 13: falling trees, loose logs and legacy wood through the host's tick, clicks and saves. */
class PhysicalWoodTest {
    /** Joins refused, as another mod may; each test matches its own level only. */
    private static Predicate<Entity> refuse = entity -> false;

    static {
        // Registered once per class load; because it looks refuse up at each join rather than
        // capturing it, reassigning the field takes effect without adding a second listener.
        NeoForge.EVENT_BUS.addListener(EntityJoinLevelEvent.class, event -> {
            if (refuse.test(event.getEntity())) event.setCanceled(true);
        });
    }

    /**
     * The box spans x and z from -40 to 40 and y from 0 to 200, which covers every spot these
     * tests use; removed entities are filtered out, so a tree that has already split no longer
     * counts.
     */
    private static <T extends Entity> List<T> all(Game game, Class<T> type) {
        return game.level.getEntitiesOfClass(type, new AABB(-40, 0, -40, 40, 200, 40), entity -> !entity.isRemoved());
    }

    /** Job 5: an oak felled on a pillar swings, falls free through two players, lands and splits. */
    @Test
    void felledOakFallsHurtsOnceLandsAndSplitsIntoLooseLogs() {
        try (Game game = new Game()) {
            // Builds a stone column at x 0, z 0 from y 64 up to 94, so the oak planted at 96
            // stands high and has room to fall; flag 3 updates neighbours and sends the change to
            // clients.
            for (int y = 64; y < 95; y++) game.level.setBlock(new BlockPos(0, y, 0), Blocks.STONE.defaultBlockState(), 3);
            BlockPos root = game.oak(new BlockPos(0, 96, 0), 5);
            // Silk touch makes the leaves drop themselves, so their drops can be counted.
            game.player.getMainHandItem().enchant(game.level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.SILK_TOUCH), 1);
            game.face(root);
            // Up to 30 strikes, stopping as soon as a falling tree exists; each strike must be
            // accepted, so a refused strike fails the test here instead of looping silently.
            for (int i = 0; i < 30 && all(game, FallingTreeEntity.class).isEmpty(); i++) assertTrue(Chopping.applyStrike(game.player, root, Direction.SOUTH));
            FallingTreeEntity tree = all(game, FallingTreeEntity.class).getFirst();
            // The number of leaf parts, counted before the fall, is later matched against the leaf
            // item entities left after landing.
            long leaves = tree.parts().stream().filter(part -> !part.log()).count();

            List<DamageSource> hits = new ArrayList<>();
            // Records each damage source before passing it on; hits.add always returns true, so
            // the real damage is still applied.
            ServerPlayer victim = new ServerPlayer(game.server, game.level, new GameProfile(UUID.randomUUID(), "Steve")) {
                @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
                    return hits.add(source) && super.hurtServer(level, source, amount);
                }
            };
            // Both players stand nine blocks along z from the trunk, in the range of the fall; the
            // test player is switched to creative so that only the victim can be hurt.
            victim.setPos(0.5, 64, 9.5);
            game.server.placeNewPlayer(victim);
            game.player.setGameMode(GameType.CREATIVE);
            game.player.setPos(0.5, 64, 9.5);

            List<Long> joins = new ArrayList<>();
            // Logs the game time of each loose-log join in this level and refuses only the second
            // one ever. For example, at landing plus 10 the first log joins and the second is
            // refused, which rolls the split back; at landing plus 30 the third and fourth joins
            // are accepted, leaving two logs.
            refuse = entity -> entity instanceof LooseLogEntity && entity.level() == game.level && joins.add(game.level.getGameTime()) && joins.size() == 2;
            // The hinge is read before any tick, so the test can prove the tree began pinned on
            // its pivot.
            boolean hinged = tree.body().hingePivot != null, freed = false;
            long landed = -1;
            // Stops after 300 ticks or once the tree removes itself, whichever comes first.
            for (int t = 0; t < 300 && !tree.isRemoved(); t++) {
                game.tick(1);
                // Set once the pivot is gone while the tree is still in the air, which is the
                // free-fall phase.
                freed |= tree.body().hingePivot == null && !tree.landed();
                if (landed < 0 && tree.landed()) landed = game.level.getGameTime();
            }
            assertTrue(hinged && freed && tree.isRemoved());
            // Ten ticks into landing the split starts; the second log is refused, so all is undone and retried later.
            assertEquals(List.of(landed + 10, landed + 10, landed + 30, landed + 30), joins);
            List<LooseLogEntity> logs = all(game, LooseLogEntity.class);
            // The two logs together carry five single oak log drops, and neither log is longer
            // than three.
            assertTrue(logs.size() == 2 && logs.stream().allMatch(log -> log.length() <= 3));
            assertEquals("[1 minecraft:oak_log, 1 minecraft:oak_log, 1 minecraft:oak_log, 1 minecraft:oak_log, 1 minecraft:oak_log]",
                    logs.stream().flatMap(log -> log.drops().stream()).toList().toString());
            // Counts item entities rather than stack sizes, one per leaf part, which works because
            // silk touch made each leaf drop itself.
            assertEquals(leaves, all(game, ItemEntity.class).stream().filter(item -> item.getItem().is(Items.OAK_LEAVES)).count());

            // Hurt once, with the damage type from the mod's data file.
            assertTrue(hits.size() == 1 && hits.getFirst().getMsgId().equals("timberfall.falling_tree") && hits.getFirst().getFoodExhaustion() == 0.1F);
            // The victim lost health; the creative test player is still at the full 20.
            assertTrue(victim.getHealth() < 20 && game.player.getHealth() == 20);
        }
    }

    /**
     * Spawns a single log lying on its side at (x, y, 0.5), with no linear or angular velocity,
     * and requires the level to accept it.
     */
    private static LooseLogEntity log(Game game, double x, double y, ItemStack... drops) {
        LooseLogEntity log = LooseLogEntity.create(game.level, Blocks.OAK_LOG.defaultBlockState(), List.of(drops), new Vec3(x, y, 0.5),
                new Quaternionf().rotationX((float) Math.PI / 2), Vec3.ZERO, Vec3.ZERO, 1, null);
        assertTrue(game.level.addFreshEntity(log));
        return log;
    }

    /**
     * Sets the sneak state first, because interact reads it, then aims the eyes at the log and
     * clicks with the main hand at the log's position.
     */
    private static InteractionResult click(Game game, LooseLogEntity log, boolean sneak) {
        game.player.setShiftKeyDown(sneak);
        game.player.lookAt(EntityAnchorArgument.Anchor.EYES, log.position());
        return log.interact(game.player, InteractionHand.MAIN_HAND, log.position());
    }

    /**
     * Counts the oak logs in the whole inventory.
     */
    private static int oak(Game game) { return game.player.getInventory().countItem(Items.OAK_LOG); }

    /** Job 6: loose logs settle, stack, are drawn in, collected, nudged and chopped, as the host calls them. */
    @Test
    void looseLogsSettleAndAreCollectedNudgedAndChopped() {
        try (Game game = new Game()) {
            ServerPlayer player = game.player;
            player.setPos(0.5, 64, -6);
            // The high log starts 1.2 above the low one so it settles on top of it; the far log,
            // eight blocks along x, holds three separate drops.
            LooseLogEntity low = log(game, 0.5, 64.6, new ItemStack(Items.OAK_LOG, 2));
            LooseLogEntity high = log(game, 0.5, 65.8, new ItemStack(Items.OAK_LOG));
            LooseLogEntity far = log(game, 8.5, 64.6, new ItemStack(Items.OAK_LOG), new ItemStack(Items.OAK_LOG), new ItemStack(Items.OAK_LOG));
            // Sixty ticks gives all three logs time to come to rest and fall asleep.
            game.tick(60);
            // Asleep, the upper log resting on the lower.
            assertTrue(low.body().sleeping && high.body().sleeping && far.body().sleeping && high.getY() > low.getY() + 0.8);

            // Sneaking draws nothing; a plain click collects the lower log, the upper wakes.
            player.setPos(0.5, 64, 2.2);
            // Sneaking while near the logs keeps them from being drawn in during the five ticks
            // before the click.
            player.setShiftKeyDown(true);
            game.tick(5);
            // Two oak logs follow because the low log carried one stack of two.
            assertEquals(InteractionResult.CONSUME, click(game, low, false));
            assertTrue(low.isRemoved() && oak(game) == 2);
            player.setShiftKeyDown(true);
            game.tick(1);
            // One tick after the lower log goes, the upper one loses its support and is awake
            // again.
            assertTrue(!high.body().sleeping);
            // Standing up, the upper log is drawn in and collected once.
            game.tick(20);
            player.setShiftKeyDown(false);
            // Waits up to 40 ticks; a count of three proves the single drop was collected once and
            // not twice.
            for (int t = 0; t < 40 && !high.isRemoved(); t++) game.tick(1);
            assertTrue(high.isRemoved() && oak(game) == 3);

            // A new log waits out its pickup delay; sneaking clicks nudge once per 8 ticks; an axe hit releases it.
            player.setPos(-8.5, 64, 2.2);
            LooseLogEntity chopped = log(game, -8.5, 64.6, new ItemStack(Items.OAK_LOG));
            // Five ticks is still inside the new log's pickup delay, so the sneaking click below
            // nudges the log instead of collecting it.
            game.tick(5);
            assertEquals(InteractionResult.CONSUME, click(game, chopped, true));
            Vec3 pushed = chopped.body().velocity;
            assertTrue(pushed.length() > 0.05);
            assertEquals(InteractionResult.CONSUME, click(game, chopped, true));
            // No tick runs between the two clicks, so an identical velocity shows that the second
            // click added no push.
            assertEquals(pushed, chopped.body().velocity);
            assertEquals(1, chopped.drops().size());
            game.tick(10);
            player.lookAt(EntityAnchorArgument.Anchor.EYES, chopped.position());
            // A player attack, aimed at the log, releases it; the axe loses one durability and
            // exactly one oak log item drops into the world.
            assertTrue(chopped.hurtServer(game.level, player.damageSources().playerAttack(player), 1));
            assertTrue(chopped.isRemoved() && player.getMainHandItem().getDamageValue() == 1);
            assertEquals(1, all(game, ItemEntity.class).stream().filter(item -> item.getItem().is(Items.OAK_LOG)).count());

            // A wall stops the pull; a nearly full inventory takes one drop, the rest stays.
            player.setPos(8.5, 64, 2.8);
            player.setShiftKeyDown(false);
            // The stone at (8, 64, 1) lies between the player at z 2.8 and the far log at z 0.5.
            game.level.setBlock(new BlockPos(8, 64, 1), Blocks.STONE.defaultBlockState(), 3);
            game.tick(10);
            assertTrue(far.body().sleeping && far.drops().size() == 3);
            game.level.setBlock(new BlockPos(8, 64, 1), Blocks.AIR.defaultBlockState(), 3);
            // Slot 1 is left one short of a full oak stack and slots 2 to 35 are filled with dirt,
            // so the log can give up only one drop and keeps the other two.
            player.getInventory().setItem(1, new ItemStack(Items.OAK_LOG, 63));
            for (int slot = 2; slot < 36; slot++) player.getInventory().setItem(slot, new ItemStack(Items.DIRT, 64));
            game.tick(30);
            assertTrue(!far.isRemoved() && far.drops().size() == 2 && oak(game) == 64);
        }
    }

    /**
     * saveWithoutId writes into a fresh tag, so the result holds only what the entity itself
     * saves.
     */
    private static CompoundTag save(PhysicalWoodEntity entity) {
        CompoundTag tag = new CompoundTag();
        entity.saveWithoutId(tag);
        return tag;
    }

    /**
     * Wraps the buffer with the server's registries and the NeoForge connection type, which
     * registry-aware stack encoding needs.
     */
    private static RegistryFriendlyByteBuf buf(Game game, ByteBuf bytes) {
        return new RegistryFriendlyByteBuf(bytes, game.level.registryAccess(), ConnectionType.NEOFORGE);
    }

    /** The copies save and write what the original did; spawn data is read to its last byte. */
    private static <T extends PhysicalWoodEntity & IEntityWithComplexSpawn> void roundTrip(Game game, T entity, T loaded, T spawned) {
        CompoundTag saved = save(entity);
        loaded.load(saved);
        // Saving the loaded copy must give back the same tag, so every saved field is restored on
        // load.
        assertEquals(saved, save(loaded));
        ByteBuf bytes = Unpooled.buffer(), again = Unpooled.buffer();
        entity.writeSpawnData(buf(game, bytes));
        // The copy is taken before reading, because readSpawnData moves the reader index of bytes
        // forward.
        ByteBuf written = bytes.copy();
        spawned.readSpawnData(buf(game, bytes));
        spawned.writeSpawnData(buf(game, again));
        // All spawn bytes must be consumed, and the client copy must write exactly what the
        // original wrote.
        assertTrue(!bytes.isReadable() && written.equals(again));
    }

    /** Job 13 and WoodSave: a tree with a carved base and a loose log round-trip; bad data loads safely. */
    @Test
    void savesAndSpawnDataRoundTrip() {
        try (Game game = new Game()) {
            BlockPos root = game.oak(new BlockPos(0, 64, 3), 5);
            game.face(root);
            // Strikes without asserting; the tree only has to exist by the end of the loop.
            for (int i = 0; i < 30 && all(game, FallingTreeEntity.class).isEmpty(); i++) Chopping.applyStrike(game.player, root, Direction.SOUTH);
            FallingTreeEntity tree = all(game, FallingTreeEntity.class).getFirst();
            game.tick(5);
            WoodVolume uncut = new WoodVolume();
            uncut.crop(tree.cutHeight(), false);
            // A full volume cropped at the tree's cut height stands for an uncut base, so a base
            // part with fewer voxels shows the carving was carried into the tree.
            assertTrue(tree.parts().stream().anyMatch(part -> part.base() && part.volume().count() < uncut.count()));
            var type = ImmersiveTreeChop.FALLING_TREE.get();
            // The load copy lives in the server level and the spawn copy in the client level, as
            // it would in a real game.
            roundTrip(game, tree, new FallingTreeEntity(type, game.level), new FallingTreeEntity(type, game.client.level));

            var registries = game.level.registryAccess();
            // A custom name, a damaged axe and an enchantment give the drops components that must
            // survive both encodings.
            ItemStack named = new ItemStack(Items.OAK_LOG, 7), axe = new ItemStack(Items.IRON_AXE);
            named.set(DataComponents.CUSTOM_NAME, Component.literal("Beam"));
            axe.setDamageValue(40);
            axe.enchant(registries.lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.EFFICIENCY), 3);
            WoodVolume carved = new WoodVolume();
            carved.carve(new Vec3(0.5, 0.5, 1), Direction.SOUTH, 0.4F, 7);
            LooseLogEntity log = LooseLogEntity.fromTree(game.level, Blocks.BIRCH_LOG.defaultBlockState(), List.of(named, axe, new ItemStack(Items.OAK_LOG)),
                    new Vec3(0.5, 64.5, 0.5), new Quaternionf().rotationX(0.7F), new Vec3(0.1, 0, 0), new Vec3(0, 0.05, 0), 2.5F, game.player.getUUID(), 0.45F, carved);
            LooseLogEntity loaded = new LooseLogEntity(ImmersiveTreeChop.LOOSE_LOG.get(), game.level);
            roundTrip(game, log, loaded, new LooseLogEntity(ImmersiveTreeChop.LOOSE_LOG.get(), game.client.level));
            // ItemStack.matches compares item, count and components, so each drop must survive the
            // load unchanged.
            for (int i = 0; i < 3; i++) assertTrue(ItemStack.matches(log.drops().get(i), loaded.drops().get(i)));

            // A tag holding no stack loads as no drop; corrupted motion loads bounded.
            CompoundTag bad = save(log);
            bad.getListOrEmpty("Drops").add(new CompoundTag());
            CompoundTag body = bad.getCompoundOrEmpty("Body");
            // A downward speed of 50 is expected to load as 2.8, and an angular vector containing
            // NaN is expected to load as zero.
            body.put("Velocity", PhysicalWoodEntity.vector(new Vec3(0, -50, 0)));
            body.put("Angular", PhysicalWoodEntity.vector(new Vec3(1, 0, Double.NaN)));
            loaded = new LooseLogEntity(ImmersiveTreeChop.LOOSE_LOG.get(), game.level);
            loaded.load(bad);
            assertEquals(3, loaded.drops().size());
            assertEquals(List.of(new Vec3(0, -2.8, 0), Vec3.ZERO), List.of(loaded.body().velocity, loaded.body().angular));
        }
    }

    /** Job 7: a saved timber_log loads by its id and becomes loose logs, all or nothing. */
    @Test
    void legacyTimberLogBecomesLooseLogsAllOrNothing() {
        try (Game game = new Game()) {
            var registries = game.level.registryAccess();
            ListTag sections = new ListTag();
            for (int i = 0; i < 2; i++) {
                CompoundTag section = new CompoundTag();
                // The second section sits one block above the first.
                section.putLong("Offset", BlockPos.ZERO.above(i).asLong());
                section.put("Wood", NbtUtils.writeBlockState(Blocks.OAK_LOG.defaultBlockState()));
                // A whole log, then drops with no voxels left (a thin slab).
                section.putLongArray("Voxels", i == 0 ? new WoodVolume().data() : new long[64]);
                ListTag drops = new ListTag();
                // The first section drops one oak log and the second drops two sticks.
                drops.add(WoodSave.item(new ItemStack(i == 0 ? Items.OAK_LOG : Items.STICK, i + 1), registries));
                section.put("Drops", drops);
                sections.add(section);
            }
            CompoundTag saved = new CompoundTag();
            saved.putString("id", "timberfall:timber_log");
            saved.put("Pos", PhysicalWoodEntity.vector(new Vec3(0.5, 66, 0.5)));
            saved.put("Sections", sections);
            // EntityType.create chooses the type from the old id in the tag and builds the
            // migration entity with spawn reason LOAD.
            Entity legacy = EntityType.create(TagValueInput.create(ProblemReporter.DISCARDING, registries, saved), game.level, EntitySpawnReason.LOAD).orElseThrow();
            assertTrue(legacy instanceof LegacyWoodMigrationEntity && game.level.addFreshEntity(legacy));

            int[] joins = {0};
            // An array is used so the lambda can change the count; only the second loose-log join
            // is refused.
            refuse = entity -> entity instanceof LooseLogEntity && entity.level() == game.level && ++joins[0] == 2;
            game.tick(1);
            // After the refused split no log is left and the old entity keeps both of its
            // sections, so the migration is all or nothing.
            assertTrue(all(game, LooseLogEntity.class).isEmpty() && !legacy.isRemoved());
            assertEquals(2, save((PhysicalWoodEntity) legacy).getListOrEmpty("Sections").size());
            // Within twenty more ticks the migration is retried and succeeds.
            game.tick(20);
            assertTrue(legacy.isRemoved());
            List<String> logs = all(game, LooseLogEntity.class).stream().map(log -> log.length() + " " + log.drops()).sorted().toList();
            // Sorting the strings makes the order fixed: the empty second section becomes a log of
            // length 0.125 that still carries its sticks.
            assertEquals(List.of("0.125 [2 minecraft:stick]", "1.0 [1 minecraft:oak_log]"), logs);
        }
    }
}
