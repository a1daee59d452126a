// Stand-in for net.minecraft.nbt.ListTag: a list of tags; mixed element types are wrapped in compounds on disk.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class ListTag extends AbstractList<Tag> implements Tag {
    private static final String WRAPPER = "";
    private final List<Tag> list = new ArrayList<>();

    public ListTag() { }

    @Override public byte getId() { return TAG_LIST; }
    @Override public Tag get(final int i) { return list.get(i); }
    @Override public int size() { return list.size(); }
    @Override public Tag set(final int i, final Tag t) { return list.set(i, t); }
    @Override public void add(final int i, final Tag t) { list.add(i, t); }
    @Override public Tag remove(final int i) { return list.remove(i); }

    private byte elementType() {
        byte type = TAG_END;
        for (final Tag t : list) {
            if (type == TAG_END) type = t.getId();
            else if (type != t.getId()) return -1;
        }
        return type;
    }

    @Override public void write(final DataOutput out) throws IOException {
        final byte type = elementType();
        out.writeByte(type < 0 ? TAG_COMPOUND : type);
        out.writeInt(list.size());
        for (final Tag t : list) {
            if (type < 0 && !(t instanceof CompoundTag)) {
                final CompoundTag wrap = new CompoundTag();
                wrap.put(WRAPPER, t);
                wrap.write(out);
            } else {
                t.write(out);
            }
        }
    }

    static ListTag read(final DataInput in, final NbtAccounter accounter, final int depth) throws IOException {
        final byte type = in.readByte();
        final int n = in.readInt();
        if (type == TAG_END && n > 0) throw new IOException("Missing type on ListTag");
        accounter.accountBytes(4L * n);
        final ListTag tag = new ListTag();
        for (int i = 0; i < n; i++) {
            Tag t = Tag.read(type, in, accounter, depth + 1);
            if (t instanceof CompoundTag c && c.size() == 1 && c.contains(WRAPPER)) t = c.get(WRAPPER);
            tag.list.add(t);
        }
        return tag;
    }

    @Override public ListTag copy() {
        final ListTag c = new ListTag();
        for (final Tag t : list) c.list.add(t.copy());
        return c;
    }

    public Optional<CompoundTag> getCompound(final int i) { return at(i).filter(CompoundTag.class::isInstance).map(CompoundTag.class::cast); }
    public CompoundTag getCompoundOrEmpty(final int i) { return getCompound(i).orElseGet(CompoundTag::new); }
    public Optional<Double> getDouble(final int i) { return at(i).flatMap(Tag::asDouble); }
    public Optional<Float> getFloat(final int i) { return at(i).flatMap(Tag::asFloat); }
    public double getDoubleOr(final int i, final double d) { return getDouble(i).orElse(d); }
    public float getFloatOr(final int i, final float d) { return getFloat(i).orElse(d); }

    private Optional<Tag> at(final int i) { return i >= 0 && i < list.size() ? Optional.of(list.get(i)) : Optional.empty(); }

    @Override public boolean equals(final Object o) { return o instanceof ListTag l && l.list.equals(list); }
    @Override public int hashCode() { return list.hashCode(); }
}
