// Stand-in for net.minecraft.world.level.levelgen.feature.ConfiguredFeature: a feature ready to place at a position (here: the few trees game tests grow).
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

public final class ConfiguredFeature<FC, F> {
    /** What placing does: puts blocks through the level and says whether it fit. */
    @FunctionalInterface
    public interface Placer {
        boolean place(WorldGenLevel level, RandomSource random, BlockPos origin);
    }

    private final Placer placer;

    public ConfiguredFeature(final Placer placer) {
        this.placer = placer;
    }

    public boolean place(final WorldGenLevel level, final ChunkGenerator generator, final RandomSource random, final BlockPos origin) {
        return placer.place(level, random, origin);
    }
}
