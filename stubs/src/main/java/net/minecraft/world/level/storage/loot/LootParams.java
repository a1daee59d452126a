// Stand-in for net.minecraft.world.level.storage.loot.LootParams: the level and the named values a loot roll reads (its builder is all the callers use).
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.context.ContextKey;

public final class LootParams {
    private LootParams() {
    }

    public static class Builder {
        private final ServerLevel level;
        private final Map<ContextKey<?>, Object> params = new HashMap<>();

        public Builder(final ServerLevel level) { this.level = level; }

        public ServerLevel getLevel() { return level; }

        public <T> Builder withParameter(final ContextKey<T> key, final T value) {
            params.put(key, value);
            return this;
        }

        /** Sets the value, or clears the key when it is null. */
        public <T> Builder withOptionalParameter(final ContextKey<T> key, final T value) {
            if (value == null) params.remove(key); else params.put(key, value);
            return this;
        }

        @SuppressWarnings("unchecked")
        public <T> T getOptionalParameter(final ContextKey<T> key) { return (T) params.get(key); }
    }
}
