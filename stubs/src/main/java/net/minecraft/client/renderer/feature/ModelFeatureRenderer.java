// Stand-in for net.minecraft.client.renderer.feature.ModelFeatureRenderer: only its crumbling overlay type.
package net.minecraft.client.renderer.feature;

import com.mojang.blaze3d.vertex.PoseStack;

public final class ModelFeatureRenderer {
    private ModelFeatureRenderer() {
    }

    /** The break progress (0-9) drawn over a block being mined, at the block's pose. */
    public record CrumblingOverlay(int progress, PoseStack.Pose cameraPose) {
    }
}
