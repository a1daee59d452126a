// Stand-in for net.minecraft.client.renderer.chunk.ChunkSectionLayer: the layers a block quad is drawn in.
package net.minecraft.client.renderer.chunk;

public enum ChunkSectionLayer {
    SOLID, CUTOUT, TRANSLUCENT
}
