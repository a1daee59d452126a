// Stand-in for net.minecraft.client.resources.model.geometry.BakedQuad: four baked vertices (position, colour,
// atlas UV) with the quad's normal, side, sprite and layer.
package net.minecraft.client.resources.model.geometry;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

import org.joml.Vector3f;

public final class BakedQuad {
    private final float[] positions;
    private final float[] uvs;
    private final int[] colors;
    private final Vector3f normal;
    private final Direction direction;
    private final TextureAtlasSprite sprite;
    private final ChunkSectionLayer layer;
    private final int tintIndex;
    private final boolean shade;
    private final boolean ambientOcclusion;

    /** {@code positions} holds x, y, z of each vertex, {@code uvs} u, v, {@code colors} ARGB. */
    public BakedQuad(float[] positions, float[] uvs, int[] colors, Vector3f normal, Direction direction,
                     TextureAtlasSprite sprite, ChunkSectionLayer layer, int tintIndex, boolean shade,
                     boolean ambientOcclusion) {
        if (positions.length != 12 || uvs.length != 8 || colors.length != 4) throw new IllegalArgumentException("a quad has 4 vertices");
        this.positions = positions.clone();
        this.uvs = uvs.clone();
        this.colors = colors.clone();
        this.normal = new Vector3f(normal);
        this.direction = direction;
        this.sprite = sprite;
        this.layer = layer;
        this.tintIndex = tintIndex;
        this.shade = shade;
        this.ambientOcclusion = ambientOcclusion;
    }

    public Vector3f position(int vertex) {
        return new Vector3f(positions[vertex * 3], positions[vertex * 3 + 1], positions[vertex * 3 + 2]);
    }

    public float u(int vertex) { return uvs[vertex * 2]; }
    public float v(int vertex) { return uvs[vertex * 2 + 1]; }
    public int color(int vertex) { return colors[vertex]; }
    public Vector3f normal() { return new Vector3f(normal); }
    public Direction direction() { return direction; }
    public TextureAtlasSprite sprite() { return sprite; }
    public ChunkSectionLayer layer() { return layer; }
    public int tintIndex() { return tintIndex; }
    public boolean isTinted() { return tintIndex >= 0; }
    public boolean shade() { return shade; }
    public boolean hasAmbientOcclusion() { return ambientOcclusion; }
}
