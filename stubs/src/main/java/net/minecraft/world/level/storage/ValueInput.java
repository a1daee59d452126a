// Stand-in for net.minecraft.world.level.storage.ValueInput: saved values read back by key, with defaults.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.core.HolderLookup;

public interface ValueInput {
    HolderLookup.Provider lookup();

    <T> Optional<T> read(String key, Codec<T> codec);

    /** A value read from the fields of this input itself. */
    <T> Optional<T> read(MapCodec<T> codec);

    boolean getBooleanOr(String key, boolean fallback);
    short getShortOr(String key, short fallback);
    int getIntOr(String key, int fallback);
    float getFloatOr(String key, float fallback);
    Optional<String> getString(String key);
}
