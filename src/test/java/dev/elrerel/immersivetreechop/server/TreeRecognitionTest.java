/*
 * Tests that TreeScanner.inspect, Chopping and PlacedLogs decide together which log columns count
 * as natural trees that may be chopped, and why any other column is refused. Each test opens a
 * Game, grows oaks with game.oak, changes blocks, then checks the scan's Tree (logs, leaves,
 * width) or its Failure. Placed-log records are kept per level through PlacedLogs.get. placeBlock,
 * placeCaptured and destroyBlock update them, and strikes and sapling growth clear them. The last
 * test closes one server and reads the same world folder with a new MinecraftServer, so records
 * must be saved and old files imported.
 */
package dev.elrerel.immersivetreechop.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.elrerel.immersivetreechop.Game;
import dev.elrerel.immersivetreechop.ImmersiveTreeChop;
import dev.elrerel.immersivetreechop.block.CutLogBlockEntity;
import dev.elrerel.immersivetreechop.server.TreeScanner.Failure;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.storage.LevelResource;

import org.junit.jupiter.api.Test;

/** Jobs 8 (tree recognition) and 9 (placed logs), from the scan's callers and the host's place, break and save paths. */
class TreeRecognitionTest {
    /**
     * One natural oak is scanned from both the server and the client level, then six kinds of
     * column are each refused with their own Failure.
     */
    @Test
    void naturalTreesAreToldFromBuiltOnesEachRefusalWithItsReason() {
        try (Game game = new Game()) {
            ServerLevel level = game.level;
            // The returned position is used as the trunk base: the scan from it finds all 5 logs.
            BlockPos oak = game.oak(new BlockPos(0, 64, -8), 5);
            // One tick runs before the server scan is compared with game.client.level, whose leaf
            // positions must match exactly.
            game.tick(1);
            TreeScanner.Tree tree = TreeScanner.inspect(level, oak).tree();
            assertEquals(5, tree.logs().size());
            assertEquals(41, tree.leaves().size());
            // ChopClient scans the client's mirror of the same world.
            assertEquals(tree.leaves().keySet(), TreeScanner.inspect(game.client.level, oak).tree().leaves().keySet());

            // A crown of persistent leaves: Chopping.begin refuses and tells the player why.
            BlockPos built = game.oak(new BlockPos(0, 64, 8), 5);
            // The box spans x -2..2, y 66..69, z 6..10. With the trunk at (0,64,8), that is two to
            // five blocks up and two blocks round the trunk. Only blocks that are already oak
            // leaves are swapped for persistent ones, so the crown keeps its shape but no longer
            // counts as natural.
            for (BlockPos pos : BlockPos.betweenClosed(-2, 66, 6, 2, 69, 10))
                if (level.getBlockState(pos).is(Blocks.OAK_LEAVES)) level.setBlock(pos, Blocks.OAK_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true), 3);
            game.face(built);
            assertFalse(Chopping.begin(game.player, built));
            // The last chat message must be the language's text for NO_CROWN's key; getOrDefault
            // gives back the key itself where no text exists.
            assertEquals(Language.getInstance().getOrDefault(Failure.NO_CROWN.translation()), game.player.receivedMessages().getLast().getString());

            // A lone log lying along X gives NOT_TRUNK. A cut-log block initialised from an oak
            // log facing south and then made a stump gives STUMP.
            BlockPos sideways = new BlockPos(10, 64, 0), stump = new BlockPos(12, 64, 0);
            level.setBlock(sideways, Blocks.OAK_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.X), 3);
            level.setBlock(stump, ImmersiveTreeChop.CUT_LOG.get().defaultBlockState(), 3);
            ((CutLogBlockEntity) level.getBlockEntity(stump)).initialize(Blocks.OAK_LOG.defaultBlockState(), Direction.SOUTH);
            ((CutLogBlockEntity) level.getBlockEntity(stump)).makeStump();
            // Two logs taller than TreeScanner.MAX_HEIGHT, so the scan gives TOO_LARGE.
            BlockPos tall = game.oak(new BlockPos(10, 64, 8), TreeScanner.MAX_HEIGHT + 2);
            BlockPos unloaded = game.oak(new BlockPos(32, 64, 8), 5);
            // Only the block just west of the trunk base is marked unloaded, and that is enough
            // for UNLOADED.
            level.markUnloaded(unloaded.offset(-1, 0, 0));
            // Map.of rejects duplicate keys, so the six positions must all differ. oak.above(3) is
            // a mid-trunk block of the natural oak above, refused as CUT_TOO_HIGH.
            Map<BlockPos, Failure> refused = Map.of(built, Failure.NO_CROWN, sideways, Failure.NOT_TRUNK, oak.above(3), Failure.CUT_TOO_HIGH,
                    stump, Failure.STUMP, tall, Failure.TOO_LARGE, unloaded, Failure.UNLOADED);
            refused.forEach((pos, failure) -> {
                assertEquals(failure, TreeScanner.inspect(level, pos).failure());
                // Every failure needs a translation; failure::name labels the assertion that
                // fails.
                assertTrue(Language.getInstance().has(failure.translation()), failure::name);
            });
        }
    }

    @Test
    void neighbouringTrunksAndTheirLeavesAreLeftOutAndATwoByTwoTrunkIsWhole() {
        try (Game game = new Game()) {
            // Two oaks four apart, joined by a branch below their crowns.
            BlockPos oak = game.oak(new BlockPos(0, 64, -6), 6), other = game.oak(new BlockPos(4, 64, -6), 6);
            // Three X-axis logs at y 65, x 1..3, bridge the trunks at x 0 and x 4. The 9 logs
            // expected are this oak's 6 plus the 3 branch logs, with none of the other trunk.
            for (int x = 1; x < 4; x++) game.level.setBlock(oak.offset(x, 1, 0), Blocks.OAK_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.X), 3);
            TreeScanner.Tree tree = TreeScanner.inspect(game.level, oak).tree();
            assertEquals(9, tree.logs().size());
            assertTrue(tree.logs().containsKey(oak.offset(3, 1, 0)) && !tree.logs().containsKey(other.above()));
            // A leaf one from this trunk stays; one next to the other trunk, or as near to both, is left out.
            assertTrue(tree.leaves().containsKey(oak.offset(1, 3, 0)));
            // The leaf at x 2 is two from both trunks and the one at x 3 is one from the other
            // trunk; both are left out, while the one at x 1, next to this trunk, stays.
            assertFalse(tree.leaves().containsKey(oak.offset(2, 3, 0)) || tree.leaves().containsKey(other.offset(-1, 3, 0)));

            BlockPos big = new BlockPos(10, 64, -6);
            // Four height-6 columns in a 2×2 square scan as one tree: width 4, logs 4 × 6 = 24.
            for (BlockPos column : List.of(big, big.east(), big.south(), big.south().east())) game.oak(column, 6);
            tree = TreeScanner.inspect(game.level, big).tree();
            assertEquals(4, tree.width());
            assertEquals(24, tree.logs().size());
        }
    }

    @Test
    void placingGrowingAndBreakingLogsKeepThePlacedSet() {
        try (Game game = new Game()) {
            ServerLevel level = game.level;
            PlacedLogs records = PlacedLogs.get(level);
            BlockPos oak = game.oak(new BlockPos(0, 64, -6), 5);
            // The base log is cleared and put back through placeBlock. That must record it as
            // manual, and the whole otherwise natural tree is then refused as PLACED.
            level.setBlock(oak, Blocks.AIR.defaultBlockState(), 3);
            assertTrue(level.placeBlock(game.player, oak, Blocks.OAK_LOG.defaultBlockState(), Blocks.DIRT.defaultBlockState()));
            assertTrue(records.manual(oak));
            assertEquals(Failure.PLACED, TreeScanner.inspect(level, oak).failure());
            // Breaking through the game mode removes the record again.
            assertTrue(new ServerPlayerGameMode(game.player).destroyBlock(oak));
            assertFalse(records.contains(oak));

            // A multi-block placement records every log it placed.
            BlockPos pillar = new BlockPos(8, 64, -6);
            // Every setBlock inside the captured action counts as placed by the player, so both
            // logs are recorded.
            level.placeCaptured(game.player, Blocks.STONE.defaultBlockState(), () -> {
                level.setBlock(pillar, Blocks.OAK_LOG.defaultBlockState(), 3);
                level.setBlock(pillar.above(), Blocks.OAK_LOG.defaultBlockState(), 3);
            });
            assertTrue(records.manual(pillar) && records.manual(pillar.above()));

            // A sapling (any kind) growing into a tree records nothing and clears what was recorded there before.
            BlockPos sapling = new BlockPos(0, 64, 6);
            // A record is seeded two above the sapling, so the test can show that growth clears
            // it.
            records.add(sapling.above(2));
            level.setBlock(sapling, Blocks.BIRCH_SAPLING.defaultBlockState(), 3);
            assertTrue(level.placeCaptured(game.player, Blocks.DIRT.defaultBlockState(), () -> game.oak(sapling, 5)));
            // Positions 0..4 are the five trunk logs grown from the sapling.
            assertTrue(IntStream.range(0, 5).noneMatch(y -> records.contains(sapling.above(y))));
            assertTrue(TreeScanner.inspect(level, sapling).tree() != null);
        }
    }

    @Test
    void placedLogsPersistWithTheWorldAndOldFilesAreImported() throws Exception {
        Path world;
        // leaf is one east of the oak's trunk at y 67. placed is a log set on stone just before
        // shutdown, so it must be written when the server closes.
        BlockPos oak = new BlockPos(0, 64, -6), built = new BlockPos(8, 64, -6), leaf = oak.offset(1, 3, 0), placed = new BlockPos(-8, 64, 0);
        try (Game game = new Game()) {
            world = game.server.getWorldPath(LevelResource.ROOT);
            // An older file (manual and legacy records apart) in each of the three places it was kept.
            CompoundTag data = new CompoundTag(), file = new CompoundTag();
            // A version-2 file keeps manual positions under Logs and legacy ones under LegacyLogs,
            // as BlockPos.asLong values.
            data.putInt("Version", 2);
            data.putLongArray("Logs", new long[] {leaf.asLong()});
            // i 0..4 gives oak.above(0..4) and i 5..9 gives built.above(0..4), so both five-log
            // trunks are legacy only.
            data.putLongArray("LegacyLogs", IntStream.range(0, 10).mapToLong(i -> (i < 5 ? oak : built).above(i % 5).asLong()).toArray());
            file.put("data", data);
            // The three folders are the overworld's data folder, the nether's data folder and a
            // minecraft subfolder of the end's data folder.
            List<Path> old = List.of(world.resolve("data"), world.resolve("dimensions/minecraft/the_nether/data"),
                    world.resolve("dimensions/minecraft/the_end/data/minecraft"));
            for (Path folder : old) {
                Files.createDirectories(folder);
                NbtIo.writeCompressed(file, folder.resolve("timberfall_placed_logs.dat"));
            }
            for (var dimension : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
                PlacedLogs records = PlacedLogs.get(game.server.getLevel(dimension));
                // Every dimension must import the same file: the leaf as manual, the oak as legacy
                // but not manual.
                assertTrue(records.manual(leaf) && records.legacy(oak) && !records.manual(oak), dimension::toString);
            }

            // A legacy-only tree on dirt is recovered when cut; one on stone stays protected.
            game.oak(oak, 5);
            game.oak(built, 5);
            // Only the ground under built differs (stone instead of dirt), which is what keeps
            // that tree protected.
            game.level.setBlock(built.below(), Blocks.STONE.defaultBlockState(), 3);
            PlacedLogs records = PlacedLogs.get(game.level);
            // One strike on the legacy oak on dirt succeeds and clears even its top record at
            // above(4).
            assertTrue(Chopping.applyStrike(game.player, oak, Direction.SOUTH));
            assertFalse(records.contains(oak.above(4)));
            assertEquals(Failure.PLACED, TreeScanner.inspect(game.level, built).failure());
            // Felling probes every leaf with a break event; that leaves the record on the leaf.
            for (int i = 0; i < 20 && game.level.getBlockState(oak.above()).is(Blocks.OAK_LOG); i++) Chopping.applyStrike(game.player, oak, Direction.SOUTH);
            assertTrue(game.level.isEmptyBlock(oak.above()) && records.manual(leaf));
            game.level.placeBlock(game.player, placed, Blocks.OAK_LOG.defaultBlockState(), Blocks.STONE.defaultBlockState());
        }
        // A new server on the same world folder reads back what the first one saved.
        PlacedLogs records = PlacedLogs.get(new MinecraftServer(world).overworld());
        // The legacy record of the uncut tree survives the reload, but the felled oak's base
        // record does not.
        assertTrue(records.manual(placed) && records.manual(leaf) && records.legacy(built));
        assertFalse(records.contains(oak));
    }
}
