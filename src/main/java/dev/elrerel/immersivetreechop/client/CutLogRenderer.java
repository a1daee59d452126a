/*
 * Renders cut-log block entities from a CutLogModel built out of each entity's volume and original
 * block state, cached per entity. During extraction the model is run through a ModelBlockRenderer,
 * and each emitted quad is stored with a copy of its offset, colour and lighting. submit later
 * replays those stored quads as custom geometry in the solid moving-block render type.
 */
package dev.elrerel.immersivetreechop.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;

import dev.elrerel.immersivetreechop.block.CutLogBlockEntity;
import dev.elrerel.immersivetreechop.wood.WoodVolume;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class CutLogRenderer
        implements BlockEntityRenderer<CutLogBlockEntity, CutLogRenderer.State> {
    public static final class State extends BlockEntityRenderState {
        /**
         * Starts empty, so a state that was never filled draws nothing.
         */
        List<LitQuad> quads = List.of();
    }

    private record LitQuad(float x, float y, float z, BakedQuad quad, QuadInstance instance) {}
    /**
     * Holds everything the cached model depends on, so any mismatch triggers a rebuild.
     */
    private record Mesh(WoodVolume volume, int revision, int sprites, BlockStateModel source, CutLogModel model) {}
    /**
     * Weak keys let an entry go once its block entity is no longer strongly referenced.
     */
    private final Map<CutLogBlockEntity, Mesh> meshes = new WeakHashMap<>();

    public CutLogRenderer(BlockEntityRendererProvider.Context context) {}

    @Override public State createRenderState() { return new State(); }

    @Override
    public void extractRenderState(CutLogBlockEntity cut, State state, float partial, Vec3 camera,
                                   ModelFeatureRenderer.CrumblingOverlay progress) {
        BlockEntityRenderer.super.extractRenderState(cut, state, partial, camera, progress);
        Level level = cut.getLevel();
        // Without a level there is nothing to light against, so nothing is drawn.
        if (level == null) {
            state.quads = List.of();
            return;
        }
        var mc = Minecraft.getInstance();
        // The source model is looked up every frame and compared by identity, so a different model
        // object forces a rebuild.
        var source = mc.getModelManager().getBlockStateModelSet().get(cut.original());
        var cached = meshes.get(cut);
        // Rebuild the mesh when the volume, its sprites or the source model change
        if (cached == null || cached.volume() != cut.volume()
                || cached.revision() != cut.volume().revision()
                || cached.sprites() != WoodMesh.spriteRevision()
            || cached.source() != source) {
            // The volume is checked by identity and by revision, so edits made in place also
            // rebuild the mesh.
            cached = new Mesh(cut.volume(), cut.volume().revision(), WoodMesh.spriteRevision(), source,
                    new CutLogModel(source, cut.original(), cut.volume()));
            meshes.put(cut, cached);
        }
        var quads = new ArrayList<LitQuad>();
        var renderer = new ModelBlockRenderer(mc.options.ambientOcclusion().get(),
                false, mc.getBlockColors());
        // The callback gets each quad with its block offset and lighting, and collects them for
        // submit.
        renderer.tesselateBlock((x, y, z, quad, instance) -> {
            // Copy the lighting, the instance is reused by the renderer
            var frozen = new QuadInstance();
            // Colour and light are copied for each of the quad's four vertices.
            for (int i = 0; i < 4; i++) {
                frozen.setColor(i, instance.getColor(i));
                frozen.setLightCoords(i, instance.getLightCoords(i));
            }
            frozen.setOverlayCoords(instance.overlayCoords());
            quads.add(new LitQuad(x, y, z, quad, frozen));
        }, 0.0F, 0.0F, 0.0F, (BlockAndTintGetter) level, cut.getBlockPos(), cut.original(), cached.model(),
                cut.original().getSeed(cut.getBlockPos()));
        // The immutable copy is what submit reads later.
        state.quads = List.copyOf(quads);
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        var quads = state.quads;
        // The lambda runs later and draws from the list captured here.
        collector.submitCustomGeometry(pose, RenderTypes.solidMovingBlock(), (transform, out) -> {
            for (var quad : quads) {
                // Each quad gets a fresh PoseStack seeded from the transform, so one quad's
                // translation never carries into the next.
                var p = new PoseStack();
                p.last().pose().set(transform.pose());
                p.last().normal().set(transform.normal());
                p.translate(quad.x, quad.y, quad.z);
                out.putBakedQuad(p.last(), quad.quad, quad.instance);
            }
        });
    }
}
