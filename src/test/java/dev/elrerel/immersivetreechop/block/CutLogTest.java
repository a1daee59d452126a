/*
 * Carves a notch into one five-log oak with three direct server strikes, then checks the cut log
 * left behind. Rays through the notch must reach deeper than rays beside it. The log must reach
 * the client after one tick, round-trip through its own saved tag and still load an older tag that
 * holds only wood and progress. When broken it drops one oak log; a second oak is struck until it
 * becomes a stump, and that stump drops two sticks.
 */
package dev.elrerel.immersivetreechop.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.elrerel.immersivetreechop.Game;
import dev.elrerel.immersivetreechop.server.Chopping;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Job 12 and WoodSave: the cut log block's shape, saves, client sync and drops. */
class CutLogTest {
    /** What the block at pos drops when the host breaks it for the survival player. */
    private static String broken(Game game, BlockPos pos) {
        // destroyBlock runs the server's survival breaking path, so the drops are whatever the
        // block yields. Only items inside the block's own cell are collected, printed as the
        // list's string.
        new ServerPlayerGameMode(game.player).destroyBlock(pos);
        return game.level.getEntitiesOfClass(ItemEntity.class, new AABB(pos), item -> true).stream().map(item -> item.getItem()).toList().toString();
    }

    @Test
    void cutLogFollowsItsVoxelsSavesSyncsAndDrops() {
        try (Game game = new Game()) {
            BlockPos root = game.oak(new BlockPos(0, 64, 3), 5), stump = game.oak(new BlockPos(8, 64, 3), 5);
            game.face(root);
            // Each strike must be accepted. Three land on the south face at the height Game.face
            // aims for.
            for (int i = 0; i < 3; i++) assertTrue(Chopping.applyStrike(game.player, root, Direction.SOUTH));
            CutLogBlockEntity cut = (CutLogBlockEntity) game.level.getBlockEntity(root);
            // Outline and collider: a ray into the notch goes past the face, one beside it stops there.
            for (ClipContext.Block mode : ClipContext.Block.values()) for (double y : new double[] {0.45, 0.9}) {
                Vec3 from = new Vec3(0.5, root.getY() + y, root.getZ() + 2);
                var hit = game.level.clip(new ClipContext(from, from.add(0, 0, -2), mode, ClipContext.Fluid.NONE, game.player));
                // Rays start at z+2 and run to z+0 for each block clip mode. At height 0.45 the
                // hit must lie deeper than z+0.9, behind the face at z+1. At 0.9 it must stop
                // before z+0.9, on the uncut face.
                assertTrue(hit.getBlockPos().equals(root) && hit.getLocation().z < root.getZ() + 0.9 == y < 0.5);
            }
            game.tick(1);
            // One tick carries the block entity to the client, and the mirror must hold the same
            // number of voxels.
            assertTrue(game.client.level.getBlockEntity(root) instanceof CutLogBlockEntity mirror && mirror.volume().count() == cut.volume().count());

            var registries = game.level.registryAccess();
            CompoundTag saved = cut.saveWithFullMetadata(registries);
            // Saving, loading that tag and saving again must give an equal tag.
            assertEquals(saved, BlockEntity.loadStatic(root, cut.getBlockState(), saved, registries).saveWithFullMetadata(registries));
            // The older tag has only an id, a wood state and a float progress. Loading it must
            // give back a progress of about 0.5, within 0.1.
            CompoundTag old = new CompoundTag();
            old.putString("id", "timberfall:cut_log");
            old.put("Wood", NbtUtils.writeBlockState(Blocks.OAK_LOG.defaultBlockState()));
            old.putFloat("Progress", 0.5F);
            assertEquals(0.5F, ((CutLogBlockEntity) BlockEntity.loadStatic(root, cut.getBlockState(), old, registries)).progress(), 0.1F);

            assertEquals("[1 minecraft:oak_log]", broken(game, root));
            game.face(stump);
            // Strikes at most 30 times and stops as soon as the block is a stump; each strike must
            // still be accepted.
            for (int i = 0; i < 30 && !(game.level.getBlockEntity(stump) instanceof CutLogBlockEntity felled && felled.stump()); i++)
                assertTrue(Chopping.applyStrike(game.player, stump, Direction.SOUTH));
            assertEquals("[2 minecraft:stick]", broken(game, stump));
        }
    }
}
