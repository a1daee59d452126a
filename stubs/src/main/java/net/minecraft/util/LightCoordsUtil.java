// Stand-in for net.minecraft.util.LightCoordsUtil: packed (block, sky) light coordinates; the stand-in has no light engine.
package net.minecraft.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

public final class LightCoordsUtil {
    public static final int FULL_BRIGHT = pack(15, 15);

    private LightCoordsUtil() { }

    public static int pack(final int block, final int sky) { return block << 4 | sky << 20; }

    /** Light at pos: without a light engine every loaded position is fully lit. */
    public static int getLightCoords(final BlockGetter level, final BlockPos pos) { return FULL_BRIGHT; }
}
