// Stand-in for net.minecraft.nbt.ByteTag: a byte NBT value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

public record ByteTag(byte value) implements NumericTag {
    /**
     * Makes a new record on each call, unlike the game's cached ByteTag instances.
     */
    public static ByteTag valueOf(final byte value) { return new ByteTag(value); }
    public static ByteTag valueOf(final boolean value) { return new ByteTag((byte) (value ? 1 : 0)); }
    @Override public byte getId() { return TAG_BYTE; }
    @Override public void write(final DataOutput out) throws IOException { out.writeByte(value); }
    @Override public Tag copy() { return this; }
    @Override public Number box() { return value; }
    @Override public Optional<Number> asNumber() { return Optional.of(value); }
    @Override public String toString() { return value + "b"; }
}
