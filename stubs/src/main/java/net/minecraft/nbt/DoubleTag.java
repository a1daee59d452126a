// Stand-in for net.minecraft.nbt.DoubleTag: a double NBT value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

public record DoubleTag(double value) implements NumericTag {
    public static DoubleTag valueOf(final double value) { return new DoubleTag(value); }
    @Override public byte getId() { return TAG_DOUBLE; }
    @Override public void write(final DataOutput out) throws IOException { out.writeDouble(value); }
    @Override public Tag copy() { return this; }
    @Override public Number box() { return value; }
    @Override public Optional<Number> asNumber() { return Optional.of(value); }
    @Override public String toString() { return value + "d"; }
}
