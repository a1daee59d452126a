// Stand-in for net.minecraft.client.renderer.block.dispatch.BlockStateModel: a block state's model, made of parts.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.util.RandomSource;

public interface BlockStateModel {
    /** Adds the parts drawn for this placement (the random picks among variants). */
    void collectParts(RandomSource random, List<BlockStateModelPart> output);

    Material.Baked particleMaterial();

    /** Bit flags of the kinds of material the model uses (0: only solid ones). */
    int materialFlags();
}
