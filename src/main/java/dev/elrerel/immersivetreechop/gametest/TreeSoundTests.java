/*
 * Game tests that listen for at-position sound events with a "timberfall" id whose path starts
 * with "tree_" and check when the fall sequence plays. One test chops a small oak with real
 * strikes from a FakePlayer holding an iron axe. It expects exactly one sequence, starting on the
 * strike that completes the cut, using the FALL sound at pitch 1.0, while the tree is still
 * falling. The other test loads a tree with a late saved Age and checks that landing in
 * afterPhysics plays nothing. Each listener is added to the global NeoForge bus and removed in a
 * finally block, so it does not outlive its test.
 */
package dev.elrerel.immersivetreechop.gametest;

import com.mojang.authlib.GameProfile;

import dev.elrerel.immersivetreechop.ImmersiveTreeChop;
import dev.elrerel.immersivetreechop.block.CutLogBlockEntity;
import dev.elrerel.immersivetreechop.entity.FallingTreeEntity;
import dev.elrerel.immersivetreechop.server.Chopping;
import dev.elrerel.immersivetreechop.server.TreeScanner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;

/** Real in-game player actions against the timberfall tree sound contract. */
public final class TreeSoundTests {
    /**
     * Clears a 5×8×5 space, puts dirt under the root, stacks 5 oak logs and caps them with a 3×3
     * leaf layer at DISTANCE 1. The tree blocks use UPDATE_ALL, unlike the silent clear.
     */
    private static BlockPos oak(GameTestHelper h) {
        BlockPos root = h.absolutePos(new BlockPos(3, 2, 3));
        for (BlockPos p : BlockPos.betweenClosed(root.offset(-2, 0, -2), root.offset(2, 7, 2)))
            h.getLevel().setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        h.getLevel().setBlock(root.below(), Blocks.DIRT.defaultBlockState(), Block.UPDATE_ALL);
        for (int y = 0; y < 5; y++) h.getLevel().setBlock(root.above(y), Blocks.OAK_LOG.defaultBlockState(), Block.UPDATE_ALL);
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++)
            h.getLevel().setBlock(root.offset(x, 5, z), Blocks.OAK_LEAVES.defaultBlockState().setValue(LeavesBlock.DISTANCE, 1), Block.UPDATE_ALL);
        return root;
    }

    private static ServerPlayer player(GameTestHelper h, BlockPos root) {
        FakePlayer player = FakePlayerFactory.get(h.getLevel(), new GameProfile(UUID.randomUUID(), "treechop-sound"));
        // Stands 2 blocks along +z from the trunk centre, holding an iron axe for the strikes.
        player.setPos(root.getX() + .5, root.getY(), root.getZ() + 2);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_AXE));
        return player;
    }

    private static Consumer<PlayLevelSoundEvent.AtPosition> watch(
            GameTestHelper h, ArrayList<PlayLevelSoundEvent.AtPosition> heard) {
        // Ignores events from other levels and events without a sound, then keeps only matching
        // ids. The listener is returned so the caller can unregister it.
        Consumer<PlayLevelSoundEvent.AtPosition> listener = event -> {
            if (event.getLevel() != h.getLevel() || event.getSound() == null) return;
            Identifier id = event.getSound().value().location();
            if (id.getNamespace().equals("timberfall") && id.getPath().startsWith("tree_")) heard.add(event);
        };
        NeoForge.EVENT_BUS.addListener(EventPriority.NORMAL, PlayLevelSoundEvent.AtPosition.class, listener);
        return listener;
    }

    @GameTest(templateNamespace = "minecraft", template = "igloo/top", batch = "sound")
    public static void fallSequenceStartsOnceAtTheCompletedCut(GameTestHelper h) {
        BlockPos root = oak(h);
        ServerPlayer player = player(h, root);
        ArrayList<PlayLevelSoundEvent.AtPosition> heard = new ArrayList<>();
        Consumer<PlayLevelSoundEvent.AtPosition> listener = watch(h, heard);
        try {
            Chopping.applyStrike(player, root, Direction.SOUTH);
            // A single strike must not produce any matching sound.
            h.assertTrue(heard.isEmpty(), "ordinary axe strikes do not start the falling sequence");
            Direction[] faces = {Direction.SOUTH, Direction.WEST, Direction.NORTH, Direction.EAST};
            int hits = 0;
            // The post-increment makes the body see hits = 1 and 2 for SOUTH, then 3–5 WEST, 6–8
            // NORTH and 9–11 EAST, rotating every 3 strikes. The loop stops when root holds a
            // CutLogBlockEntity whose stump() is true, or after 48 strikes, when hits ends at 49.
            // So hits < 48 below means the stump appeared within the cap.
            while (!(h.getLevel().getBlockEntity(root) instanceof CutLogBlockEntity cut && cut.stump()) && hits++ < 48)
                Chopping.applyStrike(player, root, faces[(hits / 3) % 4]);
            h.assertTrue(hits < 48 && heard.size() == 1,
                    "one tree sequence starts on the final cut, with no synthetic creak or snap");
            // Compares the sound by reference with the registered FALL sound and requires its
            // pitch to be unchanged.
            h.assertTrue(heard.getFirst().getSound().value() == ImmersiveTreeChop.FALL.get()
                            && heard.getFirst().getOriginalPitch() == 1.0F,
                    "the provided sound plays at its original pitch");
            List<FallingTreeEntity> trees =
                    h.getLevel().getEntitiesOfClass(FallingTreeEntity.class, new AABB(root).inflate(20));
            // Looks within 20 blocks of the root for a tree owned by this player that has not
            // landed yet.
            h.assertTrue(trees.stream().anyMatch(tree -> player.getUUID().equals(tree.owner()) && !tree.landed()),
                    "the sound has already started while the tree is still falling");
            h.succeed();
        } finally {
            NeoForge.EVENT_BUS.unregister(listener);
        }
    }

    @GameTest(templateNamespace = "minecraft", template = "igloo/top", batch = "sound")
    public static void landingDoesNotReplayTheWholeFallSequence(GameTestHelper h) {
        BlockPos root = oak(h);
        ServerPlayer player = player(h, root);
        FallingTreeEntity tree = FallingTreeEntity.create(
                h.getLevel(), TreeScanner.find(h.getLevel(), root).orElseThrow(), Direction.NORTH, player);
        // Writes Age 281 into the saved tag and reloads it into the same entity, so the entity
        // resumes at that age.
        CompoundTag saved = new CompoundTag();
        tree.saveWithoutId(saved);
        saved.putInt("Age", 281);
        tree.load(saved);
        // Detaches the hinge and stops the body, then runs a single afterPhysics step. The tree
        // must report landed with no matching sound heard.
        tree.body().hingePivot = null;
        tree.body().hingeOffset = null;
        tree.body().velocity = Vec3.ZERO;
        ArrayList<PlayLevelSoundEvent.AtPosition> heard = new ArrayList<>();
        Consumer<PlayLevelSoundEvent.AtPosition> listener = watch(h, heard);
        try {
            tree.afterPhysics();
            h.assertTrue(tree.landed() && heard.isEmpty(),
                    "landing/release does not play a delayed or duplicate tree sequence");
            h.succeed();
        } finally {
            NeoForge.EVENT_BUS.unregister(listener);
        }
    }
}
