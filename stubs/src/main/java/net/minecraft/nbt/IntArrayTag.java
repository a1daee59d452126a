// Stand-in for net.minecraft.nbt.IntArrayTag: a int[] NBT value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class IntArrayTag implements Tag {
    private final int[] value;

    public IntArrayTag(final int[] value) { this.value = value; }

    public int[] getAsArray() { return value; }
    public int size() { return value.length; }
    @Override public byte getId() { return TAG_INT_ARRAY; }
    @Override public void write(final DataOutput out) throws IOException {
        out.writeInt(value.length);
        for (final int v : value) out.writeInt(v);
    }
    @Override public Tag copy() { return new IntArrayTag(value.clone()); }
    @Override public boolean equals(final Object o) { return o instanceof IntArrayTag t && Arrays.equals(t.value, value); }
    @Override public int hashCode() { return Arrays.hashCode(value); }
    /**
     * Prints the Arrays.toString form such as [1, 2, 3]; Minecraft's toString gives SNBT such as
     * [I;1,2,3].
     */
    @Override public String toString() { return Arrays.toString(value); }
}
