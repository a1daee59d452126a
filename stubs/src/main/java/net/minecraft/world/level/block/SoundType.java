// Stand-in for net.minecraft.world.level.block.SoundType: a block's sound family, by name only (no sound output here).
package net.minecraft.world.level.block;

/**
 * Name only; Minecraft's carries volume, pitch and sounds.
 */
public final class SoundType {
    public static final SoundType WOOD = new SoundType("wood");
    public static final SoundType STONE = new SoundType("stone");
    public static final SoundType GRASS = new SoundType("grass");
    public static final SoundType GRAVEL = new SoundType("gravel");
    public static final SoundType GLASS = new SoundType("glass");

    private final String name;

    private SoundType(final String name) { this.name = name; }

    @Override
    public String toString() { return "SoundType[" + name + "]"; }
}
