// Stand-in for net.minecraft.client.particle.SingleQuadParticle: a particle drawn as one camera-facing textured quad.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public abstract class SingleQuadParticle extends Particle {
    /** How the quad is blended. */
    public enum Layer { OPAQUE, TRANSLUCENT }

    protected float quadSize;
    protected TextureAtlasSprite sprite;

    protected SingleQuadParticle(final ClientLevel level, final double x, final double y, final double z,
                                 final TextureAtlasSprite sprite) {
        super(level, x, y, z);
        this.sprite = sprite;
        quadSize = 0.1F * (random.nextFloat() * 0.5F + 0.5F) * 2.0F;
    }

    protected SingleQuadParticle(final ClientLevel level, final double x, final double y, final double z,
                                 final double xd, final double yd, final double zd, final TextureAtlasSprite sprite) {
        this(level, x, y, z, sprite);
        // The given velocity is kept exactly in this stub, unlike Minecraft, whose particle
        // constructor jitters and rescales the velocity it is given.
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
    }

    protected abstract Layer getLayer();

    public float getQuadSize(final float partial) { return quadSize; }

    @Override
    public Particle scale(final float scale) {
        quadSize *= scale;
        return super.scale(scale);
    }

    public TextureAtlasSprite getSprite() { return sprite; }
    protected void setSprite(final TextureAtlasSprite sprite) { this.sprite = sprite; }
}
