// Stand-in for net.minecraft.client.renderer.rendertype.RenderTypes: the render types the mod draws with.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private RenderTypes() {
    }

    public static RenderType solidMovingBlock() {
        return new RenderType("solid_moving_block", TextureAtlas.LOCATION_BLOCKS, false);
    }

    public static RenderType entityCutout(Identifier texture) {
        return new RenderType("entity_cutout", texture, false);
    }

    public static RenderType entityTranslucent(Identifier texture) {
        return new RenderType("entity_translucent", texture, true);
    }
}
