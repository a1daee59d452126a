// Stand-in for net.minecraft.nbt.FloatTag: a float NBT value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

public record FloatTag(float value) implements NumericTag {
    public static FloatTag valueOf(final float value) { return new FloatTag(value); }
    @Override public byte getId() { return TAG_FLOAT; }
    @Override public void write(final DataOutput out) throws IOException { out.writeFloat(value); }
    @Override public Tag copy() { return this; }
    @Override public Number box() { return value; }
    @Override public Optional<Number> asNumber() { return Optional.of(value); }
    @Override public String toString() { return value + "f"; }
}
