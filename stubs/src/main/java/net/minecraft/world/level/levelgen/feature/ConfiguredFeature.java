// Stand-in for net.minecraft.world.level.levelgen.feature.ConfiguredFeature: a feature ready to place at a position.
// The stand-in has no world generation, so placing one places nothing and says so.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

public final class ConfiguredFeature<FC, F> {
    public boolean place(final WorldGenLevel level, final ChunkGenerator generator, final RandomSource random, final BlockPos origin) {
        return false;
    }
}
