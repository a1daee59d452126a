/*
 * Runs what the client start registers inside real ticks and frames: the HUD bar and stump hint,
 * landing dust, the renderers for cut logs, falling trees and loose logs, the chop animation
 * layer, and the config screen. Trees are felled by calling Chopping.applyStrike directly on the
 * server and ticking once after each strike, so the client sees every change. Frames are checked
 * through their recorded submissions and HUD draws. Config values a test changes are put back in a
 * finally block, because the config is shared by every test in the run.
 */
package dev.elrerel.immersivetreechop.client;

import static dev.elrerel.immersivetreechop.ImmersiveTreeChopConfig.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.zigythebird.playeranim.api.PlayerAnimationAccess;
import com.zigythebird.playeranimcore.animation.AnimationController;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import dev.elrerel.immersivetreechop.Game;
import dev.elrerel.immersivetreechop.ImmersiveTreeChop;
import dev.elrerel.immersivetreechop.animation.LandingTransition;
import dev.elrerel.immersivetreechop.animation.StrokeClock;
import dev.elrerel.immersivetreechop.block.CutLogBlockEntity;
import dev.elrerel.immersivetreechop.entity.FallingTreeEntity;
import dev.elrerel.immersivetreechop.entity.LooseLogEntity;
import dev.elrerel.immersivetreechop.network.ChopPayload;
import dev.elrerel.immersivetreechop.server.Chopping;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.SubmitRecorder.Submission;
import net.minecraft.client.gui.GuiGraphicsExtractor.Drawn;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.particle.Particle;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.StandInLoader;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** Jobs 19, 21, 22, 24 and 25: what the client start registers, run by the host each tick and frame. */
class ClientStartTest {
    private static final BlockPos ROOT = new BlockPos(0, 64, 3);

    /** A five-log oak in front of the player, seen by the client. */
    private static void oak(Game game) {
        game.oak(ROOT, 5);
        game.face(ROOT);
        game.tick(1);
    }

    /** One stroke landing on the south face of the root log; true once the tree has fallen. */
    private static boolean strike(Game game) {
        // The result of applyStrike is ignored here. Only the root having turned into a stump
        // counts as felled.
        Chopping.applyStrike(game.player, ROOT, Direction.SOUTH);
        game.tick(1);
        return game.level.getBlockEntity(ROOT) instanceof CutLogBlockEntity cut && cut.stump();
    }

    private static FallingTreeEntity fell(Game game) {
        // Allows at most 30 strikes, then takes the first falling tree the client sees within 16
        // blocks of the player.
        for (int i = 0; !strike(game); i++) assertTrue(i < 30, "the tree never fell");
        return (FallingTreeEntity) game.client.level.getEntitiesOfClass(FallingTreeEntity.class,
                game.player.getBoundingBox().inflate(16), e -> true).getFirst();
    }

    private static List<Drawn> hud(Game game) {
        return game.client.renderFrame().gui().drawn();
    }

    /** The vertices of a submission in the space it was posed in (block or part corner, entity centre). */
    private static List<Vector3f> local(Submission s) {
        // Inverting the pose maps rendered vertices back into the space they were built in, so
        // block-relative sizes can be compared.
        Matrix4f back = new Matrix4f(s.pose().pose()).invert();
        return s.vertices().stream().map(v -> back.transformPosition(new Vector3f(v.x(), v.y(), v.z()))).toList();
    }

    private static float[] bounds(List<Vector3f> points) {
        // Indices 0 to 2 collect the minimum x, y and z, and 3 to 5 the maximum; they start at
        // ±1e9 so the first point sets them.
        float[] b = {1e9F, 1e9F, 1e9F, -1e9F, -1e9F, -1e9F};
        for (Vector3f p : points) for (int i = 0; i < 3; i++) {
            b[i] = Math.min(b[i], p.get(i));
            b[i + 3] = Math.max(b[i + 3], p.get(i));
        }
        return b;
    }

