// Stand-in for net.minecraft.util.RandomSource: a seeded random number source (java.util.Random underneath).
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource create() { return new Simple(new Random()); }
    static RandomSource create(final long seed) { return new Simple(new Random(seed)); }

    int nextInt(int bound);
    float nextFloat();
    double nextDouble();

    record Simple(Random random) implements RandomSource {
        @Override public int nextInt(final int bound) { return random.nextInt(bound); }
        @Override public float nextFloat() { return random.nextFloat(); }
        @Override public double nextDouble() { return random.nextDouble(); }
    }
}
