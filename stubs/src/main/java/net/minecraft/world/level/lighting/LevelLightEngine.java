// Stand-in for net.minecraft.world.level.lighting.LevelLightEngine: no light propagation (the stand-in treats every block as fully lit).
package net.minecraft.world.level.lighting;

public class LevelLightEngine {
}
