/*
 * Tests WoodVolume, a 16×16×16 voxel grid (count 4096 when full, row 256 per full horizontal
 * layer). The tests carve it by strikes in a live Game and call carve, crop, migrate, boxes, faces
 * and data directly. The rules checked are these: a carve removes only the voxels it reports, and
 * notches open on the struck side. Boxes and faces follow the remaining voxels, data round-trips,
 * and a save with only progress becomes an equal notch.
 */
package dev.elrerel.immersivetreechop.wood;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.elrerel.immersivetreechop.Game;
import dev.elrerel.immersivetreechop.ImmersiveTreeChop;
import dev.elrerel.immersivetreechop.block.CutLogBlockEntity;
import dev.elrerel.immersivetreechop.entity.FallingTreeEntity;
import dev.elrerel.immersivetreechop.server.Chopping;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The voxel wood of a cut log (issue 3): carved through the world, and its rules. */
class WoodVolumeTest {
    /**
     * Strikes repeat until the log above the base is gone or 20 strikes have been made.
     */
    @Test
    void strokesCarveTheCutLogUntilTheTreeFalls() {
        try (Game game = new Game()) {
            BlockPos oak = game.oak(new BlockPos(0, 64, -4), 5);
            List<Float> progress = new ArrayList<>();
            while (game.level.getBlockState(oak.above()).is(Blocks.OAK_LOG) && progress.size() < 20) {
                assertTrue(Chopping.applyStrike(game.player, oak, Direction.SOUTH));
                CutLogBlockEntity cut = (CutLogBlockEntity) game.level.getBlockEntity(oak);
                // Voxel (8,7,15) sits mid-width on the south edge at layer 7, where a south strike
                // opens the notch.
                assertTrue(cut.volume().count() < 4096 && !cut.volume().solid(8, 7, 15));
                progress.add(cut.progress());
            }
            // Progress must rise strictly with each strike; the list is printed if it does not.
            for (int i = 1; i < progress.size(); i++) assertTrue(progress.get(i) > progress.get(i - 1), progress::toString);
            // The tree must take more than two strikes. The base stays a stump of the cut-log
            // block, and exactly one FallingTreeEntity appears within 8 blocks.
            assertTrue(progress.size() > 2 && ((CutLogBlockEntity) game.level.getBlockEntity(oak)).stump());
            assertEquals(ImmersiveTreeChop.CUT_LOG.get(), game.level.getBlockState(oak).getBlock());
            assertEquals(1, game.level.getEntitiesOfClass(FallingTreeEntity.class, new AABB(oak).inflate(8), e -> true).size());
        }
    }

    @Test
    void carvingCutsNotchesThatLeaveTheRestSolid() {
        WoodVolume wood = new WoodVolume();
        // A carve with amount 0 removes nothing and returns 0.
        assertEquals(0, wood.carve(new Vec3(0.5, 0.45, 1), Direction.SOUTH, 0, 1));
        int south = wood.carve(new Vec3(0.5, 0.45, 1), Direction.SOUTH, 0.4F, 1);
        assertTrue(south > 0);
        // carve returns how many voxels it removed, so count drops by exactly that.
        assertEquals(4096 - south, wood.count());
        // The notch opens on the struck side at the struck layer; the far side stays solid.
        assertFalse(wood.solid(8, 7, 15));
        assertTrue(wood.solid(8, 7, 0) && wood.solid(8, 0, 15) && wood.solid(8, 15, 15));
        // Weakness points south (+z), and only the struck layer 7 lost voxels; layer 0 keeps all
        // 256.
        assertTrue(wood.weaknessDirection(7).z > 0 && wood.row(7) < 256 && wood.row(0) == 256);
        assertEquals(wood.row(7) / 256F, wood.strength(), 1e-6);
        // A second cut higher up on the west side adds to the first.
        int west = wood.carve(new Vec3(0, 0.8, 0.5), Direction.WEST, 0.4F, 2);
        assertTrue(west > 0 && !wood.solid(0, 12, 8) && !wood.solid(8, 7, 15) && wood.solid(15, 12, 8));
        // The counts add up, so the two notches overlap nowhere.
        assertEquals(4096 - south - west, wood.count());
    }

    @Test
    void boxesFacesAndDataFollowTheVoxels() {
        WoodVolume wood = new WoodVolume();
        assertEquals(List.of(new AABB(0, 0, 0, 1, 1, 1)), wood.boxes());
        assertEquals(6, wood.faces().size());
        assertTrue(wood.faces().stream().allMatch(WoodVolume.Face::outside));
        wood.carve(new Vec3(0.5, 0.45, 1), Direction.SOUTH, 0.4F, 1);
        double volume = wood.boxes().stream().mapToDouble(b -> b.getXsize() * b.getYsize() * b.getZsize()).sum();
        // Each voxel has volume 1/4096, so the boxes' total volume must equal count / 4096.
        assertEquals(wood.count() / 4096.0, volume, 1e-9);
        // Carving exposes inner faces, whose outside flag is false.
        assertTrue(wood.faces().stream().anyMatch(face -> !face.outside()));

        WoodVolume copy = new WoodVolume(wood.data());
        assertArrayEquals(wood.data(), copy.data());
        // Each bit of data is one voxel: one long with all 64 bits set gives 64.
        assertEquals(64, new WoodVolume(new long[] {-1L}).count());

        // crop keeps the layers under (or at and above) the cut height.
        WoodVolume piece = new WoodVolume();
        // Cut height 0.375 is 6 of 16 layers (0.375 × 16), so keeping those below leaves 6 × 256
        // voxels.
        piece.crop(0.375F, true);
        assertEquals(6 * 256, piece.count());
        assertEquals(0.375, piece.boxes().getFirst().maxY, 1e-9);
        piece.crop(0F, true);
        assertEquals(0, piece.count());
        assertTrue(piece.boxes().isEmpty() && piece.faces().isEmpty());
        WoodVolume top = new WoodVolume();
        // Keeping the part above the same height leaves 16 - 6 = 10 layers.
        top.crop(0.375F, false);
        assertEquals(10 * 256, top.count());
    }

    @Test
    void aProgressOnlySaveMigratesToANotchOfTheSameProgress() {
        WoodVolume wood = new WoodVolume();
        wood.migrate(0.5F, Direction.SOUTH, false);
        assertFalse(wood.solid(8, 7, 15));
        assertTrue(wood.solid(8, 7, 0));
        // Progress is recovered from strength as (1 - strength) / 0.72; for example, strength 0.64
        // gives 0.36 / 0.72 = 0.5.
        assertEquals(0.5, (1 - wood.strength()) / 0.72, 0.05);
        WoodVolume stump = new WoodVolume();
        stump.migrate(0.5F, Direction.EAST, true);
        // A stump migration empties layer 7 entirely and leaves a notch on the east side at layer
        // 6, with the west side solid.
        assertEquals(0, stump.row(7));
        assertFalse(stump.solid(15, 6, 8));
        assertTrue(stump.solid(0, 6, 8));
    }
}
