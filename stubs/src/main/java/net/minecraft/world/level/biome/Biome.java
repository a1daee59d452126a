// Stand-in for net.minecraft.world.level.biome.Biome: an empty marker (the stand-in has one biome and no generation).
package net.minecraft.world.level.biome;

public final class Biome {
}
