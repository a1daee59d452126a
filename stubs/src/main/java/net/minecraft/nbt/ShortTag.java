// Stand-in for net.minecraft.nbt.ShortTag: a short NBT value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

public record ShortTag(short value) implements NumericTag {
    /**
     * Always builds a new record, unlike Minecraft, which caches small values.
     */
    public static ShortTag valueOf(final short value) { return new ShortTag(value); }
    @Override public byte getId() { return TAG_SHORT; }
    @Override public void write(final DataOutput out) throws IOException { out.writeShort(value); }
    @Override public Tag copy() { return this; }
    @Override public Number box() { return value; }
    @Override public Optional<Number> asNumber() { return Optional.of(value); }
    @Override public String toString() { return value + "s"; }
}
