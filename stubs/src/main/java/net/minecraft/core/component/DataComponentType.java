// Stand-in for net.minecraft.core.component.DataComponentType: the type of one item stack component, with the codec that saves it (null: not saved).
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

public final class DataComponentType<T> {
    private final Codec<T> codec;

    public DataComponentType(final Codec<T> codec) {
        this.codec = codec;
    }

    public Codec<T> codec() { return codec; }

    public boolean isTransient() { return codec == null; }
}
