// Stand-in for net.minecraft.network.syncher.EntityDataSerializer: how a synched value is copied to another side.
package net.minecraft.network.syncher;

import java.util.function.UnaryOperator;

/**
 * This stub only copies values; Minecraft's serializer also carries a stream codec.
 */
public interface EntityDataSerializer<T> {
    /** A value the other side may keep without sharing mutable state with this one. */
    T copy(T value);

    static <T> EntityDataSerializer<T> of(final UnaryOperator<T> copier) { return copier::apply; }

    static <T> EntityDataSerializer<T> immutable() { return value -> value; }
}
