/*
 * Simulates and draws small wood chips thrown off by each cutting stroke, entirely on the client.
 * emit adds chips from a stroke payload, tick advances them with the rigid-body step and removes
 * expired ones, and extract snapshots interpolated poses into the level render state. render reads
 * that snapshot back and draws each chip, so extract must run before render in the same frame. The
 * static CHIPS list is the shared state; its size is capped by CHIP_LIMIT, and the oldest chips
 * are dropped first.
 */
package dev.elrerel.immersivetreechop.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.elrerel.immersivetreechop.ImmersiveTreeChopConfig;
import dev.elrerel.immersivetreechop.network.StrokePayload;
import dev.elrerel.immersivetreechop.physics.RigidBody;
import dev.elrerel.immersivetreechop.physics.RigidPhysics;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

import org.joml.Quaternionf;

/** Wood fragments launched by active cutting. */
public final class WoodChips {
    /**
     * previous and old hold the pose from before the latest physics step so frames can interpolate
     * between ticks; life counts down the ticks left before removal.
     */
    private static final class Chip {
        RigidBody body = new RigidBody();
        Vec3 previous;
        Quaternionf old = new Quaternionf();
        BlockState wood;
        float size;
        int life;
    }

    private static final List<Chip> CHIPS = new ArrayList<>();

    public static void clear() {
        CHIPS.clear();
    }

    public static void emit(StrokePayload stroke) {
        var minecraft = Minecraft.getInstance();
        int budget = ImmersiveTreeChopConfig.CHIP_LIMIT.get();
        // Nothing spawns without a level, for a stroke that removed nothing, or when the limit is
        // zero.
        if (minecraft.level == null || stroke.removed() == 0 || budget == 0) {
            return;
        }
        var random = minecraft.level.getRandom();
        Vec3 normal = Vec3.atLowerCornerOf(stroke.face().getUnitVec3i());
        // The count is four chips plus one per five removed units, capped at 18; for example,
        // removed 30 gives 10 and removed 70 or more gives 18.
        int count = Math.min(18, 4 + stroke.removed() / 5);
        // Four block particles are added per stroke besides the chips. They push out along the
        // face normal's x and z, but their upward speed is random and ignores the normal's y.
        for (int i = 0; i < 4; ++i) {
            minecraft.level.addParticle(
                    new BlockParticleOption(ParticleTypes.BLOCK, stroke.wood()),
                    stroke.point().x,
                    stroke.point().y,
                    stroke.point().z,
                    normal.x * 0.06 + (random.nextDouble() - 0.5) * 0.08,
                    0.04 + random.nextDouble() * 0.06,
                    normal.z * 0.06 + (random.nextDouble() - 0.5) * 0.08
            );
        }
        for (int i = 0; i < count; ++i) {
            Chip chip = new Chip();
            chip.wood = stroke.wood();
            chip.size = 0.55F + random.nextFloat() * 1.2F;
            // The box extents scale with size, which ranges from 0.55 to 1.75.
            chip.body.box(new Vec3(0.06, 0.016, 0.025).scale(chip.size), 0.04);
            chip.body.restitution = 0.23;
            chip.body.friction = 0.6;
            chip.body.position = stroke.point()
                    .add(normal.scale(0.08))
                    .add((random.nextDouble() - 0.5) * 0.1,
                            (random.nextDouble() - 0.5) * 0.06,
                            (random.nextDouble() - 0.5) * 0.1);
            // previous and old start equal to the current pose, because extract interpolates from
            // them and previous must not be null.
            chip.previous = chip.body.position;
            chip.body.velocity = normal.scale(0.08 + random.nextDouble() * 0.16)
                    .add((random.nextDouble() - 0.5) * 0.16, 0.06 + random.nextDouble() * 0.14,
                            (random.nextDouble() - 0.5) * 0.16);
            chip.body.angular = new Vec3(random.nextDouble() - 0.5, random.nextDouble() - 0.5,
                    random.nextDouble() - 0.5).scale(0.7);
            chip.body.orientation.rotationXYZ(random.nextFloat() * 6.0F, random.nextFloat() * 6.0F,
                    random.nextFloat() * 6.0F);
            chip.old.set(chip.body.orientation);
            // A life of 45 to 74 ticks.
            chip.life = 45 + random.nextInt(30);
            CHIPS.add(chip);
        }
        // The newest chips are at the end of the list, so clearing the front keeps the newest ones
        // within the limit.
        if (CHIPS.size() > budget) {
            CHIPS.subList(0, CHIPS.size() - budget).clear();
        }
    }

