// Stand-in for net.minecraft.network.FriendlyByteBuf: game-format reads and writes (VarInts, positions, enums) over a netty ByteBuf.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import net.minecraft.core.BlockPos;

/** Wraps the netty buffer rather than extending ByteBuf: only the operations the code uses are offered. */
public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(final ByteBuf source) { this.source = source; }

    public int readableBytes() { return source.readableBytes(); }
    public boolean isReadable() { return source.isReadable(); }
    public boolean release() { return source.release(); }
    public FriendlyByteBuf clear() { source.clear(); return this; }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            source.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }
    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            final byte b = source.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }
    public FriendlyByteBuf writeBoolean(final boolean v) { source.writeBoolean(v); return this; }
    public boolean readBoolean() { return source.readBoolean(); }
    public FriendlyByteBuf writeInt(final int v) { source.writeInt(v); return this; }
    public int readInt() { return source.readInt(); }
    public FriendlyByteBuf writeFloat(final float v) { source.writeFloat(v); return this; }
    public float readFloat() { return source.readFloat(); }
    public FriendlyByteBuf writeDouble(final double v) { source.writeDouble(v); return this; }
    public double readDouble() { return source.readDouble(); }

    /** Length as a VarInt, then the longs. */
    public FriendlyByteBuf writeLongArray(final long[] values) {
        writeVarInt(values.length);
        for (final long v : values) source.writeLong(v);
        return this;
    }
    public long[] readLongArray() {
        final int n = readVarInt();
        // This stub throws IllegalStateException for an oversized length, where Minecraft's buffer
        // throws netty's DecoderException.
        if (n < 0 || n > source.readableBytes() / 8) throw new IllegalStateException("LongArray with size " + n + " is bigger than allowed");
        final long[] values = new long[n];
        for (int i = 0; i < n; i++) values[i] = source.readLong();
        return values;
    }

    public FriendlyByteBuf writeBlockPos(final BlockPos pos) { source.writeLong(pos.asLong()); return this; }
    public BlockPos readBlockPos() { return BlockPos.of(source.readLong()); }
    public FriendlyByteBuf writeEnum(final Enum<?> value) { return writeVarInt(value.ordinal()); }
    public <T extends Enum<T>> T readEnum(final Class<T> type) { return type.getEnumConstants()[readVarInt()]; }
}
