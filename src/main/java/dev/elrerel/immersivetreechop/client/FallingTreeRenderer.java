/*
 * Draws a falling tree entity by turning its parts into render-ready pieces each frame and then
 * submitting them under the tree's rotation. extractRenderState walks the entity's parts and
 * places each one relative to the tree's local center. It sorts each part into one of four kinds:
 * a carved volume mesh, a whole log mesh, a tinted fading mesh for other parts once landingAge is
 * zero or more, or a plain moving block. submit applies the interpolated rotation once and
 * translates to each part's offset, sending meshes as custom geometry and other parts as moving
 * blocks. The State object is the only thing passed from extraction to submission.
 */
package dev.elrerel.immersivetreechop.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.elrerel.immersivetreechop.animation.LandingTransition;
import dev.elrerel.immersivetreechop.entity.FallingTreeEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** Renders a falling tree as wood meshes, fading foliage after landing, and moving blocks. */
public final class FallingTreeRenderer extends EntityRenderer<FallingTreeEntity, FallingTreeRenderer.State> {
    /**
     * One prepared part in which exactly one of block or mesh is set; translucent is true only for
     * the fading parts and selects the translucent render type in submit.
     */
    private record Part(Vec3 offset, MovingBlockRenderState block, WoodMesh.Mesh mesh, boolean translucent) {
    }

    public static final class State extends EntityRenderState {
        Quaternionf rotation = new Quaternionf();
        /**
         * Empty until the first extraction, so submit on a fresh state draws no parts.
         */
        List<Part> parts = List.of();
    }

    public FallingTreeRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    protected AABB getBoundingBoxForCulling(FallingTreeEntity entity) {
        // Uses the entity's own culling box instead of the base renderer's default one.
        return entity.getBoundingBoxForCulling();
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(FallingTreeEntity entity, State state, float partial) {
        // This must stay first, because the mesh builders below read state.lightCoords, which the
        // base extraction fills in.
        super.extractRenderState(entity, state, partial);
        // The rotation is taken at this partial tick, and submit applies it once to all parts.
        state.rotation = entity.rotation(partial);
        ArrayList<Part> parts = new ArrayList<>();
        for (FallingTreeEntity.Part part : entity.parts()) {
            // The offset is the part's lower corner minus the tree's local center, so the rotation
            // pivots around that center; a part at (0,3,0) with center (0.5,0,0.5) sits at
            // (-0.5,3,-0.5).
            Vec3 offset = Vec3.atLowerCornerOf(part.offset()).subtract(entity.centerLocal());

            // Volumes are checked before the log flag, so a part with a volume is never drawn as a
            // whole log.
            if (part.volume() != null) {
                var volume = part.volume().copy();
                parts.add(new Part(
                        offset,
                        null,
                        WoodMesh.mesh(out -> WoodMesh.volume(
                                new PoseStack(), out, part.state(), volume, state.lightCoords)),
                        false
                ));
                continue;
            }

            if (part.log()) {
                parts.add(new Part(
                        offset,
                        null,
                        WoodMesh.mesh(out -> WoodMesh.blockLog(
                                new PoseStack(), out, part.state(), state.lightCoords)),
                        false
                ));
                continue;
            }

            // The remaining parts are non-log blocks; once landingAge is zero or more they become
            // translucent tinted meshes, and before that they fall through to the moving-block
            // path.
            if (entity.landingAge() >= 0) {
                float alpha = LandingTransition.foliageAlpha(entity.landingAge() + partial);
                // Parts whose alpha has dropped to 0.001 or below are left out of this frame
                // instead of being drawn invisibly.
                if (alpha > 0.001F) {
                    // The tint is sampled at the world position of the rotated part, so the color
                    // follows where the block actually lies.
                    var pos = BlockPos.containing(entity.position().add(entity.body().rotate(offset)));
                    var source = Minecraft.getInstance()
                            .getBlockColors()
                            .getTintSource(part.state(), 0);
                    // With no tint source, or a color of -1, the tint falls back to white.
                    int tint = source == null
                            ? -1
                            : source.colorInWorld(part.state(), (ClientLevel) entity.level(), pos);
                    if (tint == -1) {
                        tint = 0xffffff;
                    }
                    // This is copied into an effectively final local so the lambda can capture it.
                    int color = tint;
                    parts.add(new Part(
                            offset,
                            null,
                            WoodMesh.mesh(out -> WoodMesh.foliage(
                                    new PoseStack(),
                                    out,
                                    part.state(),
                                    color,
                                    alpha,
                                    state.lightCoords)),
                            true
                    ));
                }
                continue;
            }

            var block = new MovingBlockRenderState();
            block.blockState = part.state();
            // Unlike the tint lookup, this position does not apply the tree's rotation, so biome
            // and light are read at the unrotated offset.
            block.blockPos = BlockPos.containing(entity.position().add(offset));
            // The part's own offset seeds model randomness, tying the random model choice to the
            // part rather than to the world position.
            block.randomSeedPos = part.offset();
            block.biome = entity.level().getBiome(block.blockPos);
            block.cardinalLighting = ((ClientLevel) entity.level()).cardinalLighting();
            block.lightEngine = entity.level().getLightEngine();
            parts.add(new Part(offset, block, null, false));
        }
        // An unmodifiable copy is stored, so submit iterates a fixed list.
        state.parts = List.copyOf(parts);
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        pose.pushPose();
        // The single rotation is applied before each part's translation, which turns every part
        // about the local center.
        pose.mulPose(state.rotation);
        for (var part : state.parts) {
            pose.pushPose();
            pose.translate(part.offset.x, part.offset.y, part.offset.z);
            if (part.mesh != null) {
                collector.submitCustomGeometry(
                        pose,
                        part.translucent
                                ? RenderTypes.entityTranslucent(TextureAtlas.LOCATION_BLOCKS)
                                : RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS),
                        part.mesh::draw
                );
            } else {
                collector.submitMovingBlock(pose, part.block, 0);
            }
            pose.popPose();
        }
        pose.popPose();
        // The base submit runs with the pose already restored to the entity origin, so its output
        // is not rotated with the tree.
        super.submit(state, pose, collector, camera);
    }
}
