// Stand-in for net.minecraft.nbt.NbtOps: the NBT format for codecs.
package net.minecraft.nbt;

import com.mojang.serialization.DynamicOps;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() { }

    @Override public Tag fromTag(final Tag tag) { return tag; }
    @Override public Tag toTag(final Tag value) { return value; }
}
