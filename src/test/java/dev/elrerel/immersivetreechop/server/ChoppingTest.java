/*
 * Tests server-side chopping from the client's request through to the felled tree, along with
 * mining, the demo command and logout. A request travels as a ChopPayload through
 * ClientPacketDistributor, and the server's StrokePayload replies are read back from
 * NetworkRegistry.DELIVERED, which ask clears first. In these tests a progress of -1 means the
 * stroke was accepted, -2 means the request was refused, and -3 means the stroke missed or was
 * refused at contact. Values between 0 and 1 report carving, and 1 means the tree fell. The static
 * refusedBreak and refuseSpawn fields drive two event listeners shared by every test, and the side
 * field turns successive strokes around the trunk.
 */
package dev.elrerel.immersivetreechop.server;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;

import dev.elrerel.immersivetreechop.Game;
import dev.elrerel.immersivetreechop.ImmersiveTreeChop;
import dev.elrerel.immersivetreechop.block.CutLogBlockEntity;
import dev.elrerel.immersivetreechop.entity.FallingTreeEntity;
import dev.elrerel.immersivetreechop.network.ChopPayload;
import dev.elrerel.immersivetreechop.network.StrokePayload;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** Jobs 2, 3, 4, 10, 11 and 14: chopping on the server, from the payload, ticks, events and the command. */
class ChoppingTest {
    /**
     * Every tree in these tests is planted at ROOT, and snapshot reads its block and block entity
     * there.
     */
    private static final BlockPos ROOT = new BlockPos(0, 64, -3);
    private static final BlockState OAK = Blocks.OAK_LOG.defaultBlockState();
    /**
     * The order in which chopDown takes the four faces of the trunk.
     */
    private static final List<Direction> SIDES = List.of(Direction.SOUTH, Direction.EAST, Direction.NORTH, Direction.WEST);
    /** What a test refuses: the break of this block, the spawn of a falling tree. */
    private static BlockPos refusedBreak;
    private static boolean refuseSpawn;
    /** The side of the trunk the next stroke comes from: strokes go round it. */
    private int side;

    static {
        // The break listener compares against refusedBreak; while it is null, equals is false and
        // no break is refused.
        NeoForge.EVENT_BUS.addListener(BreakBlockEvent.class, e -> { if (e.getPos().equals(refusedBreak)) e.setCanceled(true); });
        NeoForge.EVENT_BUS.addListener(EntityJoinLevelEvent.class, e -> { if (refuseSpawn && e.getEntity() instanceof FallingTreeEntity) e.setCanceled(true); });
    }

    /** The client asks for a stroke at pos; answers the progress of the server's last reply. */
    private static float ask(BlockPos pos) {
        // Clearing first leaves only the replies to this request; 7 is the request id that the
        // reply echoes back. The reply must arrive during sendToServer, or getLast throws on the
        // empty list.
        NetworkRegistry.DELIVERED.clear();
        ClientPacketDistributor.sendToServer(new ChopPayload(pos, 7));
        return strokes().getLast().progress();
    }

    /** The stroke payloads the client received since the last request. */
    private static List<StrokePayload> strokes() {
        return NetworkRegistry.DELIVERED.stream().map(NetworkRegistry.Delivery::payload)
                .filter(StrokePayload.class::isInstance).map(StrokePayload.class::cast).toList();
    }

    /**
     * Counts the recorded sounds whose event is the one the supplier gives.
     */
    private static long played(Game game, Supplier<SoundEvent> sound) {
        return game.level.sounds.stream().filter(s -> s.sound().value() == sound.get()).count();
    }

    /** Stands away from the trunk's centre on the given side, looking at that face's cut height. */
    private static void face(ServerPlayer player, Direction side, double away) {
        // The centre is the middle of the root's bottom face. For SOUTH with away 1.5, the player
        // stands at (0.5, 64, -1) and looks at (0.5, 64.45, -2).
        Vec3 centre = Vec3.atCenterOf(ROOT).add(0, -0.5, 0), normal = Vec3.atLowerCornerOf(side.getUnitVec3i());
        player.setPos(centre.add(normal.scale(away)));
        player.lookAt(EntityAnchorArgument.Anchor.EYES, centre.add(normal.scale(0.5)).add(0, 0.45, 0));
    }

