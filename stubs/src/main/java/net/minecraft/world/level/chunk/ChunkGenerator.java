// Stand-in for net.minecraft.world.level.chunk.ChunkGenerator: an empty generator (the stand-in generates no terrain).
package net.minecraft.world.level.chunk;

public class ChunkGenerator {
}
