// Stand-in for net.minecraft.world.level.storage.TagValueInput: a ValueInput that reads from a CompoundTag.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

public class TagValueInput implements ValueInput {
    private final HolderLookup.Provider lookup;
    private final CompoundTag tag;

    private TagValueInput(final HolderLookup.Provider lookup, final CompoundTag tag) {
        this.lookup = lookup;
        this.tag = tag;
    }

    /**
     * The reporter is ignored: Minecraft's TagValueInput reports values that fail to decode to it,
     * while here such a read just gives an empty result.
     */
    public static ValueInput create(final ProblemReporter reporter, final HolderLookup.Provider lookup, final CompoundTag tag) {
        return new TagValueInput(lookup, tag);
    }

    @Override public HolderLookup.Provider lookup() { return lookup; }

    private DynamicOps<Tag> ops() {
        return lookup == null ? NbtOps.INSTANCE : lookup.createSerializationContext(NbtOps.INSTANCE);
    }

    @Override
    public <T> Optional<T> read(final String key, final Codec<T> codec) {
        final Tag value = tag.get(key);
        return value == null ? Optional.empty() : codec.parse(ops(), value).result();
    }

    @Override
    public <T> Optional<T> read(final MapCodec<T> codec) {
        return codec.decode(tag);
    }

    @Override public boolean getBooleanOr(final String key, final boolean fallback) { return tag.getBooleanOr(key, fallback); }
    @Override public short getShortOr(final String key, final short fallback) { return tag.getShortOr(key, fallback); }
    @Override public int getIntOr(final String key, final int fallback) { return tag.getIntOr(key, fallback); }
    @Override public float getFloatOr(final String key, final float fallback) { return tag.getFloatOr(key, fallback); }
    @Override public Optional<String> getString(final String key) { return tag.getString(key); }
}
