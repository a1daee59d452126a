// Stand-in for com.mojang.serialization.DynamicOps: the format a codec writes to; in the stand-in every format is NBT.
package com.mojang.serialization;

import net.minecraft.nbt.Tag;

public interface DynamicOps<T> {
    T fromTag(Tag tag);
    Tag toTag(T value);
}