    @Test
    void hudDrawsTheCutsProgressAndTheStumpHint() {
        try (Game game = new Game()) {
            oak(game);
            assertEquals(List.of(), hud(game), "an uncut log draws no bar");
            strike(game);
            strike(game);
            CutLogBlockEntity cut = (CutLogBlockEntity) game.client.level.getBlockEntity(ROOT);
            List<Drawn> bar = hud(game);
            // After two strikes the third drawn element is the filled part. Its width must be 70 ×
            // progress, rounded.
            assertEquals(Math.round(70 * cut.progress()), bar.get(2).x2() - bar.get(2).x1());
            try {
                // With progress hidden, nothing is drawn for the cut. The stump hint still shows
                // after felling until hints are switched off too.
                SHOW_PROGRESS.set(false);
                assertEquals(List.of(), hud(game));
                fell(game);
                assertEquals(List.of("Break the stump by hand or dig it out"), hud(game).stream().map(Drawn::text).toList());
                SHOW_HINTS.set(false);
                assertEquals(List.of(), hud(game));
            } finally {
                SHOW_PROGRESS.set(true);
                SHOW_HINTS.set(true);
            }
        }
    }

    @Test
    void landingRaisesDustOnceThatFadesByDustAlpha() {
        try (Game game = new Game()) {
            oak(game);
            FallingTreeEntity tree = fell(game);
            while (tree.landingAge() < 0) game.tick(1);
            List<Particle> dust = List.copyOf(game.client.particleEngine.particles());
            // The count is 12 plus 2 per log, so five logs give 12 + 10 = 22.
            assertEquals(12 + 2 * 5, dust.size(), "five logs raise 22 particles");
            assertTrue(dust.stream().allMatch(p -> p.getClass().getEnclosingClass() == ImmersiveTreeChopClient.class));
            Particle one = dust.getFirst();
            float peak = 0, alpha = 0;
            // Follows one particle every tick while it lives. Its alpha must equal dustAlpha for
            // its age and lifetime, peak above 0.1, and read 0 on its last live tick.
            while (one.isAlive()) {
                alpha = one.getAlpha();
                assertEquals(LandingTransition.dustAlpha(one.getAge(), one.getLifetime()), alpha);
                peak = Math.max(peak, alpha);
                game.tick(1);
            }
            assertTrue(peak > 0.1F && alpha == 0, "rises to about 0.16, ends at 0");
            // spawned records every spawn, so 22 after the particle's whole life means landing
            // raised dust only once.
            assertEquals(22, game.client.particleEngine.spawned.stream()
                    .filter(s -> s.options() == ImmersiveTreeChop.LANDING_DUST.get()).count(), "dust is raised once");
        }
    }

