// Stand-in for net.minecraft.client.renderer.texture.TextureAtlasSprite: one texture's square on an atlas.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public final class TextureAtlasSprite {
    private final Identifier atlasLocation;
    private final Identifier name;
    private final float u0;
    private final float u1;
    private final float v0;
    private final float v1;

    public TextureAtlasSprite(Identifier atlasLocation, Identifier name, float u0, float u1, float v0, float v1) {
        this.atlasLocation = atlasLocation;
        this.name = name;
        this.u0 = u0;
        this.u1 = u1;
        this.v0 = v0;
        this.v1 = v1;
    }

    public Identifier atlasLocation() { return atlasLocation; }
    public Identifier name() { return name; }

    /** The atlas U of a point {@code f} (0 to 1) across this sprite. */
    public float getU(float f) {
        return u0 + (u1 - u0) * f;
    }

    public float getV(float f) {
        return v0 + (v1 - v0) * f;
    }

    @Override
    public String toString() {
        return "TextureAtlasSprite[" + name + " u " + u0 + ".." + u1 + " v " + v0 + ".." + v1 + "]";
    }
}
