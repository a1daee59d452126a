// Stand-in for net.minecraft.client.renderer.block.MovingBlockRenderState: a block drawn away from the grid.
package net.minecraft.client.renderer.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class MovingBlockRenderState {
    public BlockState blockState;
    public BlockPos blockPos = BlockPos.ZERO;
    public BlockPos randomSeedPos = BlockPos.ZERO;
    public Holder<Biome> biome;
    /** Gives the shade of each side. */
    public BlockAndTintGetter cardinalLighting;
    public LevelLightEngine lightEngine;
}