    @Test
    void renderersSubmitGeometryOfWhatTheyDraw() {
        try (Game game = new Game()) {
            oak(game);
            strike(game);
            strike(game);
            // The cut log: its south face (z = 1) is covered exactly where the outer voxels are left.
            CutLogBlockEntity cut = (CutLogBlockEntity) game.client.level.getBlockEntity(ROOT);
            // Vertices are read four at a time as quads. A voxel (x, y) of the outer layer z = 15
            // counts as covered when some quad lies in the plane z = 1, within 0.001, and spans
            // the cell x/16 to (x+1)/16 by y/16 to (y+1)/16.
            List<Vector3f> points = local(game.client.renderFrame().submitted().from(cut).getFirst());
            for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) {
                boolean covered = false;
                for (int q = 0; q < points.size(); q += 4) {
                    float[] b = bounds(points.subList(q, q + 4));
                    covered |= b[2] > 0.999F && b[5] < 1.001F && b[0] * 16 <= x && b[3] * 16 >= x + 1
                            && b[1] * 16 <= y && b[4] * 16 >= y + 1;
                }
                assertEquals(cut.volume().solid(x, y, 15), covered, "voxel " + x + ", " + y);
            }
            // Voxel (8, 7) sits about 0.45 up the face, where the strikes landed, so the notch
            // must show there.
            assertFalse(cut.volume().solid(8, 7, 15));

            FallingTreeEntity tree = fell(game);
            int leaves = (int) tree.parts().stream().filter(p -> !p.log()).count();
            List<Submission> falling = game.client.renderFrame().submitted().from(tree);
            assertEquals(leaves, falling.stream().filter(s -> s.movingBlock() != null).count(), "leaves fall as moving blocks");
            // One submission per log (five) plus one per leaf part. Leaves are the ones drawn as
            // moving blocks.
            assertEquals(5 + leaves, falling.size());
            // The base log keeps only the wood above the cut.
            float[] base = bounds(local(falling.stream().filter(s -> s.vertices().size() > 24).findFirst().orElseThrow()));
            assertEquals(Math.round(tree.cutHeight() * 16) / 16F, base[1], 1e-4);
            assertEquals(1, base[4], 1e-4);

            while (tree.landingAge() < 2) game.tick(1);
            falling = game.client.renderFrame().submitted().from(tree);
            // Every leaf vertex must carry foliageAlpha at landing age + 1, scaled to 0–255, as
            // the top byte of its argb.
            int fade = Math.round(LandingTransition.foliageAlpha(tree.landingAge() + 1) * 255);
            assertEquals(leaves, falling.stream().filter(s -> s.movingBlock() == null
                    && s.vertices().stream().allMatch(v -> v.argb() >>> 24 == fade)).count(), "foliage fades after landing");
            while (tree.landingAge() < 9) game.tick(1);
            // By landing age 9 the foliage has faded out, and only the five logs are still drawn.
            assertEquals(5, game.client.renderFrame().submitted().from(tree).size(), "faded foliage is dropped");

            // A loose log of length 2.55 spans 2.55 along its axis and twice its half width across.
            LooseLogEntity log = LooseLogEntity.create(game.level, Blocks.OAK_LOG.defaultBlockState(), List.of(),
                    new Vec3(-6, 80, -6), new Quaternionf(), Vec3.ZERO, Vec3.ZERO, 2.55F, UUID.randomUUID());
            game.level.addFreshEntity(log);
            game.tick(1);
            Submission piece = game.client.renderFrame().submitted().from(game.client.level.mirrorOf(log)).getFirst();
            float[] span = bounds(piece.vertices().stream().map(v -> new Vector3f(v.x(), v.y(), v.z())).toList());
            // With no rotation the log's axis is y. The spans are 2.55 along it and 0.92 across, a
            // half width of 0.46. mirrorOf gives the client's copy, which is the one that is
            // rendered.
            assertEquals(0.92F, span[3] - span[0], 1e-4);
            assertEquals(2.55F, span[4] - span[1], 1e-4);
            assertEquals(0.92F, span[5] - span[2], 1e-4);
        }
    }

    /** Whether the layer's clip poses the bone (it is given a marker pose first, which the clip overwrites). */
    private static boolean posed(AnimationController layer, String bone) {
        // The bone starts at 0.5 on all axes. If the clip leaves it within 1e-6 of that, the clip
        // does not pose this bone.
        PlayerAnimBone b = new PlayerAnimBone(bone);
        b.rotation.set(0.5F);
        layer.get3DTransform(b);
        return !b.rotation.equals(new Vector3f(0.5F), 1e-6F);
    }

    @Test
    void chopAnimationFollowsTheStrokeForLocalAndOtherPlayers() {
        Identifier id = Identifier.fromNamespaceAndPath("timberfall", "chop_layer");
        try (Game game = new Game()) {
            oak(game);
            game.client.clickAttack();
            game.tick(3);
            // The frame is rendered at partial tick 0.5, then the partial tick is set back to 1.0.
            // The layer's time must match clipTicks at 4.5 ticks for the held axe's stroke
            // duration.
            game.client.setPartialTick(0.5F);
            game.client.renderFrame();
            game.client.setPartialTick(1.0F);
            AnimationController layer = PlayerAnimationAccess.getPlayerAnimationLayer(game.client.player, id);
            assertTrue(layer.isActive(), "the local stroke plays chop_right");
            assertEquals(StrokeClock.clipTicks(4.5F, Chopping.duration(game.player.getMainHandItem())), layer.getAnimationTime(), 1e-4);
            assertTrue(posed(layer, "right_arm") && posed(layer, "left_arm"), "a free offhand swings too");

            // Another player, left-handed with a shield, strikes a tree of their own.
            ServerPlayer other = new ServerPlayer(game.server, game.level, new GameProfile(UUID.randomUUID(), "Steve"));
            BlockPos root = game.oak(new BlockPos(8, 64, 3), 5);
            other.setPos(8.5, 64, 5);
            other.lookAt(EntityAnchorArgument.Anchor.EYES, new Vec3(8.5, 64.45, 4));
            other.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_AXE));
            other.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.SHIELD));
            other.setMainArm(HumanoidArm.LEFT);
            game.server.placeNewPlayer(other);
            game.tick(1);
            // The chop reaches the server as from the other player. The server's stroke then
            // starts the clip on that player's client copy.
            NetworkRegistry.deliver(new ChopPayload(root, 1), other, true);
            game.client.renderFrame();
            layer = PlayerAnimationAccess.getPlayerAnimationLayer((Avatar) game.client.level.mirrorOf(other), id);
            assertTrue(layer.isActive(), "the stroke payload starts their clip");
            assertTrue(posed(layer, "left_arm"), "mirrored: the main arm is the left");
            assertFalse(posed(layer, "right_arm"), "the busy offhand's arm is left alone");
        }
    }

    @Test
    void configScreenStepsTheOptionsAndSavesOnClose() throws Exception {
        try (Game game = new Game()) {
            Screen parent = new Screen(Component.literal("Mods")) {};
            game.client.setScreen(parent);
            var factory = StandInLoader.mod().getCustomExtension(IConfigScreenFactory.class).orElseThrow();
            Screen screen = factory.createScreen(StandInLoader.mod(), parent);
            assertInstanceOf(ChopConfigScreen.class, screen);
            game.client.setScreen(screen);
            List<Button> buttons = new ArrayList<>();
            // The screen's children are all buttons, in this order: camera shake, chip limit,
            // hints, progress, done.
            screen.children().forEach(w -> buttons.add((Button) w));
            var file = StandInLoader.mod().getConfigs().get(ModConfig.Type.CLIENT).getFullPath();
            try {
                List<Object> steps = new ArrayList<>();
                for (int i = 0; i < 4; i++) {
                    buttons.get(0).onPress();
                    steps.add(CAMERA_SHAKE.get());
                }
                for (int i = 0; i < 5; i++) {
                    buttons.get(1).onPress();
                    steps.add(CHIP_LIMIT.get());
                }
                // Each press steps to the next value and wraps around. Shake goes 0.65 to 1.0,
                // 1.5, 0.0 and back to 0.65; the chip limit goes 96 to 192, 256, 0, 48 and back to
                // 96.
                assertEquals(List.of(1.0, 1.5, 0.0, 0.65, 192, 256, 0, 48, 96), steps);
                buttons.get(0).onPress();
                // One more press moves shake to 1.0, and the label shows two decimals.
                assertEquals("Camera shake: 1.00", buttons.get(0).getMessage().getString());
                buttons.get(2).onPress();
                buttons.get(3).onPress();
                assertFalse(SHOW_HINTS.get() || SHOW_PROGRESS.get());
                assertFalse(Files.exists(file) && Files.readString(file).contains("cameraShake = 1.0"), "saved only on close");
                // The done button returns to the parent screen and only then writes the file.
                buttons.get(4).onPress();
                assertSame(parent, game.client.screen);
                String saved = Files.readString(file);
                assertTrue(saved.contains("cameraShake = 1.0") && saved.contains("showHints = false")
                        && saved.contains("showProgress = false"), saved);
            } finally {
                CAMERA_SHAKE.set(0.65);
                SHOW_HINTS.set(true);
                SHOW_PROGRESS.set(true);
                // The defaults are saved to the file as well, so the next run starts from them.
                CLIENT.save();
                game.client.setScreen(null);
            }
        }
    }
}
