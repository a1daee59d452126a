// Stand-in for net.minecraft.client.resources.model.ModelManager: the block atlas and the block state models
// baked against it; reload() stitches the atlas anew (its revision counts up) and drops the baked models.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.texture.TextureAtlas;

public class ModelManager {
    private final TextureAtlas blockAtlas = new TextureAtlas(TextureAtlas.LOCATION_BLOCKS);
    private BlockStateModelSet models = new BlockStateModelSet(blockAtlas);

    public BlockStateModelSet getBlockStateModelSet() {
        return models;
    }

    /** What a resource reload does: stitch the textures of every registered block, bake the models anew. */
    public void reload() {
        blockAtlas.rebuild(BlockStateModelSet.textures());
        models = new BlockStateModelSet(blockAtlas);
    }
}
