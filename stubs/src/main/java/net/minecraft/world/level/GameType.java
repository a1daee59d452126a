// Stand-in for net.minecraft.world.level.GameType: the four game modes and whether each may change blocks.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    public int getId() { return ordinal(); }
    /** Adventure and spectator players can't place or break blocks. */
    public boolean isBlockPlacingRestricted() { return this == ADVENTURE || this == SPECTATOR; }
}
