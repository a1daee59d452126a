// Stand-in for net.minecraft.nbt.NbtAccounter: counts the bytes read and stops at a quota.
package net.minecraft.nbt;

import java.io.IOException;

/**
 * Nesting depth is not counted in this stub; Minecraft's accounter also enforces a depth limit.
 */
public final class NbtAccounter {
    private final long quota;
    private long used;

    public NbtAccounter(final long quota) { this.quota = quota; }

    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(Long.MAX_VALUE); }

    public void accountBytes(final long bytes) throws IOException {
        used += bytes;
        if (used > quota) throw new IOException("Tried to read NBT tag that was too big; tried to allocate: " + used + " bytes where max allowed: " + quota);
    }
}
