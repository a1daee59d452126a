// Stand-in for net.minecraft.world.level.storage.loot.LootParams: the level and the named values a loot roll reads.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.context.ContextKey;

public final class LootParams {
    private final ServerLevel level;
    private final Map<ContextKey<?>, Object> params;

    private LootParams(final ServerLevel level, final Map<ContextKey<?>, Object> params) {
        this.level = level;
        this.params = Map.copyOf(params);
    }

    public ServerLevel getLevel() { return level; }

    @SuppressWarnings("unchecked")
    public <T> T getParameter(final ContextKey<T> key) {
        Object value = params.get(key);
        if (value == null) throw new NoSuchElementException("Missing loot parameter " + key);
        return (T) value;
    }

    @SuppressWarnings("unchecked")
    public <T> T getOptionalParameter(final ContextKey<T> key) { return (T) params.get(key); }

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
        public <T> T getParameter(final ContextKey<T> key) {
            Object value = params.get(key);
            if (value == null) throw new NoSuchElementException("Missing loot parameter " + key);
            return (T) value;
        }

        @SuppressWarnings("unchecked")
        public <T> T getOptionalParameter(final ContextKey<T> key) { return (T) params.get(key); }

        public LootParams create() { return new LootParams(level, params); }
    }
}
