// Stand-in for net.minecraft.client.color.block.BlockTintSource: the tint of one tinted layer of a block's model.
package net.minecraft.client.color.block;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

@FunctionalInterface
public interface BlockTintSource {
    /** The RGB tint of the block placed at pos in the level (-1: untinted). */
    int colorInWorld(BlockState state, BlockAndTintGetter level, BlockPos pos);
}
