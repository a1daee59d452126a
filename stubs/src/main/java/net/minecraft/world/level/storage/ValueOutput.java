// Stand-in for net.minecraft.world.level.storage.ValueOutput: a place to write saved values by key.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

import net.minecraft.nbt.CompoundTag;

public interface ValueOutput {
    /** Merges every entry of tag into this output. */
    void store(CompoundTag tag);

    <T> void store(String key, Codec<T> codec, T value);

    void putBoolean(String key, boolean value);
    void putShort(String key, short value);
    void putInt(String key, int value);
    void putFloat(String key, float value);
    void putString(String key, String value);
}
