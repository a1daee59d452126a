/*
 * Game tests for TreeScanner.find and inspect, run in a cleared area with a dirt floor that
 * clearing resets before each build. They check four kinds of tree: vanilla 2x2 trees grown from
 * real configured features and chopped from every trunk column; a hand-built 2x2 trunk with a very
 * dense crown; two separate stems sharing one oversized crown; and stems that touch only
 * diagonally. A final test checks the Failure reasons inspect reports for a crownless column, a
 * cut too high on it, and a log recorded in PlacedLogs.
 */
package dev.elrerel.immersivetreechop.gametest;

import dev.elrerel.immersivetreechop.server.PlacedLogs;
import dev.elrerel.immersivetreechop.server.TreeScanner;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.features.TreeFeatures;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

/** Tree recognition tests, including vanilla-generated multi-log trees. */
public final class TreeRecognitionTests {
    /**
     * Sets a 14×38×14 box (x and z from -6 to 7, y from 0 to 37 around relative (5,2,5)) to air,
     * with a 14×14 dirt layer one block below. UPDATE_CLIENTS sends the changes without neighbour
     * updates. Calling this again wipes the previous tree, which lets one test place many trees in
     * turn.
     */
    private static BlockPos clearing(GameTestHelper h) {
        BlockPos root = h.absolutePos(new BlockPos(5, 2, 5));
        for (BlockPos p : BlockPos.betweenClosed(root.offset(-6, 0, -6), root.offset(7, 37, 7)))
            h.getLevel().setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        for (BlockPos p : BlockPos.betweenClosed(root.offset(-6, -1, -6), root.offset(7, -1, 7)))
            h.getLevel().setBlock(p, Blocks.DIRT.defaultBlockState(), Block.UPDATE_CLIENTS);
        return root;
    }

    @GameTest(templateNamespace = "minecraft", template = "igloo/top", batch = "trees", timeoutTicks = 200)
    public static void vanillaMegaSprucePineAndJungleRecognizeEveryTrunkCorner(GameTestHelper h) {
        // Failures are collected instead of asserted at once, so a single run reports every
        // failing feature, seed and corner.
        ArrayList<String> failures = new ArrayList<>();
        Registry<ConfiguredFeature<?, ?>> registry = h.getLevel().registryAccess().lookupOrThrow(Registries.CONFIGURED_FEATURE);
        for (ResourceKey<ConfiguredFeature<?, ?>> key : List.of(TreeFeatures.MEGA_SPRUCE, TreeFeatures.MEGA_PINE, TreeFeatures.MEGA_JUNGLE_TREE)) {
            for (int seed = 0; seed < 4; seed++) {
                BlockPos root = clearing(h);
                // Each seed gives a repeatable shape: 4 seeds for each of 3 features, so 12
                // generated trees, each started from a fresh clearing.
                boolean placed = registry.getOrThrow(key).value().place(
                        h.getLevel(), h.getLevel().getChunkSource().getGenerator(), RandomSource.create(seed), root);
                h.assertTrue(placed, "vanilla generator creates " + key.identifier() + " seed " + seed);
                // The log and leaf counts are only used in failure messages, to show what the
                // generator built.
                int leaves = 0, logs = 0;
                for (BlockPos p : BlockPos.betweenClosed(root.offset(-6, 0, -6), root.offset(7, 37, 7))) {
                    if (TreeScanner.naturalLeaf(h.getLevel().getBlockState(p))) leaves++;
                    if (h.getLevel().getBlockState(p).is(BlockTags.LOGS)) logs++;
                }
                // Scans from each of the four 2×2 trunk columns. Each must return the tree with
                // width() 4; a missing tree and a wrong width are both recorded.
                for (int x = 0; x < 2; x++) for (int z = 0; z < 2; z++) {
                    Optional<TreeScanner.Tree> found = TreeScanner.find(h.getLevel(), root.offset(x, 0, z));
                    if (found.isEmpty() || found.get().width() != 4)
                        failures.add(key.identifier() + " seed=" + seed + " corner=" + x + "," + z
                                + " generated=" + logs + " logs/" + leaves + " leaves");
                }
            }
        }
        h.assertTrue(failures.isEmpty(), "vanilla 2x2 trees must chop from every side: " + failures);
        h.succeed();
    }

    @GameTest(templateNamespace = "minecraft", template = "igloo/top", batch = "trees")
    public static void largeDenseCrownDoesNotRejectNormalFourColumnTrunk(GameTestHelper h) {
        BlockPos root = clearing(h);
        // A 2×2 spruce trunk 24 blocks high gives the 96 logs named in the message.
        for (int y = 0; y < 24; y++) for (int x = 0; x < 2; x++) for (int z = 0; z < 2; z++)
            h.getLevel().setBlock(root.offset(x, y, z), Blocks.SPRUCE_LOG.defaultBlockState(), Block.UPDATE_CLIENTS);
        for (int y = 5; y < 25; y++) for (int x = -3; x <= 4; x++) for (int z = -3; z <= 4; z++) {
            BlockPos p = root.offset(x, y, z);
            // dx and dz measure the distance outside the two-wide trunk footprint. x = 0 or 1
            // gives 0, x = -3 gives 3 and x = 4 gives 3. Cells with dx + dz ≤ 5 get leaves, with
            // DISTANCE set to dx + dz + 1 capped at 6, so the outer ring at a sum of 5 gets 6. The
            // air check keeps the trunk logs inside the crown's height from being overwritten.
            int dx = Math.max(0, Math.max(-x, x - 1)), dz = Math.max(0, Math.max(-z, z - 1));
            if (dx + dz <= 5 && h.getLevel().getBlockState(p).isAir())
                h.getLevel().setBlock(p, Blocks.SPRUCE_LEAVES.defaultBlockState().setValue(LeavesBlock.DISTANCE, Math.min(6, dx + dz + 1)),
                        Block.UPDATE_CLIENTS);
        }
        h.assertTrue(TreeScanner.find(h.getLevel(), root).isPresent(), "a dense crown around a normal 96-log trunk remains choppable");
        h.succeed();
    }

