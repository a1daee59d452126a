/*
 * Drives the client side of chopping through Game using a few helpers. look places the server
 * player and ticks so the client sees the new pose. click presses the attack key and returns the
 * chop payloads that reached the server. reply hands stroke payloads to the client as if the
 * server had sent them. Results are read from the swing and mining state, from whether the
 * chop_layer animation is active, and from rendered frames: camera pitch and roll, chip
 * submissions and the HUD bar. NetworkRegistry.DELIVERED is shared by all these calls, so click
 * clears it before pressing.
 */
package dev.elrerel.immersivetreechop.client;

import static dev.elrerel.immersivetreechop.ImmersiveTreeChopConfig.*;
import static org.junit.jupiter.api.Assertions.*;

import com.zigythebird.playeranim.api.PlayerAnimationAccess;

import dev.elrerel.immersivetreechop.Game;
import dev.elrerel.immersivetreechop.ImmersiveTreeChop;
import dev.elrerel.immersivetreechop.block.CutLogBlockEntity;
import dev.elrerel.immersivetreechop.entity.LooseLogEntity;
import dev.elrerel.immersivetreechop.network.ChopPayload;
import dev.elrerel.immersivetreechop.network.StrokePayload;

import java.util.List;

import net.minecraft.client.Minecraft.Frame;
import net.minecraft.client.SubmitRecorder.Submission;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.arguments.EntityAnchorArgument.Anchor;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** Jobs 16, 17, 18, 20, 23: chopping on the client, from the attack key, the ticks, the payloads and the frames. */
class ChopClientTest {
    private static final BlockPos ROOT = new BlockPos(0, 64, 3);

    @Test
    void attackKeyStartsAStrokeOnATrunkWithAnAxeOnly() {
        try (Game game = new Game()) {
            game.oak(ROOT, 5);
            BlockPos lone = new BlockPos(-4, 64, 3), stump = new BlockPos(4, 64, 3);
            game.level.setBlock(lone, Blocks.OAK_LOG.defaultBlockState(), 3);
            game.level.setBlock(stump, ImmersiveTreeChop.CUT_LOG.get().defaultBlockState(), 3);
            var cut = (CutLogBlockEntity) game.level.getBlockEntity(stump);
            cut.initialize(Blocks.OAK_LOG.defaultBlockState(), Direction.SOUTH);
            cut.makeStump();
            // The lone log has no crown, so the press falls back to mining. The stump, aimed at
            // low at height 0.2, swallows the press entirely.
            look(game, lone, 0.45, 1.0);
            assertTrue(click(game).isEmpty());
            assertTrue(game.client.player.swinging && game.client.gameMode.isDestroying(), "a lone log is mined");
            look(game, stump, 0.2, 1.0);
            assertTrue(click(game).isEmpty());
            assertFalse(game.client.player.swinging || game.client.gameMode.isDestroying(), "a stump swallows the attack");
            // With an empty hand the trunk is mined like any block; the axe is put back right
            // after.
            game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            look(game, ROOT, 0.45, 1.0);
            assertTrue(click(game).isEmpty());
            assertTrue(game.client.player.swinging && game.client.gameMode.isDestroying(), "no axe: mined");
            game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_AXE));
            // Standing 2.5 blocks back is past the 2.2-block reach named in the message, so
            // nothing is sent and no swing starts.
            look(game, ROOT, 0.45, 2.5);
            assertTrue(click(game).isEmpty());
            assertFalse(game.client.player.swinging, "beyond 2.2 blocks");