    public static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            clear();
            return;
        }
        int budget = ImmersiveTreeChopConfig.CHIP_LIMIT.get();
        // The limit is rechecked every tick, so lowering the config value also trims existing
        // chips.
        if (CHIPS.size() > budget) {
            CHIPS.subList(0, CHIPS.size() - budget).clear();
        }
        // The pose is saved before stepping to become this tick's interpolation start; life drops
        // before the step, and chips at zero are removed after it.
        for (var chip : CHIPS) {
            chip.previous = chip.body.position;
            chip.old.set(chip.body.orientation);
            chip.life--;
        }
        if (!CHIPS.isEmpty()) {
            // The body list is rebuilt from CHIPS each tick, in the same order.
            RigidPhysics.step(minecraft.level, CHIPS.stream().map(chip -> chip.body).toList(), 0.025, false);
        }
        CHIPS.removeIf(chip -> chip.life <= 0);
    }

    private record ChipFrame(Vec3 position, Quaternionf rotation, float size, WoodMesh.Mesh mesh) {
    }

    /**
     * This key stores each frame's chip snapshot in the level render state, from extract to
     * render.
     */
    private static final ContextKey<List<ChipFrame>> FRAMES = new ContextKey<>(
            Identifier.fromNamespaceAndPath("timberfall", "chips"));

    public static void extract(ExtractLevelRenderStateEvent event) {
        float partial = event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        ArrayList<ChipFrame> frames = new ArrayList<>();
        for (Chip chip : CHIPS) {
            // Light is sampled at the chip's current block, not at its interpolated position.
            int light = LightCoordsUtil.getLightCoords(event.getLevel(), BlockPos.containing(chip.body.position));
            // Position is lerped and rotation slerped from the last tick by the partial tick; at
            // partial 0.5, a chip that moved from y 64.0 to 64.2 is drawn at y 64.1.
            frames.add(new ChipFrame(chip.previous.lerp(chip.body.position, partial),
                    new Quaternionf(chip.old).slerp(chip.body.orientation, partial), chip.size,
                    WoodMesh.mesh(out -> WoodMesh.splinter(new PoseStack(), out, chip.wood, light))));
        }
        event.getRenderState().setRenderData(FRAMES, List.copyOf(frames));
    }

    public static void render(SubmitCustomGeometryEvent event) {
        List<ChipFrame> frames = event.getLevelRenderState().getRenderData(FRAMES);
        // The data is absent when extract has not stored anything for this render state.
        if (frames == null) {
            return;
        }
        var pose = event.getPoseStack();
        Vec3 camera = event.getLevelRenderState().cameraRenderState.pos;
        for (var chip : frames) {
            // Subtracting the camera position gives the camera-relative offset used for the
            // translation.
            Vec3 position = chip.position().subtract(camera);
            pose.pushPose();
            pose.translate(position.x, position.y, position.z);
            pose.mulPose(chip.rotation());
            // The uniform scale uses the chip's size, the same factor that scaled its physics box.
            pose.scale(chip.size(), chip.size(), chip.size());
            event.getSubmitNodeCollector().submitCustomGeometry(pose,
                    RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS), chip.mesh()::draw);
            pose.popPose();
        }
    }
}