    @GameTest(templateNamespace = "minecraft", template = "igloo/top", batch = "trees")
    public static void forestCrownLimitCountsOwnedLeavesAfterSeparatingNeighbour(GameTestHelper h) {
        BlockPos root = clearing(h);
        int leaves = 0;
        // Two single-column stems, 34 high, at x = 0 and x = 3. Being three apart, they are not
        // adjacent.
        for (int y = 0; y < 34; y++) for (int x : new int[]{0, 3})
            h.getLevel().setBlock(root.offset(x, y, 0), Blocks.SPRUCE_LOG.defaultBlockState(), Block.UPDATE_CLIENTS);
        // A diamond crown (|x| + |z| ≤ 6) around the root stem, spanning y 4 to 33, reaches past
        // the neighbour stem. Every leaf has DISTANCE 1, and the count is kept so the next assert
        // can prove that the combined crown exceeds 2048.
        for (int y = 4; y < 34; y++) for (int x = -5; x <= 6; x++) for (int z = -4; z <= 4; z++) {
            BlockPos p = root.offset(x, y, z);
            if (Math.abs(x) + Math.abs(z) <= 6 && h.getLevel().getBlockState(p).isAir()) {
                h.getLevel().setBlock(p, Blocks.SPRUCE_LEAVES.defaultBlockState().setValue(LeavesBlock.DISTANCE, 1), Block.UPDATE_CLIENTS);
                leaves++;
            }
        }
        h.assertTrue(leaves > 2048, "combined forest crown exceeds a single-tree leaf budget");
        TreeScanner.Scan scan = TreeScanner.inspect(h.getLevel(), root);
        h.assertTrue(scan.tree() != null, "own crown is accepted after separating the neighbouring stem: " + scan.failure());
        // Asks for exactly the 34 logs of the root stem, width 1, and fewer than 2048 leaves. This
        // shows that the neighbour's logs and a share of the shared crown are left out.
        h.assertTrue(scan.tree().width() == 1 && scan.tree().logs().size() == 34 && scan.tree().leaves().size() < 2048,
                "the neighbour is not collected or counted as this tree");
        h.succeed();
    }

    @GameTest(templateNamespace = "minecraft", template = "igloo/top", batch = "trees")
    public static void diagonalRootedTrunkIsNotMistakenForTwoByTwo(GameTestHelper h) {
        BlockPos root = clearing(h);
        // The stems at root and at root.east().south() meet only at a corner. Each is 8 logs high
        // and capped by a 5×5 leaf layer at y 8.
        for (int y = 0; y < 8; y++) for (BlockPos stem : List.of(root, root.east().south()))
            h.getLevel().setBlock(stem.above(y), Blocks.OAK_LOG.defaultBlockState(), Block.UPDATE_CLIENTS);
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++)
            if (h.getLevel().getBlockState(root.offset(x, 8, z)).isAir())
                h.getLevel().setBlock(root.offset(x, 8, z), Blocks.OAK_LEAVES.defaultBlockState().setValue(LeavesBlock.DISTANCE, 1), Block.UPDATE_CLIENTS);
        // From the root stem, find must return width 1 and 8 logs, only its own column.
        TreeScanner.Tree tree = TreeScanner.find(h.getLevel(), root).orElseThrow();
        h.assertTrue(tree.width() == 1 && tree.logs().size() == 8, "diagonally touching stems remain separate trees");
        h.succeed();
    }

    @GameTest(templateNamespace = "minecraft", template = "igloo/top", batch = "trees")
    public static void refusedTreeReportsAnActionableReason(GameTestHelper h) {
        BlockPos root = clearing(h);
        for (int y = 0; y < 4; y++) h.getLevel().setBlock(root.above(y), Blocks.OAK_LOG.defaultBlockState(), Block.UPDATE_CLIENTS);
        // A bare four-log column: inspecting from the base must report NO_CROWN, and from the top
        // log at above(3) it must report CUT_TOO_HIGH.
        h.assertTrue(TreeScanner.inspect(h.getLevel(), root).failure() == TreeScanner.Failure.NO_CROWN, "missing crown has its own failure reason");
        h.assertTrue(TreeScanner.inspect(h.getLevel(), root.above(3)).failure() == TreeScanner.Failure.CUT_TOO_HIGH, "high cut advises aiming lower");
        // Once the base is recorded in PlacedLogs, the same inspect reports PLACED instead of
        // NO_CROWN, so the placed-log reason wins over the missing crown.
        PlacedLogs.get(h.getLevel()).add(root);
        h.assertTrue(TreeScanner.inspect(h.getLevel(), root).failure() == TreeScanner.Failure.PLACED, "manual provenance is distinguished from missing leaves");
        h.succeed();
    }
}