    /** What a stroke must leave alone: the block, its voxels, the axe, the chop sounds, the falling trees. */
    private static List<Object> snapshot(Game game) {
        // In order: the root state, the voxel count (or -1 when the root is not a cut log), the
        // axe's damage, the number of CHOP sounds and the number of falling trees. Lists compare
        // by element, so any change shows up.
        return List.of(game.level.getBlockState(ROOT), game.level.getBlockEntity(ROOT) instanceof CutLogBlockEntity cut ? cut.volume().count() : -1,
                game.player.getMainHandItem().getDamageValue(), played(game, ImmersiveTreeChop.CHOP),
                trees(game).size());
    }

    private static List<FallingTreeEntity> trees(Game game) {
        return game.level.getEntitiesOfClass(FallingTreeEntity.class, new AABB(ROOT).inflate(16));
    }

    /** The player changes dimension. */
    private static void move(Game game, ServerLevel to) {
        // Removing the player, then setting the level, then adding it again keeps the player
        // registered in exactly one level.
        game.player.level().removePlayerImmediately(game.player);
        game.player.setServerLevel(to);
        to.addNewPlayer(game.player);
    }

    /** Strokes round the trunk until one does more than carve; a refused one must change nothing. */
    private StrokePayload chopDown(Game game) {
        // side is an instance field, so within one test each call of chopDown carries on from the
        // face where the last one stopped.
        for (int i = 0; i < 40; i++) {
            face(game.player, SIDES.get(side++ % 4), 1.5);
            List<Object> before = snapshot(game);
            assertEquals(-1, ask(ROOT));
            // Sixteen ticks is the stroke duration, so the stroke has finished before the next
            // request.
            game.tick(16);
            StrokePayload result = strokes().getLast();
            // A stroke refused at contact is compared against the snapshot taken just before it
            // was requested.
            if (result.progress() < 0) assertEquals(before, snapshot(game));
            if (result.progress() < 0 || result.progress() >= 1) return result;
        }
        return fail("the tree never fell");
    }

    @Test
    void aStrokeRequestIsAnnouncedOrRefusedWithACooldown() {
        try (Game game = new Game()) {
            game.face(game.oak(ROOT, 6));
            assertEquals(-1, ask(ROOT));
            StrokePayload reply = strokes().getLast();
            // The reply gives a sixteen-tick stroke, echoes request id 7 and names the requested
            // block.
            assertEquals(List.of(16, 7, ROOT), List.of(reply.duration(), reply.requestId(), reply.pos()));
            assertEquals(1, played(game, ImmersiveTreeChop.SWISH));
            // At -2 a second request is refused while the first is still pending.
            assertEquals(-2, ask(ROOT), "a stroke is pending");
            game.tick(16);
            game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            assertEquals(-2, ask(ROOT), "no axe");
            game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_AXE));
            // After swapping to a fresh axe the short cooldown still refuses; after eight more
            // ticks, standing three blocks away is out of reach.
            assertEquals(-2, ask(ROOT), "the short cooldown");
            game.tick(8);
            face(game.player, Direction.SOUTH, 3);
            assertEquals(-2, ask(ROOT), "out of reach");
            // None of these refusals sends the player a chat message.
            assertEquals(List.of(), game.player.receivedMessages());
            game.tick(8);
            game.face(ROOT);
            assertEquals(-1, ask(ROOT), "the cooldown is over");

