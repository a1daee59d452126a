/*
 * Game tests for the moment a falling tree lands and is replaced by loose log segments, and for
 * those segments' saving, spawn data, pickup timing and landing visual curves. Helpers build a
 * cleared area with a dirt floor, a five-log oak tree felled toward a fake player, and a pre-cut
 * birch segment. contact() then forces the tree into the grounded, sleeping pose that starts the
 * landing stage. Each test drives entities by calling tick() and afterPhysics() directly, so the
 * number of calls fixes the landing age being checked. Spawned segments are found by owner UUID
 * near the test origin, and loot is their summed stack count.
 */
package dev.elrerel.immersivetreechop.gametest;

import com.mojang.authlib.GameProfile;

import dev.elrerel.immersivetreechop.ImmersiveTreeChop;
import dev.elrerel.immersivetreechop.animation.LandingTransition;
import dev.elrerel.immersivetreechop.entity.FallingTreeEntity;
import dev.elrerel.immersivetreechop.entity.LooseLogEntity;
import dev.elrerel.immersivetreechop.server.TreeScanner;
import dev.elrerel.immersivetreechop.wood.WoodVolume;

import io.netty.buffer.Unpooled;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.network.connection.ConnectionType;

import org.joml.Quaternionf;

public final class LandingUpdateTests {
    /**
     * Root sits at relative (3,2,3). Air fills two blocks either side in X, from two back to three
     * forward in Z and eight blocks up, over a dirt floor one block below the root so falling wood
     * has ground to hit. UPDATE_CLIENTS sends the change to clients without neighbour updates.
     */
    private static BlockPos clear(GameTestHelper h) {
        BlockPos root = h.absolutePos(new BlockPos(3, 2, 3));
        for (BlockPos pos : BlockPos.betweenClosed(root.offset(-2, 0, -2), root.offset(2, 8, 3)))
            h.getLevel().setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        for (BlockPos pos : BlockPos.betweenClosed(root.offset(-2, -1, -2), root.offset(2, -1, 3)))
            h.getLevel().setBlock(pos, Blocks.DIRT.defaultBlockState(), Block.UPDATE_CLIENTS);
        return root;
    }

