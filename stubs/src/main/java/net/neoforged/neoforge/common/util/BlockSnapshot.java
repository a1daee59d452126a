// Stand-in for NeoForge's BlockSnapshot: a block position with the state it held when the
// snapshot was taken.
package net.neoforged.neoforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockSnapshot {
    private final ResourceKey<Level> dimension;
    private final Level level;
    private final BlockPos pos;
    private final BlockState state;

    private BlockSnapshot(final ResourceKey<Level> dimension, final Level level, final BlockPos pos, final BlockState state) {
        this.dimension = dimension;
        this.level = level;
        this.pos = pos.immutable();
        this.state = state;
    }

    /** Records the state the level holds at pos now. */
    public static BlockSnapshot create(final ResourceKey<Level> dimension, final Level level, final BlockPos pos) {
        return new BlockSnapshot(dimension, level, pos, level.getBlockState(pos));
    }

    public Level getLevel() { return level; }
    public BlockPos getPos() { return pos; }
    /** The state when the snapshot was taken. */
    public BlockState getState() { return state; }
    /** The state the level holds at the position now. */
    public BlockState getCurrentState() { return level.getBlockState(pos); }
}
