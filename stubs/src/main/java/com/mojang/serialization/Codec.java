// Stand-in for com.mojang.serialization.Codec: converts a value to an NBT tag and back.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import net.minecraft.nbt.Tag;

public interface Codec<A> {
    /** The value as a tag. */
    Tag encode(A value);
    /** The value read from a tag, or empty when the tag does not hold one. */
    Optional<A> decode(Tag tag);

    /** Encodes through ops (NBT underneath); an encoder failure becomes an error result. */
    default <T> DataResult<T> encodeStart(final DynamicOps<T> ops, final A value) {
        try {
            return DataResult.success(ops.fromTag(encode(value)));
        } catch (final RuntimeException e) {
            return DataResult.error("Cannot encode " + value + ": " + e.getMessage());
        }
    }

    default <T> DataResult<A> parse(final DynamicOps<T> ops, final T input) {
        return decode(ops.toTag(input)).map(DataResult::success).orElseGet(() -> DataResult.error("Cannot decode " + input));
    }

    static <A> Codec<A> of(final Function<A, Tag> encoder, final Function<Tag, Optional<A>> decoder) {
        return new Codec<>() {
            @Override public Tag encode(final A value) { return encoder.apply(value); }
            @Override public Optional<A> decode(final Tag tag) { return decoder.apply(tag); }
        };
    }

    default <B> Codec<B> xmap(final Function<? super A, ? extends B> to, final Function<? super B, ? extends A> from) {
        final Codec<A> self = this;
        return of(b -> self.encode(from.apply(b)), tag -> self.decode(tag).map(to));
    }
}
