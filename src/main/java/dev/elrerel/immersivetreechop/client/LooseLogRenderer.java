/*
 * Draws a loose log entity as a single mesh under its interpolated rotation. extractRenderState
 * rebuilds the mesh every frame from the entity's wood, length, bark offset, cut volume and a
 * half-width sampled at the partial tick. submit applies the rotation and sends the mesh as cutout
 * geometry on the block atlas.
 */
package dev.elrerel.immersivetreechop.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.elrerel.immersivetreechop.entity.LooseLogEntity;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.TextureAtlas;

import org.joml.Quaternionf;

public final class LooseLogRenderer extends EntityRenderer<LooseLogEntity, LooseLogRenderer.State> {
    public static final class State extends EntityRenderState {
        Quaternionf rotation = new Quaternionf();
        WoodMesh.Mesh mesh;
    }

    public LooseLogRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Shadow radius in blocks.
        shadowRadius = 0.4F;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(LooseLogEntity entity, State state, float partial) {
        super.extractRenderState(entity, state, partial);
        state.rotation = entity.rotation(partial);
        // This is built after the base extraction, so lightCoords already holds this frame's
        // light.
        state.mesh = WoodMesh.mesh(out -> WoodMesh.fallenLog(new PoseStack(), out, entity.wood(),
                entity.length(), entity.barkOffset(), entity.cutVolume(), (float) entity.halfWidth(partial),
                state.lightCoords));
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        pose.pushPose();
        pose.mulPose(state.rotation);
        collector.submitCustomGeometry(pose, RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS),
                state.mesh::draw);
        pose.popPose();
        // The base features are submitted after the rotation has been popped.
        super.submit(state, pose, collector, camera);
    }
}
