// Stand-in for the block quad output of net.minecraft.client.renderer.block.ModelBlockRenderer: receives each
// lit quad of a block at the given offset.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.QuadInstance;

import net.minecraft.client.resources.model.geometry.BakedQuad;

@FunctionalInterface
public interface BlockQuadOutput {
    /** The instance is reused for the next quad: copy what must be kept. */
    void put(float x, float y, float z, BakedQuad quad, QuadInstance instance);
}
