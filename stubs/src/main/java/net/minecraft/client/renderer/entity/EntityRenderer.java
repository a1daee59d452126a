// Stand-in for net.minecraft.client.renderer.entity.EntityRenderer: extracts an entity's state each frame,
// then submits its geometry (the base draws nothing of its own).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    protected float shadowRadius;

    protected EntityRenderer(EntityRendererProvider.Context context) {
    }

    public abstract S createRenderState();

    /** Makes and fills a state for this frame (what the client calls). */
    public final S createRenderState(T entity, float partial) {
        S state = createRenderState();
        extractRenderState(entity, state, partial);
        return state;
    }

    /** The box the client tests against its view; a renderer may widen it. */
    protected AABB getBoundingBoxForCulling(T entity) {
        return entity.getBoundingBox();
    }

    public void extractRenderState(T entity, S state, float partial) {
        Vec3 at = entity.getPosition(partial);
        state.entityType = entity.getType();
        state.x = at.x;
        state.y = at.y;
        state.z = at.z;
        state.ageInTicks = entity.tickCount + partial;
        state.boundingBoxWidth = entity.getBbWidth();
        state.boundingBoxHeight = entity.getBbHeight();
        state.lightCoords = LightCoordsUtil.getLightCoords(entity.level(), BlockPos.containing(at.x, at.y, at.z));
        state.shadowRadius = shadowRadius;
    }

    public void submit(S state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
    }
}