    /**
     * Stands the fake player two blocks toward +Z from the trunk, at root height, holding an iron
     * axe. The random UUID keeps each call's fake player distinct.
     */
    private static ServerPlayer player(GameTestHelper h, BlockPos root) {
        FakePlayer p = FakePlayerFactory.get(h.getLevel(), new GameProfile(UUID.randomUUID(), "itc-land-test"));
        p.setPos(root.getX() + 0.5, root.getY(), root.getZ() + 2);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_AXE));
        return p;
    }

    /**
     * Stacks five oak logs up from the root and records the same positions, in insertion order, as
     * the scanned tree with an empty second map. Those five logs are the five items the landing
     * tests expect as loot. The fall direction (0,0,1) points toward +Z, the side the player
     * stands on.
     */
    private static FallingTreeEntity tree(GameTestHelper h) {
        BlockPos root = clear(h);
        LinkedHashMap<BlockPos, BlockState> logs = new LinkedHashMap<>();
        for (int y = 0; y < 5; y++) {
            h.getLevel().setBlock(root.above(y), Blocks.OAK_LOG.defaultBlockState(), Block.UPDATE_CLIENTS);
            logs.put(root.above(y), Blocks.OAK_LOG.defaultBlockState());
        }
        ServerPlayer p = player(h, root);
        return FallingTreeEntity.create(h.getLevel(),
                new TreeScanner.Tree(root, logs, Map.of(), 1), 0.45F, new Vec3(0, 0, 1), p, p.getMainHandItem());
    }

    private static List<LooseLogEntity> logs(GameTestHelper h, UUID owner) {
        return h.getLevel().getEntitiesOfClass(LooseLogEntity.class,
                new AABB(h.absolutePos(BlockPos.ZERO)).inflate(20.0), log -> owner.equals(log.owner()));
    }

    private static int loot(List<LooseLogEntity> logs) {
        return logs.stream().flatMap(log -> log.drops().stream()).mapToInt(ItemStack::getCount).sum();
    }

    /**
     * Sixteen ticks let the fall begin; then the body is forced into a resting pose. Clearing the
     * hinge pivot and offset detaches it from the stump, and sleeping marks it as resting. The
     * tilt and small nonzero velocities give the handoff real motion to transfer. Callers expect
     * landed() with landingAge() 0 afterwards.
     */
    private static void contact(FallingTreeEntity tree) {
        for (int i = 0; i < 16; i++) tree.tick();
        tree.body().hingePivot = null;
        tree.body().hingeOffset = null;
        tree.body().sleeping = true;
        tree.body().orientation.rotateX(1.2F);
        tree.body().velocity = new Vec3(0.14, 0.01, -0.08);
        tree.body().angular = new Vec3(0.02, 0.04, -0.01);
        tree.publish();
        tree.afterPhysics();
    }

    /**
     * Builds a birch segment that is already cut: the volume is cropped at 0.375, matching the
     * bark offset passed in, and the quaternion lays it on its side with a quarter turn about X.
     * It carries three birch logs as loot and nonzero linear and angular motion.
     */
    private static LooseLogEntity segment(GameTestHelper h, Vec3 center, UUID owner) {
        WoodVolume volume = new WoodVolume();
        volume.crop(0.375F, false);
        return LooseLogEntity.fromTree(h.getLevel(), Blocks.BIRCH_LOG.defaultBlockState(),
                List.of(new ItemStack(Items.BIRCH_LOG, 3)), center, new Quaternionf().rotateX(1.5707964F),
                new Vec3(0.12, 0.0, 0.03), new Vec3(0.0, 0.03, 0.01), 2.625F, owner, 0.375F, volume);
    }

    @GameTest(templateNamespace = "minecraft", template = "igloo/top", batch = "landing")
    public static void contactWaitsForSettlingAndTransfersExactMotion(GameTestHelper h) {
        // Contact sets age 0, the loop runs ages 1 to 9 with the tree still whole, and the tenth
        // tick/afterPhysics pair completes the handoff.
        FallingTreeEntity tree = tree(h);
        contact(tree);
        h.assertTrue(tree.landed() && tree.landingAge() == 0 && !tree.isRemoved() && logs(h, tree.owner()).isEmpty(),
                "ground contact begins a landing stage rather than replacing the tree immediately");
        for (int i = 1; i < 10; i++) {
            tree.tick();
            tree.afterPhysics();
            h.assertTrue(!tree.isRemoved() && logs(h, tree.owner()).isEmpty(), "tree remains whole during settling");
        }
        // Local centres of the two groups; a segment with a positive bark offset is the cut base
        // and pairs with the lower centre.
        List<Vec3> centers = List.of(new Vec3(0.5, 1.725, 0.5), new Vec3(0.5, 4.0, 0.5));
        tree.tick();
        tree.afterPhysics();
        List<LooseLogEntity> result = logs(h, tree.owner());
        h.assertTrue(tree.isRemoved() && result.size() == 2 && loot(result) == 5,
                "one completed transition creates two groups with exactly five captured logs");
        for (LooseLogEntity log : result) {
            Vec3 local = centers.get(log.barkOffset() > 0 ? 0 : 1).subtract(tree.centerLocal());
            // The expected point is the parent position plus the local offset from the parent's
            // centre, rotated by the parent orientation. Velocity must equal the parent's point
            // velocity there, which is linear speed plus the rotational part.
            Vec3 world = tree.body().position.add(tree.body().rotate(local));
            h.assertTrue(log.position().distanceTo(world) < 1e-5
                            && log.body().velocity.distanceTo(tree.body().speedAt(world)) < 1e-5,
                    "segment starts at the parent's surface with its exact point velocity");
            h.assertTrue(log.body().angular.equals(tree.body().angular)
                            && Math.abs(log.body().orientation.dot(tree.body().orientation)) > 0.99999F,
                    "rotation and angular momentum remain continuous");
            // Delta movement is what the spawn packet carries, so it must already match the body
            // velocity.
            h.assertTrue(log.getDeltaMovement().distanceTo(log.body().velocity) < 1e-5
                            && log.halfWidth(0.0F) == 0.5,
                    "spawn packet starts with inherited motion and the full-size square surface");
        }
        h.succeed();
    }

    @GameTest(templateNamespace = "minecraft", template = "igloo/top", batch = "landing")
    public static void midLandingSaveResumesWithoutReplayOrDuplicateLoot(GameTestHelper h) {
        FallingTreeEntity tree = tree(h);
        contact(tree);
        // Four plain ticks move the age to 4. Six more tick/afterPhysics pairs after reload reach
        // age 10, where the first test completes.
        for (int i = 0; i < 4; i++) tree.tick();
        CompoundTag saved = new CompoundTag();
        tree.saveWithoutId(saved);
        tree.discard();
        FallingTreeEntity loaded = new FallingTreeEntity(ImmersiveTreeChop.FALLING_TREE.get(), h.getLevel());
        loaded.load(saved);
        h.assertTrue(loaded.landingAge() == 4,
                "save restores the exact landing stage");
        for (int i = 4; i < 10; i++) {
            loaded.tick();
            loaded.afterPhysics();
        }
        h.assertTrue(loaded.isRemoved() && loot(logs(h, loaded.owner())) == 5,
                "reload completes the remaining stage once");
        // A further afterPhysics on the removed tree must not spawn segments again, so the total
        // stays at 5.
        loaded.afterPhysics();
        h.assertTrue(loot(logs(h, loaded.owner())) == 5,
                "another completion callback cannot duplicate loot");
        h.succeed();
    }

    @GameTest(templateNamespace = "minecraft", template = "igloo/top", batch = "landing")
    public static void refusedHandoffRollsBackGeometryAndAllCapturedLoot(GameTestHelper h) {
        FallingTreeEntity tree = tree(h);
        contact(tree);
        // Ten ticks leave the tree at the completion age, so the next afterPhysics attempts the
        // handoff.
        for (int i = 0; i < 10; i++) tree.tick();
        UUID owner = tree.owner();
        AtomicInteger joins = new AtomicInteger();
        // Refuses the second segment of this tree to join the level
        Consumer<EntityJoinLevelEvent> guard = event -> {
            // Filtering by level and by this tree's owner keeps the guard away from other entities
            // joining during the batch.
            if (event.getLevel() != h.getLevel()) return;
            Entity entity = event.getEntity();
            // The counter lets the first segment join and cancels only the second, forcing a
            // partial handoff that must be undone in full.
            if (entity instanceof LooseLogEntity log && owner.equals(log.owner())
                    && joins.incrementAndGet() == 2) event.setCanceled(true);
        };
        // HIGHEST priority lets the cancellation happen before lower-priority listeners see the
        // join.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, EntityJoinLevelEvent.class, guard);
        CompoundTag saved = new CompoundTag();
        try {
            tree.afterPhysics();
            h.assertTrue(!tree.isRemoved() && logs(h, owner).isEmpty(),
                    "refused second segment rolls back the complete handoff");
            // The rolled-back, still pending state is saved so that the retry is exercised on a
            // reloaded tree.
            tree.saveWithoutId(saved);
        } finally {
            // Unregistering in finally keeps the guard from outliving this test even if the
            // assertion throws.
            NeoForge.EVENT_BUS.unregister(guard);
        }
        tree.discard();
        FallingTreeEntity loaded = new FallingTreeEntity(ImmersiveTreeChop.FALLING_TREE.get(), h.getLevel());
        loaded.load(saved);
        // With the guard gone, a single afterPhysics on the loaded tree retries the handoff and
        // must finish it.
        loaded.afterPhysics();
        List<LooseLogEntity> result = logs(h, owner);
        h.assertTrue(loaded.isRemoved() && loot(result) == 5
                && result.stream().anyMatch(log -> log.cutVolume() != null && log.barkOffset() > 0.4),
                "retry preserves carved base geometry and every captured stack");
        h.succeed();
    }

    @GameTest(templateNamespace = "minecraft", template = "igloo/top", batch = "landing")
    public static void segmentSaveKeepsCutSurfaceMotionAndSettlingAge(GameTestHelper h) {
        // Placed two blocks above the cleared root's centre so the segment starts in the air.
        LooseLogEntity log = segment(h, Vec3.atCenterOf(clear(h)).add(0.0, 2.0, 0.0), UUID.randomUUID());
        for (int i = 0; i < 6; i++) log.tick();
        CompoundTag saved = new CompoundTag();
        log.saveWithoutId(saved);
        log.discard();
        LooseLogEntity loaded = new LooseLogEntity(ImmersiveTreeChop.LOOSE_LOG.get(), h.getLevel());
        loaded.load(saved);
        // halfWidth(0) after reload must equal the curve at age 6, showing that the six ticks of
        // settling were restored rather than restarted.
        h.assertTrue(loaded.treeHandoff() && loaded.barkOffset() == 0.375F && loaded.length() == 2.625F
                        && loaded.halfWidth(0.0F) == LandingTransition.halfWidth(6.0F),
                "saved log retains cut phase, length and remaining settling");
        // The discarded original is still read here as the reference for voxels and motion.
        h.assertTrue(Arrays.equals(log.cutVolume().data(), loaded.cutVolume().data())
                        && loaded.drops().get(0).getCount() == 3,
                "cut voxels and captured loot survive saving");
        h.assertTrue(loaded.body().velocity.distanceTo(log.body().velocity) < 1e-5
                        && loaded.body().angular.distanceTo(log.body().angular) < 1e-5,
                "reloading does not reset motion");
        h.succeed();
    }

    @GameTest(templateNamespace = "minecraft", template = "igloo/top", batch = "landing")
    public static void spawnRoundTripPreservesBothFreshAndSettledGeometry(GameTestHelper h) {
        LooseLogEntity log = segment(h, Vec3.atCenterOf(clear(h)), UUID.randomUUID());
        // Stage 0 checks a fresh segment; stage 1 checks the same segment after 18 ticks, past age
        // 12, where the width curve reaches its final 0.46.
        for (int stage = 0; stage < 2; stage++) {
            if (stage == 1) for (int i = 0; i < 18; i++) log.tick();
            LooseLogEntity copy = new LooseLogEntity(ImmersiveTreeChop.LOOSE_LOG.get(), h.getLevel());
            RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(),
                    h.getLevel().registryAccess(), ConnectionType.NEOFORGE);
            try {
                log.writeSpawnData(buffer);
                copy.readSpawnData(buffer);
                // No readable bytes left means the reader consumed exactly what the writer wrote,
                // so the fields stayed aligned.
                h.assertTrue(buffer.readableBytes() == 0
                                && copy.treeHandoff() && copy.wood().equals(log.wood())
                                && copy.length() == log.length()
                                && copy.barkOffset() == 0.375F,
                        "spawn packet retains every shape parameter");
                h.assertTrue(Arrays.equals(copy.cutVolume().data(), log.cutVolume().data())
                                && copy.halfWidth(0.0F) == log.halfWidth(0.0F)
                                && copy.body().shapes.get(0).half().equals(log.body().shapes.get(0).half()),
                        "new tracking reproduces the existing visual surface and collider without replaying settling");
            } finally {
                // Each stage allocates a new Netty buffer, so it is released explicitly even on
                // failure.
                buffer.release();
            }
        }
        log.discard();
        h.succeed();
    }

    @GameTest(templateNamespace = "minecraft", template = "igloo/top", batch = "landing")
    public static void automaticPickupWaitsUntilPresentationIsComplete(GameTestHelper h) {
        BlockPos root = clear(h);
        ServerPlayer p = player(h, root);
        // The segment sits 0.65 above the player's feet, within reach, and is owned by that
        // player.
        LooseLogEntity log = segment(h, p.position().add(0.0, 0.65, 0.0), p.getUUID());
        log.body().sleeping = true;
        // attractTo must refuse at ages 0 through 23; the call after the 24th tick collects.
        for (int i = 0; i < 24; i++) {
            h.assertTrue(!log.attractTo(p) && !log.isRemoved()
                            && p.getInventory().countItem(Items.BIRCH_LOG) == 0,
                    "pickup cannot erase a segment while the landing transition is visible");
            log.tick();
        }
        h.assertTrue(log.attractTo(p) && log.isRemoved()
                        && p.getInventory().countItem(Items.BIRCH_LOG) == 3,
                "settled wood collects once with all captured items");
        // Once removed, the segment must refuse further attraction, and the count stays at 3.
        h.assertTrue(!log.attractTo(p) && p.getInventory().countItem(Items.BIRCH_LOG) == 3,
                "repeated attraction cannot duplicate items");
        h.succeed();
    }

    @GameTest(templateNamespace = "minecraft", template = "igloo/top", batch = "landing")
    public static void visualEnvelopeIsBoundedAndMatchesPhysicalCrossSection(GameTestHelper h) {
        // Starts at the full half-width of 0.5, so each age may only hold or shrink from the
        // previous one.
        double last = 0.5;
        for (int age = 0; age <= 24; age++) {
            double width = LandingTransition.halfWidth(age);
            h.assertTrue(Double.isFinite(width) && width <= last && width >= 0.46 && width <= 0.5,
                    "square surface contracts continuously within physical bounds");
            last = width;
        }
        h.assertTrue(LandingTransition.halfWidth(0.0F) == 0.5
                        && LandingTransition.halfWidth(12.0F) == 0.46
                        && LandingTransition.foliageAlpha(0.0F) == 1.0F
                        && LandingTransition.foliageAlpha(10.0F) == 0.0F,
                "start and final surfaces match their physical log sizes and fading crown");
        for (int age = 0; age <= 48; age++) {
            // dustAlpha takes the age and a lifetime of 48 ticks; every sample must stay within 0
            // to 0.16.
            float a = LandingTransition.dustAlpha(age, 48.0F);
            h.assertTrue(Float.isFinite(a) && a >= 0.0F && a <= 0.16,
                    "dust remains faint and bounded throughout its fade");
        }
        // An infinite lifetime must yield zero alpha rather than a value.
        h.assertTrue(LandingTransition.dustAlpha(0.0F, 48.0F) == 0.0F
                        && LandingTransition.dustAlpha(48.0F, 48.0F) == 0.0F
                        && LandingTransition.dustAlpha(3.0F, Float.POSITIVE_INFINITY) == 0.0F,
                "dust starts and ends transparently and rejects invalid lifetimes");
        h.succeed();
    }
}
