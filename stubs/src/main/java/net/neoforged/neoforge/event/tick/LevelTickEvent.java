// Stand-in for NeoForge's LevelTickEvent: posted before (Pre) and after (Post) a level ticks.
package net.neoforged.neoforge.event.tick;

import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

public abstract class LevelTickEvent extends Event {
    private final Level level;

    protected LevelTickEvent(final Level level) {
        this.level = level;
    }

    public Level getLevel() { return level; }

    public static class Pre extends LevelTickEvent {
        public Pre(final Level level) { super(level); }
    }

    public static class Post extends LevelTickEvent {
        public Post(final Level level) { super(level); }
    }
}
