// Stand-in for net.minecraft.nbt.ByteArrayTag: a byte[] NBT value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class ByteArrayTag implements Tag {
    private final byte[] value;

    public ByteArrayTag(final byte[] value) { this.value = value; }

    public byte[] getAsArray() { return value; }
    public int size() { return value.length; }
    @Override public byte getId() { return TAG_BYTE_ARRAY; }
    @Override public void write(final DataOutput out) throws IOException {
        out.writeInt(value.length);
        out.write(value);
    }
    @Override public Tag copy() { return new ByteArrayTag(value.clone()); }
    @Override public boolean equals(final Object o) { return o instanceof ByteArrayTag t && Arrays.equals(t.value, value); }
    @Override public int hashCode() { return Arrays.hashCode(value); }
    /**
     * Prints as [1, 2], not in the game's SNBT form [B;1B,2B].
     */
    @Override public String toString() { return Arrays.toString(value); }
}
