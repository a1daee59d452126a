// Stand-in for net.minecraft.nbt.Tag: one NBT value, written and read in the real binary format.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

public interface Tag {
    byte TAG_END = 0, TAG_BYTE = 1, TAG_SHORT = 2, TAG_INT = 3, TAG_LONG = 4, TAG_FLOAT = 5, TAG_DOUBLE = 6,
            TAG_BYTE_ARRAY = 7, TAG_STRING = 8, TAG_LIST = 9, TAG_COMPOUND = 10, TAG_INT_ARRAY = 11, TAG_LONG_ARRAY = 12;

    byte getId();
    /** Writes the payload (no id, no name). */
    void write(DataOutput out) throws IOException;
    Tag copy();

    default Optional<String> asString() { return Optional.empty(); }
    default Optional<Number> asNumber() { return Optional.empty(); }
    default Optional<Integer> asInt() { return asNumber().map(Number::intValue); }
    default Optional<Long> asLong() { return asNumber().map(Number::longValue); }
    default Optional<Double> asDouble() { return asNumber().map(Number::doubleValue); }
    default Optional<Float> asFloat() { return asNumber().map(Number::floatValue); }

    /** Reads the payload of a tag with this id. */
    static Tag read(final byte id, final DataInput in, final NbtAccounter accounter, final int depth) throws IOException {
        if (depth > 512) throw new IOException("NBT tree too deep");
        // Charges a flat 8 bytes per tag whatever its type, while Minecraft charges a size per
        // type, so a quota runs out at other points here.
        accounter.accountBytes(8);
        return switch (id) {
            case TAG_END -> EndTag.INSTANCE;
            case TAG_BYTE -> ByteTag.valueOf(in.readByte());
            case TAG_SHORT -> ShortTag.valueOf(in.readShort());
            case TAG_INT -> IntTag.valueOf(in.readInt());
            case TAG_LONG -> LongTag.valueOf(in.readLong());
            case TAG_FLOAT -> FloatTag.valueOf(in.readFloat());
            case TAG_DOUBLE -> DoubleTag.valueOf(in.readDouble());
            case TAG_BYTE_ARRAY -> {
                final byte[] a = new byte[in.readInt()];
                accounter.accountBytes(a.length);
                in.readFully(a);
                yield new ByteArrayTag(a);
            }
            case TAG_STRING -> {
                final String s = in.readUTF();
                accounter.accountBytes(2L * s.length());
                yield StringTag.valueOf(s);
            }
            case TAG_LIST -> ListTag.read(in, accounter, depth);
            case TAG_COMPOUND -> CompoundTag.read(in, accounter, depth);
            case TAG_INT_ARRAY -> {
                final int[] a = new int[in.readInt()];
                accounter.accountBytes(4L * a.length);
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                yield new IntArrayTag(a);
            }
            case TAG_LONG_ARRAY -> {
                final long[] a = new long[in.readInt()];
                accounter.accountBytes(8L * a.length);
                for (int i = 0; i < a.length; i++) a[i] = in.readLong();
                yield new LongArrayTag(a);
            }
            default -> throw new IOException("Invalid tag id " + id);
        };
    }
}
