// Stand-in for net.minecraft.client.renderer.Sheets: render types of the block atlas sheets.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;

public final class Sheets {
    private Sheets() {
    }

    public static RenderType cutoutBlockItemSheet() {
        return new RenderType("cutout_block_item_sheet", TextureAtlas.LOCATION_BLOCKS, false);
    }
}