            game.tick(16);
            game.level.setBlock(ROOT, Blocks.AIR.defaultBlockState(), 3);
            // A log placed by the player is refused as built, and this refusal does send a
            // message.
            game.level.placeBlock(game.player, ROOT, OAK, Blocks.DIRT.defaultBlockState());
            assertEquals(-2, ask(ROOT), "a built log");
            assertEquals(List.of(Component.translatable("timberfall.scan.placed")), game.player.receivedMessages());
        }
    }

    @Test
    void atTheContactTickTheTrunkIsCarved() {
        try (Game game = new Game()) {
            game.face(game.oak(ROOT, 6));
            assertEquals(-1, ask(ROOT));
            // Clears the reply to the request so the next read sees only what the contact tick
            // sends.
            NetworkRegistry.DELIVERED.clear();
            game.tick(7);
            // Seven ticks after the request nothing has changed: the state is plain oak, there are
            // no voxels, the axe is undamaged and there are no sounds or trees.
            assertEquals(List.of(OAK, -1, 0, 0L, 0), snapshot(game));
            game.tick(1);
            assertEquals(OAK, ((CutLogBlockEntity) game.level.getBlockEntity(ROOT)).original());
            StrokePayload progress = strokes().getLast();
            assertTrue(progress.removed() > 0 && progress.progress() > 0 && progress.progress() < 1);
            // The voxel count equals 4096 minus what was removed, so an uncut log holds 4096
            // voxels, and the axe and the sound count each rise by one.
            assertEquals(List.of(ImmersiveTreeChop.CUT_LOG.get().defaultBlockState(), 4096 - progress.removed(), 1, 1L, 0), snapshot(game));
        }
    }

    @Test
    void aChangedStrokeMissesAndChangesNothing() {
        try (Game game = new Game()) {
            game.face(game.oak(ROOT, 6));
            // The same oak stands in the nether, so only the dimension check can tell the levels apart.
            game.level.blocks().forEach((pos, state) -> game.server.getLevel(Level.NETHER).setBlock(pos, state, 2));
            ask(ROOT);
            // The changes, in order: a different axe stack, a 90-degree turn, stepping back, stone
            // in front of the face, a cow in the path, moving to the nether, and resetting the
            // root to plain oak. Each must make the stroke miss.
            List<Runnable> changes = List.of(
                    () -> game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_AXE)),
                    () -> game.player.setYRot(game.player.getYRot() + 90),
                    () -> face(game.player, Direction.SOUTH, 3),
                    () -> game.level.setBlock(ROOT.south(), Blocks.STONE.defaultBlockState(), 3),
                    () -> {
                        Cow cow = new Cow(EntityTypes.COW, game.level);
                        cow.setPos(0.5, 64, -1.5);
                        game.level.addFreshEntity(cow);
                    },
                    () -> move(game, game.server.getLevel(Level.NETHER)),
                    () -> game.level.setBlock(ROOT, OAK, 3));
            for (Runnable change : changes) {
                // Before each change, the stroke and cooldown run out and the previous change is
                // undone: the stone, the cows, the dimension and the facing.
                game.tick(16);
                game.level.setBlock(ROOT.south(), Blocks.AIR.defaultBlockState(), 3);
                game.level.getEntitiesOfClass(Cow.class, new AABB(ROOT).inflate(4)).forEach(Cow::discard);
                move(game, game.level);
                game.face(ROOT);
                assertEquals(-1, ask(ROOT));
                change.run();
                List<Object> before = snapshot(game);
                game.tick(8);
                // The contact comes eight ticks after the request, where the stroke must report -3
                // and leave the snapshot unchanged.
                assertEquals(-3, strokes().getLast().progress());
                assertEquals(before, snapshot(game));
            }
        }
    }

    @Test
    void strokesRoundTheTrunkFellTheTree() {
        try (Game game = new Game()) {
            game.oak(ROOT, 6);
            // The leaf positions are recorded before felling, so the test can later check each was
            // cleared and became a part.
            List<BlockPos> leaves = game.level.blocks().entrySet().stream().filter(e -> e.getValue().is(Blocks.OAK_LEAVES)).map(Map.Entry::getKey).toList();
            assertEquals(1F, chopDown(game).progress());
            assertEquals(1, trees(game).size());
            List<FallingTreeEntity.Part> parts = trees(game).getFirst().parts();
            // A six-log oak gives six log parts, and each has an oak log as its first drop.
            assertEquals(6, parts.stream().filter(FallingTreeEntity.Part::log).count());
            assertEquals(leaves.size(), parts.stream().filter(p -> !p.log()).count());
            assertTrue(parts.stream().filter(FallingTreeEntity.Part::log).allMatch(p -> p.drops().getFirst().is(Items.OAK_LOG)));
            // The root is left as a stump while the five logs above it and all the leaves are
            // cleared, and the fall sound plays once.
            assertTrue(((CutLogBlockEntity) game.level.getBlockEntity(ROOT)).stump());
            for (int y = 1; y < 6; y++) assertTrue(game.level.isEmptyBlock(ROOT.above(y)));
            assertTrue(leaves.stream().allMatch(game.level::isEmptyBlock));
            assertEquals(1, played(game, ImmersiveTreeChop.FALL));
        }
    }

    @Test
    void aRefusedFellingChangesNothing() {
        try (Game game = new Game()) {
            game.oak(ROOT, 6);
            try {
                // ROOT.above(4) is a log and ROOT.above(6) is where the leaf above the top log
                // sits; cancelling either break must make the felling stroke miss.
                refusedBreak = ROOT.above(4);
                assertEquals(-3, chopDown(game).progress(), "a log may not be broken");
                refusedBreak = ROOT.above(6);
                assertEquals(-3, chopDown(game).progress(), "a leaf may not be broken");
                refusedBreak = null;
                refuseSpawn = true;
                assertEquals(-3, chopDown(game).progress(), "the falling tree may not spawn");
            } finally {
                refusedBreak = null;
                refuseSpawn = false;
            }
            // Carving from the refused attempts stays in the trunk, so the same trunk can still be
            // felled afterwards.
            assertEquals(1F, chopDown(game).progress());
        }
    }

    /** The client starts mining pos (then stops): true unless the LeftClickBlock events were cancelled. */
    private static boolean mines(Game game, BlockPos pos) {
        // Stopping straight away keeps one call from leaving the client mid-mine for the next.
        boolean started = game.client.gameMode.startDestroyBlock(pos, Direction.SOUTH);
        game.client.gameMode.stopDestroyBlock();
        return started;
    }

    @Test
    void anAxeDoesNotMineTreesOrStumps() {
        try (Game game = new Game()) {
            game.oak(ROOT, 6);
            BlockPos lone = new BlockPos(4, 64, 3), stump = new BlockPos(-4, 64, 3);
            game.level.setBlock(lone, OAK, 3);
            game.level.setBlock(stump, ImmersiveTreeChop.CUT_LOG.get().defaultBlockState(), 3);
            CutLogBlockEntity cut = (CutLogBlockEntity) game.level.getBlockEntity(stump);
            // The stump is made the way the mod makes one, from an oak state facing SOUTH, without
            // any chopping.
            cut.initialize(OAK, Direction.SOUTH);
            cut.makeStump();
            // With an axe, the tree's root and the stump resist mining, while a lone log without a
            // tree is mined as usual.
            assertEquals(List.of(false, false, true), List.of(mines(game, ROOT), mines(game, stump), mines(game, lone)));
            game.player.setShiftKeyDown(true);
            assertTrue(mines(game, ROOT), "sneaking");
            game.player.setShiftKeyDown(false);
            game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            assertTrue(mines(game, ROOT), "no axe");
        }
    }

    @Test
    void theDemoCommandBuildsAnOakOrSaysWhyNot() {
        try (Game game = new Game()) {
            List<Component> built = List.of(Component.translatable("timberfall.demo_created"));
            Map<BlockPos, BlockState> blocks = Map.copyOf(game.level.blocks());
            // At permission level 0 the command does not report success and changes no block.
            game.server.setPermissionLevel(game.player.getUUID(), 0);
            assertNotEquals(built, game.server.runCommand(game.player, "immersivetreechop demo"));
            assertEquals(blocks, game.level.blocks());
            game.server.setPermissionLevel(game.player.getUUID(), 2);
            assertEquals(built, game.server.runCommand(game.player, "immersivetreechop demo"));
            BlockPos root = new BlockPos(0, 64, 4);
            // The command builds dirt at y 63 and six oak logs from y 64 at (0, 64, 4), which the
            // scanner recognises as a tree.
            for (int y = -1; y < 6; y++) assertEquals(y < 0 ? Blocks.DIRT.defaultBlockState() : OAK, game.level.getBlockState(root.above(y)));
            assertTrue(TreeScanner.find(game.level, root).isPresent());

            // A yaw of 180 faces north; the stone at (1, 66, -3) lies where that build would go,
            // so the command refuses and the blocks stay the same.
            game.player.setYRot(180);
            game.level.setBlock(new BlockPos(1, 66, -3), Blocks.STONE.defaultBlockState(), 3);
            blocks = Map.copyOf(game.level.blocks());
            assertEquals(List.of(Component.translatable("timberfall.demo_obstructed")), game.server.runCommand(game.player, "/immersivetreechop demo"));
            assertEquals(blocks, game.level.blocks());
        }
    }

    @Test
    void loggingOutOrStoppingDropsThePendingStroke() {
        try (Game game = new Game()) {
            game.face(game.oak(ROOT, 6));
            assertEquals(-1, ask(ROOT));
            // Logging out drops the pending stroke, so a request right after rejoining is accepted
            // instead of refused as pending.
            game.server.disconnect(game.player);
            game.server.placeNewPlayer(game.player);
            assertEquals(-1, ask(ROOT));
            // A fake player never logs out: only the server stopping drops its stroke.
            ServerPlayer bot = FakePlayerFactory.get(game.level, new GameProfile(UUID.randomUUID(), "Bot"));
            face(bot, Direction.EAST, 1.5);
            bot.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_AXE));
            assertTrue(Chopping.begin(bot, ROOT));
            game.server.stopServer();
            // A new begin succeeds straight after the stop, which shows the stop cleared the bot's
            // pending stroke.
            assertTrue(Chopping.begin(bot, ROOT));
        }
    }
}
