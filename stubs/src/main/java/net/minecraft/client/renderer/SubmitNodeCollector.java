// Stand-in for net.minecraft.client.renderer.SubmitNodeCollector: where renderers hand in what a frame draws.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;

public interface SubmitNodeCollector {
    /** Geometry written by the renderer into a consumer of the given render type, at the pose. */
    void submitCustomGeometry(PoseStack pose, RenderType renderType, CustomGeometryRenderer renderer);

    /** A block drawn with its model away from the grid (falling blocks, falling trees). */
    void submitMovingBlock(PoseStack pose, MovingBlockRenderState block, int outlineColor);

    @FunctionalInterface
    interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }
}
