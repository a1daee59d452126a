// Stand-in for net.minecraft.nbt.CompoundTag: a named-tag map with the 26.x Optional and "...Or" getters.
package net.minecraft.nbt;

import com.mojang.serialization.Codec;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class CompoundTag implements Tag {
    /** Encodes a compound as itself (a copy); decodes only compounds. */
    public static final Codec<CompoundTag> CODEC = Codec.of(CompoundTag::copy,
            tag -> tag instanceof CompoundTag c ? Optional.of(c.copy()) : Optional.empty());
    /**
     * Keeps insertion order, so keys are written and printed in the order they were put; the
     * game's compound uses a HashMap with no set order.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public CompoundTag() { }

    @Override public byte getId() { return TAG_COMPOUND; }

    @Override public void write(final DataOutput out) throws IOException {
        for (final Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().getId());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(TAG_END);
    }

    static CompoundTag read(final DataInput in, final NbtAccounter accounter, final int depth) throws IOException {
        final CompoundTag tag = new CompoundTag();
        byte id;
        while ((id = in.readByte()) != TAG_END) {
            final String key = in.readUTF();
            accounter.accountBytes(28 + 2L * key.length());
            tag.tags.put(key, Tag.read(id, in, accounter, depth + 1));
        }
        return tag;
    }

    @Override public CompoundTag copy() {
        final CompoundTag c = new CompoundTag();
        tags.forEach((k, v) -> c.tags.put(k, v.copy()));
        return c;
    }

    /** Copies every entry of other in, merging nested compounds. */
    public CompoundTag merge(final CompoundTag other) {
        other.tags.forEach((k, v) -> {
            if (v instanceof CompoundTag c && tags.get(k) instanceof CompoundTag mine) mine.merge(c);
            else tags.put(k, v.copy());
        });
        return this;
    }

    public Set<String> keySet() { return tags.keySet(); }
    public int size() { return tags.size(); }
    public boolean isEmpty() { return tags.isEmpty(); }
    public boolean contains(final String key) { return tags.containsKey(key); }
    public Tag get(final String key) { return tags.get(key); }
    public Tag remove(final String key) { return tags.remove(key); }

    public Tag put(final String key, final Tag tag) { return tags.put(key, tag); }
    /**
     * The game also has putByte, putDouble, putByteArray and putIntArray, which this stub lacks.
     */
    public void putShort(final String key, final short v) { tags.put(key, ShortTag.valueOf(v)); }
    public void putInt(final String key, final int v) { tags.put(key, IntTag.valueOf(v)); }
    public void putLong(final String key, final long v) { tags.put(key, LongTag.valueOf(v)); }
    public void putFloat(final String key, final float v) { tags.put(key, FloatTag.valueOf(v)); }
    public void putBoolean(final String key, final boolean v) { tags.put(key, ByteTag.valueOf(v)); }
    public void putString(final String key, final String v) { tags.put(key, StringTag.valueOf(v)); }
    public void putLongArray(final String key, final long[] v) { tags.put(key, new LongArrayTag(v)); }

    public Optional<Short> getShort(final String key) { return num(key).map(Number::shortValue); }
    public Optional<Integer> getInt(final String key) { return num(key).map(Number::intValue); }
    public Optional<Long> getLong(final String key) { return num(key).map(Number::longValue); }
    public Optional<Float> getFloat(final String key) { return num(key).map(Number::floatValue); }
    public Optional<Double> getDouble(final String key) { return num(key).map(Number::doubleValue); }
    public Optional<Boolean> getBoolean(final String key) { return num(key).map(n -> n.byteValue() != 0); }
    public Optional<String> getString(final String key) { return opt(key).flatMap(Tag::asString); }
    public Optional<CompoundTag> getCompound(final String key) { return typed(key, CompoundTag.class); }
    public Optional<ListTag> getList(final String key) { return typed(key, ListTag.class); }
    public Optional<long[]> getLongArray(final String key) { return typed(key, LongArrayTag.class).map(LongArrayTag::getAsArray); }

    public short getShortOr(final String key, final short d) { return getShort(key).orElse(d); }
    public int getIntOr(final String key, final int d) { return getInt(key).orElse(d); }
    public long getLongOr(final String key, final long d) { return getLong(key).orElse(d); }
    public float getFloatOr(final String key, final float d) { return getFloat(key).orElse(d); }
    public double getDoubleOr(final String key, final double d) { return getDouble(key).orElse(d); }
    public boolean getBooleanOr(final String key, final boolean d) { return getBoolean(key).orElse(d); }
    public String getStringOr(final String key, final String d) { return getString(key).orElse(d); }
    public CompoundTag getCompoundOrEmpty(final String key) { return getCompound(key).orElseGet(CompoundTag::new); }
    public ListTag getListOrEmpty(final String key) { return getList(key).orElseGet(ListTag::new); }

    /** Stores value under key through the codec. */
    public <T> void store(final String key, final Codec<T> codec, final T value) { tags.put(key, codec.encode(value)); }
    /** Reads key through the codec; empty when absent or not decodable. */
    public <T> Optional<T> read(final String key, final Codec<T> codec) { return opt(key).flatMap(codec::decode); }

    private Optional<Tag> opt(final String key) { return Optional.ofNullable(tags.get(key)); }
    private Optional<Number> num(final String key) { return opt(key).flatMap(Tag::asNumber); }
    private <T extends Tag> Optional<T> typed(final String key, final Class<T> type) {
        return opt(key).filter(type::isInstance).map(type::cast);
    }

    @Override public boolean equals(final Object o) { return this == o || o instanceof CompoundTag c && c.tags.equals(tags); }
    @Override public int hashCode() { return tags.hashCode(); }
    /**
     * Keys print unquoted and in insertion order, while the game's SNBT writer quotes any key that
     * needs it.
     */
    @Override public String toString() {
        final StringBuilder b = new StringBuilder("{");
        tags.forEach((k, v) -> b.append(b.length() > 1 ? "," : "").append(k).append(':').append(v));
        return b.append('}').toString();
    }
}
