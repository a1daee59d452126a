// Stand-in for net.minecraft.nbt.LongTag: a long NBT value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

public record LongTag(long value) implements NumericTag {
    /**
     * Always builds a new record, unlike Minecraft, which caches small values.
     */
    public static LongTag valueOf(final long value) { return new LongTag(value); }
    @Override public byte getId() { return TAG_LONG; }
    @Override public void write(final DataOutput out) throws IOException { out.writeLong(value); }
    @Override public Tag copy() { return this; }
    @Override public Number box() { return value; }
    @Override public Optional<Number> asNumber() { return Optional.of(value); }
    @Override public String toString() { return value + "L"; }
}