            look(game, ROOT, 0.45, 1.0);
            // A valid press sends one chop for ROOT and neither swings nor mines; the stroke plays
            // as the chop_layer animation instead.
            List<ChopPayload> sent = click(game);
            assertEquals(ROOT, sent.getFirst().pos());
            assertFalse(game.client.player.swinging || game.client.gameMode.isDestroying());
            assertTrue(playing(game));
            assertTrue(click(game).isEmpty(), "swallowed while running");
            game.tick(25);
            // After 25 ticks a press sends again, and its request id must be larger, so ids grow
            // from stroke to stroke.
            assertTrue(click(game).getFirst().requestId() > sent.getFirst().requestId());
        }
    }

    @Test
    void serverRepliesDriveTheStrokeAndALevelChangeClearsIt() {
        try (Game game = new Game()) {
            game.oak(ROOT, 5);
            look(game, ROOT, 0.45, 1.0);
            int me = game.client.player.getId(), id = click(game).getFirst().requestId();
            // The server's first answer carries progress -1 and the seed that later replies must
            // echo to count.
            StrokePayload ack = strokes().getFirst();
            assertEquals(-1.0F, ack.progress());
            int seed = ack.seed();
            // Each of these replies has one field wrong: an older request id, another entity (me +
            // 7), or another seed. None may end the stroke, and none may let a new chop through.
            reply(game, me, ROOT, -2, seed, 0, id - 1);
            reply(game, me + 7, ROOT, -2, seed, 0, id);
            reply(game, me, ROOT, -2, seed + 1000, 0, id);
            assertTrue(click(game).isEmpty() && playing(game), "stale or foreign replies");
            // After the reply with progress -3, the held axe is swapped for an equal copy, and the
            // stroke must keep playing.
            reply(game, me, ROOT, -3, seed, 0, id);
            game.client.player.setItemInHand(InteractionHand.MAIN_HAND, game.client.player.getMainHandItem().copy());
            game.client.tick();
            assertTrue(playing(game), "after a miss an equal axe counts");
            // The same progress -2 that was ignored above ends the stroke once player, seed and
            // request id all match.
            reply(game, me, ROOT, -2, seed, 0, id);
            assertFalse(playing(game), "the server's cancel ends it");

            game.tick(20);
            click(game);
            // Selecting slot 1, away from the axe in slot 0, must end a freshly started stroke
            // within one tick.
            game.player.getInventory().setSelectedSlot(1);
            game.tick(1);
            assertFalse(playing(game), "swapping the axe ends it");
            game.player.getInventory().setSelectedSlot(0);
            game.tick(20);
            click(game);
            game.client.setScreen(new Screen(Component.literal("menu")) {});
            game.client.tick();
            assertFalse(playing(game), "a screen ends it");
            game.client.setScreen(null);

            // This cut log stands alone at x -4. It gets the reply from another player (me + 7),
            // while the local player's own stroke is answered at ROOT.
            BlockPos loose = new BlockPos(-4, 64, 3);
            game.level.setBlock(loose, ImmersiveTreeChop.CUT_LOG.get().defaultBlockState(), 3);
            ((CutLogBlockEntity) game.level.getBlockEntity(loose)).initialize(Blocks.OAK_LOG.defaultBlockState(), Direction.SOUTH);
            game.tick(20);
            click(game);
            StrokePayload own = strokes().getFirst();
            reply(game, me, ROOT, 0.3F, own.seed(), 30, own.requestId());
            look(game, loose, 0.45, 1.0);
            reply(game, me + 7, loose, 0.5F, 1, 30, 1);
            Frame frame = game.client.renderFrame();
            // The player looks at the loose cut log, so the bar shows that impact's progress: 70 ×
            // 0.5 = 35 pixels. The own impact at ROOT still tilts the camera and throws chips.
            assertEquals(35, bar(frame), "an impact's progress is shown");
            assertTrue(frame.pitch() > game.client.player.getXRot() && !chips(frame).isEmpty());
            // Joining again replaces the client level. One tick later the bar, the camera offset
            // and the chips are gone, and a press sends exactly one chop because the old stroke
            // went with the level.
            game.client.joinGame(game.server, game.player);
            game.client.tick();
            frame = game.client.renderFrame();
            assertEquals(0, bar(frame));
            assertEquals(game.client.player.getXRot(), frame.pitch());
            assertTrue(chips(frame).isEmpty());
            look(game, ROOT, 0.45, 1.0);
            assertEquals(1, click(game).size(), "dropped with the level");
        }
    }

    @Test
    void ownImpactShakesTheCameraByCameraShake() {
        try (Game game = new Game()) {
            game.oak(ROOT, 5);
            look(game, ROOT, 0.45, 1.0);
            click(game);
            int me = game.client.player.getId(), seed = strokes().getFirst().seed(), id = strokes().getFirst().requestId();
            // Ticks until the server sends a stroke with progress 0 or more, its impact. DELIVERED
            // is cleared each tick so only that tick's payloads are scanned.
            while (strokes().stream().noneMatch(s -> s.progress() >= 0)) {
                NetworkRegistry.DELIVERED.clear();
                game.tick(1);
            }
            float[] real = shake(game);
            assertTrue(real[0] > 0 && real[1] > 0, "pitch and roll tilt");
            // Two later impacts share the request id but have new seeds. Removing 210 voxels must
            // tilt more than removing 0.
            reply(game, me, ROOT, 0.2F, seed + 1, 0, id);
            float[] small = shake(game);
            reply(game, me, ROOT, 0.2F, seed + 2, 210, id);
            float[] big = shake(game);
            assertTrue(big[0] > small[0] && big[1] > small[1]);
            try {
                CAMERA_SHAKE.set(1.3);
                // 1.3 is twice the default 0.65, so the pitch offset doubles. 0 removes it
                // entirely, and the finally block puts 0.65 back for every later test.
                assertEquals(2 * big[0], shake(game)[0], 1e-4);
                CAMERA_SHAKE.set(0.0);
                assertEquals(0, shake(game)[0]);
            } finally {
                CAMERA_SHAKE.set(0.65);
            }
            game.player.setMainArm(HumanoidArm.LEFT);
            game.tick(1);
            // One tick after switching the main arm to the left, pitch is 0.65 of the last peak,
            // and roll has the same size with its sign flipped.
            float[] left = shake(game);
            assertEquals(0.65F * big[0], left[0], 1e-4);
            assertEquals(-0.65F * big[1], left[1], 1e-4, "mirrored and fading");
            game.tick(10);
            assertEquals(0, shake(game)[0]);
            reply(game, me + 7, ROOT, 0.2F, seed + 3, 210, id);
            // A reply for another entity id adds no shake, even with a large removal.
            assertEquals(0, shake(game)[0], "another player's impact does not shake");
        }
    }

    @Test
    void impactsThrowChipsThatFallSettleAndDie() {
        try (Game game = new Game()) {
            game.oak(ROOT, 5);
            look(game, ROOT, 0.45, 1.0);
            int other = game.client.player.getId() + 7;
            reply(game, other, ROOT, 0.1F, 1, 20, 1);
            // Another player's impact removing 20 voxels throws 8 chips. A later one removing 500
            // leaves 26 in the frame.
            assertEquals(8, chips(game.client.renderFrame()).size());
            reply(game, other, ROOT, 0.1F, 2, 500, 1);
            assertEquals(26, chips(game.client.renderFrame()).size());
            try {
                // The limit caps what is drawn at 30. With a limit of 0 no chips appear, and the
                // default 96 is restored whatever fails.
                CHIP_LIMIT.set(30);
                reply(game, other, ROOT, 0.1F, 3, 100, 1);
                assertEquals(30, chips(game.client.renderFrame()).size());
                CHIP_LIMIT.set(0);
                game.tick(1);
                reply(game, other, ROOT, 0.1F, 4, 100, 1);
                assertTrue(chips(game.client.renderFrame()).isEmpty());
            } finally {
                CHIP_LIMIT.set(96);
            }
            reply(game, other, ROOT, 0.1F, 5, 49, 1);
            List<Submission> thrown = chips(game.client.renderFrame());
            assertEquals(13, thrown.size());
            // Every chip has geometry and starts above y 64.3, up near the cut rather than on the
            // floor at 64.
            assertTrue(thrown.stream().allMatch(s -> s.quadCount() > 0 && at(game, s).y > 64.3), "splinters at the cut");
            // Chips live 45 to 74 ticks; by tick 39 they lie on the floor, at most creeping.
            game.tick(39);
            // Positions 39 and 44 ticks after the throw are compared chip by chip, which relies on
            // the submission order staying the same.
            List<Submission> settled = chips(game.client.renderFrame());
            game.tick(5);
            List<Submission> later = chips(game.client.renderFrame());
            assertEquals(13, later.size());
            for (int i = 0; i < 13; i++) {
                assertTrue(at(game, later.get(i)).y < 64.1 && at(game, later.get(i)).y > 63.99, "on the floor");
                assertEquals(0, at(game, later.get(i)).distanceTo(at(game, settled.get(i))), 0.05, "at rest");
            }
            // 39 + 5 + 31 = 75 ticks after the throw, past the longest life of 74.
            game.tick(31);
            assertTrue(chips(game.client.renderFrame()).isEmpty(), "gone after their life");
        }
    }

    @Test
    void crosshairPicksALooseLogByItsRotatedBox() {
        try (Game game = new Game()) {
            // The log is 3 long, turned 45° about Y and then 90° about X, so it lies flat and
            // diagonal. Its axis-aligned box therefore covers corners the log does not fill.
            var log = LooseLogEntity.create(game.level, Blocks.OAK_LOG.defaultBlockState(), List.of(), new Vec3(0.5, 64.46, -1.5),
                    new Quaternionf().rotateY((float) Math.PI / 4).rotateX((float) Math.PI / 2), Vec3.ZERO, Vec3.ZERO, 3F, null);
            game.level.addFreshEntity(log);
            game.player.lookAt(Anchor.EYES, new Vec3(0.5, 64.92, -1.5));
            game.tick(5);
            game.client.renderFrame();
            // Aiming at the log's centre picks the entity once a frame has been rendered.
            assertEquals(log.getId(), assertInstanceOf(EntityHitResult.class, game.client.hitResult).getEntity().getId());
            // In the bounding box's corner, beside the log: the block behind it.
            game.player.lookAt(Anchor.EYES, new Vec3(-0.5, 64.92, -0.5));
            game.tick(1);
            // After the tick alone, the pick is still the entity from the box. Rendering a frame
            // picks again against the rotated log and finds the floor block behind.
            assertInstanceOf(EntityHitResult.class, game.client.hitResult);
            game.client.renderFrame();
            assertEquals(new BlockPos(-2, 63, -2), assertInstanceOf(BlockHitResult.class, game.client.hitResult).getBlockPos());
            assertEquals(null, game.client.crosshairPickEntity);
            click(game);
            // With no entity under the crosshair, the attack key mines the floor block and leaves
            // the log in place.
            assertTrue(game.client.gameMode.isDestroying() && !log.isRemoved(), "the key mines the block");
        }
    }

    /** The player stands back from pos's south face and looks at it at height dy. */
    private static void look(Game game, BlockPos pos, double dy, double back) {
        // The player stands back blocks south of the face at z+1 and aims at x+0.5, height dy on
        // that face. With dy 0.45 and back 1.0 this is where Game.face puts the player.
        game.player.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 1 + back);
        game.player.lookAt(Anchor.EYES, new Vec3(pos.getX() + 0.5, pos.getY() + dy, pos.getZ() + 1.0));
        game.tick(1);
    }

    /** Presses the attack key; returns what reached the server. */
    private static List<ChopPayload> click(Game game) {
        NetworkRegistry.DELIVERED.clear();
        // Swinging is reset and DELIVERED cleared, so each press is judged only by its own
        // effects.
        game.client.player.swinging = false;
        game.client.clickAttack();
        return delivered(ChopPayload.class);
    }

    private static <T> List<T> delivered(Class<T> type) {
        // DELIVERED holds payloads from both directions, so they are filtered by class.
        return NetworkRegistry.DELIVERED.stream().map(NetworkRegistry.Delivery::payload).filter(type::isInstance).map(type::cast).toList();
    }

    private static List<StrokePayload> strokes() { return delivered(StrokePayload.class); }

    private static void reply(Game game, int player, BlockPos pos, float progress, int seed, int removed, int requestId) {
        // Every reply targets the south face of an oak log and hits the face at x+0.5, y+0.45,
        // z+1. The false flag delivers it to the client player.
        NetworkRegistry.deliver(new StrokePayload(player, pos, Direction.SOUTH, Blocks.OAK_LOG.defaultBlockState(), progress, 16,
                new Vec3(pos.getX() + 0.5, pos.getY() + 0.45, pos.getZ() + 1.0), seed, removed, requestId), game.client.player, false);
    }

    private static boolean playing(Game game) {
        return PlayerAnimationAccess.getPlayerAnimationLayer(game.client.player,
                Identifier.fromNamespaceAndPath("timberfall", "chop_layer")).isActive();
    }

    /** A new frame's camera pitch and roll beyond the player's own look. */
    private static float[] shake(Game game) {
        Frame frame = game.client.renderFrame();
        // The pitch offset is the frame's camera pitch minus the player's own xRot; the roll is
        // taken as is.
        return new float[] {frame.pitch() - game.client.player.getXRot(), frame.roll()};
    }

    /**
     * The chips are read as the submissions recorded under a null owner.
     */
    private static List<Submission> chips(Frame frame) { return frame.submitted().from(null); }

    private static Vec3 at(Game game, Submission chip) {
        // The pose's translation is taken as an offset from the camera, so adding the camera
        // position gives the chip's place in the world.
        Vector3f offset = chip.pose().pose().getTranslation(new Vector3f());
        return game.client.lastFrame.levelState().cameraRenderState.pos.add(offset.x, offset.y, offset.z);
    }

    /** Width of the HUD's filled progress bar. */
    private static int bar(Frame frame) {
        // Takes the first drawn rectangle of exactly this colour and returns its width. Returns -1
        // when none is drawn.
        return frame.gui().drawn().stream().filter(d -> d.color() == 0xFFDFB681).mapToInt(d -> d.x2() - d.x1()).findFirst().orElse(-1);
    }
}
