// Stand-in for net.minecraft.world.level.storage.TagValueOutput: a ValueOutput that writes into a CompoundTag.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

public class TagValueOutput implements ValueOutput {
    private final HolderLookup.Provider lookup;
    private final CompoundTag tag;

    private TagValueOutput(final HolderLookup.Provider lookup, final CompoundTag tag) {
        this.lookup = lookup;
        this.tag = tag;
    }

    public static TagValueOutput createWithContext(final ProblemReporter reporter, final HolderLookup.Provider lookup) {
        return new TagValueOutput(lookup, new CompoundTag());
    }

    /** The tag written so far. */
    public CompoundTag buildResult() { return tag; }

    @Override public void store(final CompoundTag values) { tag.merge(values); }

    @Override
    public <T> void store(final String key, final Codec<T> codec, final T value) {
        final DynamicOps<Tag> ops = lookup == null ? NbtOps.INSTANCE : lookup.createSerializationContext(NbtOps.INSTANCE);
        // A value that fails to encode is silently left out here; Minecraft's TagValueOutput
        // reports the failure to the problem reporter, which this stub ignores.
        codec.encodeStart(ops, value).result().ifPresent(encoded -> tag.put(key, encoded));
    }

    @Override public void putBoolean(final String key, final boolean value) { tag.putBoolean(key, value); }
    @Override public void putShort(final String key, final short value) { tag.putShort(key, value); }
    @Override public void putInt(final String key, final int value) { tag.putInt(key, value); }
    @Override public void putFloat(final String key, final float value) { tag.putFloat(key, value); }
    @Override public void putString(final String key, final String value) { tag.putString(key, value); }
}
