/*
 * Starts one game through Game and checks, within that single session, everything the mod
 * registers. The cut log, its block entity, three entity types, three sounds and the landing dust
 * must resolve in the built-in registries. Chop and stroke payloads must each be accepted in one
 * direction only. There must be 90 game tests, all under the timberfall namespace and spread over
 * nine classes. The command tree must have a demo node, and the client config spec must carry its
 * defaults.
 */
package dev.elrerel.immersivetreechop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.elrerel.immersivetreechop.network.ChopPayload;
import dev.elrerel.immersivetreechop.network.StrokePayload;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.StandInLoader;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** Job 1: the host loads the mod and everything it registers resolves. */
class LoadTest {
    @Test
    void loadingRegistersEverythingTheModDeclares() {
        try (Game game = new Game()) {
            // Only this check pins a literal name; the other holders are compared with their own
            // ids, so a rename elsewhere would still pass.
            assertEquals(Identifier.fromNamespaceAndPath("timberfall", "cut_log"), BuiltInRegistries.BLOCK.getKey(ImmersiveTreeChop.CUT_LOG.get()));
            assertEquals(ImmersiveTreeChop.CUT_LOG_ENTITY.getId(), BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(ImmersiveTreeChop.CUT_LOG_ENTITY.get()));
            // Each holder's id must be the key its type was given, so a type registered under a
            // different id fails here.
            for (var holder : java.util.List.of(ImmersiveTreeChop.FALLING_TREE, ImmersiveTreeChop.LOOSE_LOG, ImmersiveTreeChop.LEGACY_WOOD))
                assertEquals(holder.getId(), BuiltInRegistries.ENTITY_TYPE.getKey(holder.get()));
            // Sounds only need to resolve by id; their values are not compared.
            for (var sound : java.util.List.of(ImmersiveTreeChop.SWISH, ImmersiveTreeChop.CHOP, ImmersiveTreeChop.FALL))
                assertNotNull(BuiltInRegistries.SOUND_EVENT.getValue(sound.getId()));
            assertEquals(ImmersiveTreeChop.LANDING_DUST.get(), BuiltInRegistries.PARTICLE_TYPE.getValue(ImmersiveTreeChop.LANDING_DUST.getId()));

            // chop travels client to server only, stroke server to client only.
            NetworkRegistry.deliver(new ChopPayload(new BlockPos(0, 64, 3), 1), game.player, true);
            // The flag picks the direction: true delivers from the player to the server, false to
            // the client. A chop sent towards the client must throw.
            assertThrows(RuntimeException.class, () -> NetworkRegistry.deliver(new ChopPayload(BlockPos.ZERO, 2), game.player, false));
            StrokePayload stroke = new StrokePayload(game.player.getId(), BlockPos.ZERO, Direction.NORTH,
                    Blocks.OAK_LOG.defaultBlockState(), -2, 0, Vec3.ZERO, 1, 0, 0);
            NetworkRegistry.deliver(stroke, game.client.player, false);
            // The mirror case: a stroke goes to the client player, and sending one to the server
            // must throw.
            assertThrows(RuntimeException.class, () -> NetworkRegistry.deliver(stroke, game.player, true));

            var tests = StandInLoader.gameTests();
            assertEquals(90, tests.size());
            assertTrue(tests.keySet().stream().allMatch(id -> id.getNamespace().equals("timberfall")));
            // Ids look like class.method, so the part before the first dot names the test class.
            // An id with no dot would make indexOf return -1 and substring throw.
            assertEquals(9, tests.keySet().stream().map(id -> id.getPath().substring(0, id.getPath().indexOf('.'))).distinct().count());

            // Game's constructor calls registerCommands before this point, which is where this
            // literal is expected to come from.
            var root = game.server.getCommands().getDispatcher().getRoot().getChild("immersivetreechop");
            assertNotNull(root.getChild("demo"));

            assertEquals(ImmersiveTreeChopConfig.CLIENT, StandInLoader.mod().getConfigs().get(ModConfig.Type.CLIENT).getSpec());
            // The other tests restore 0.65, 96 and true in their finally blocks, so a changed
            // default must be changed there too.
            assertEquals(0.65, ImmersiveTreeChopConfig.CAMERA_SHAKE.getDefault());
            assertEquals(96, ImmersiveTreeChopConfig.CHIP_LIMIT.getDefault());
            assertTrue(ImmersiveTreeChopConfig.SHOW_HINTS.getDefault() && ImmersiveTreeChopConfig.SHOW_PROGRESS.getDefault());
        }
    }
}
