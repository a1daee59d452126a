// Stand-in for net.minecraft.client.renderer.block.BlockAndTintGetter: a block getter that also tells how
// bright a side is shaded (the client level is one).
package net.minecraft.client.renderer.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;

public interface BlockAndTintGetter extends BlockGetter {
    /** How much light a face turned to {@code side} keeps; 1 when unshaded. */
    default float getShade(Direction side, boolean shade) {
        if (!shade) return 1.0F;
        return switch (side) {
            case DOWN -> 0.5F;
            case UP -> 1.0F;
            case NORTH, SOUTH -> 0.8F;
            case WEST, EAST -> 0.6F;
        };
    }
}
