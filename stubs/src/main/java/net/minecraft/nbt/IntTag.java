// Stand-in for net.minecraft.nbt.IntTag: a int NBT value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

public record IntTag(int value) implements NumericTag {
    /**
     * Always builds a new record, unlike Minecraft, which caches small values.
     */
    public static IntTag valueOf(final int value) { return new IntTag(value); }
    @Override public byte getId() { return TAG_INT; }
    @Override public void write(final DataOutput out) throws IOException { out.writeInt(value); }
    @Override public Tag copy() { return this; }
    @Override public Number box() { return value; }
    @Override public Optional<Number> asNumber() { return Optional.of(value); }
    @Override public String toString() { return value + ""; }
}
