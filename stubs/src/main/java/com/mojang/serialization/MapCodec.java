// Stand-in for com.mojang.serialization.MapCodec: writes a value as fields of a compound and reads it back.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;

public interface MapCodec<A> {
    void encode(A value, CompoundTag fields);
    Optional<A> decode(CompoundTag fields);

    /** A codec of compounds used as a map codec: its compound's entries are the fields. */
    static <A> MapCodec<A> assumeMapUnsafe(final Codec<A> codec) {
        return new MapCodec<>() {
            @Override public void encode(final A value, final CompoundTag fields) {
                // A value that doesn't encode to a compound throws here; DataFixerUpper reports it
                // as an error result.
                if (codec.encode(value) instanceof CompoundTag tag) fields.merge(tag);
                else throw new IllegalArgumentException("Not a map: " + value);
            }
            @Override public Optional<A> decode(final CompoundTag fields) { return codec.decode(fields); }
        };
    }

    /** Writes nothing and always decodes to this same value. */
    static <A> MapCodec<A> unit(final A value) { return unit(() -> value); }

    /** Writes nothing and decodes to what the supplier gives. */
    static <A> MapCodec<A> unit(final Supplier<A> value) {
        return new MapCodec<>() {
            @Override public void encode(final A v, final CompoundTag fields) { }
            @Override public Optional<A> decode(final CompoundTag fields) { return Optional.of(value.get()); }
        };
    }
}
