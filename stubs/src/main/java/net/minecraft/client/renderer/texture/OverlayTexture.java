// Stand-in for net.minecraft.client.renderer.texture.OverlayTexture: packed overlay coordinates (hurt flash, white flash).
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    /** No flash: u 0 (no white), v 10 (not hurt). */
    public static final int NO_OVERLAY = pack(0, 10);

    private OverlayTexture() {
    }

    public static int pack(int u, int v) {
        return u | v << 16;
    }
}
