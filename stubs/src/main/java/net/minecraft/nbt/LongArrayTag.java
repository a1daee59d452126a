// Stand-in for net.minecraft.nbt.LongArrayTag: a long[] NBT value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class LongArrayTag implements Tag {
    private final long[] value;

    public LongArrayTag(final long[] value) { this.value = value; }

    public long[] getAsArray() { return value; }
    public int size() { return value.length; }
    @Override public byte getId() { return TAG_LONG_ARRAY; }
    @Override public void write(final DataOutput out) throws IOException {
        out.writeInt(value.length);
        for (final long v : value) out.writeLong(v);
    }
    @Override public Tag copy() { return new LongArrayTag(value.clone()); }
    @Override public boolean equals(final Object o) { return o instanceof LongArrayTag t && Arrays.equals(t.value, value); }
    @Override public int hashCode() { return Arrays.hashCode(value); }
    /**
     * Prints the Arrays.toString form such as [1, 2]; Minecraft's toString gives SNBT such as
     * [L;1L,2L].
     */
    @Override public String toString() { return Arrays.toString(value); }
}
