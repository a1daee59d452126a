// Stand-in for net.minecraft.core.BlockPos: an immutable block position with a packed long form and a mutable variant.
package net.minecraft.core;

import java.util.Iterator;
import java.util.NoSuchElementException;
import net.minecraft.world.phys.Vec3;

public class BlockPos extends Vec3i {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);
    private static final int XZ_BITS = 26, Y_BITS = 12;
    private static final long XZ_MASK = (1L << XZ_BITS) - 1, Y_MASK = (1L << Y_BITS) - 1;

    public BlockPos(final int x, final int y, final int z) { super(x, y, z); }
    public BlockPos(final Vec3i v) { this(v.getX(), v.getY(), v.getZ()); }

    /** Packs x (26 bits), z (26 bits) and y (12 bits) into a long, as the game does. */
    public static long asLong(final int x, final int y, final int z) {
        return ((x & XZ_MASK) << (XZ_BITS + Y_BITS)) | ((z & XZ_MASK) << Y_BITS) | (y & Y_MASK);
    }
    public long asLong() { return asLong(getX(), getY(), getZ()); }
    private static int getX(final long p) { return (int) (p << 64 - XZ_BITS - Y_BITS - XZ_BITS >> 64 - XZ_BITS); }
    private static int getY(final long p) { return (int) (p << 64 - Y_BITS >> 64 - Y_BITS); }
    private static int getZ(final long p) { return (int) (p << 64 - Y_BITS - XZ_BITS >> 64 - XZ_BITS); }
    public static BlockPos of(final long p) { return new BlockPos(getX(p), getY(p), getZ(p)); }

    public static BlockPos containing(final double x, final double y, final double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }
    public static BlockPos containing(final Vec3 v) { return containing(v.x, v.y, v.z); }

    public BlockPos offset(final int dx, final int dy, final int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? immutable() : new BlockPos(getX() + dx, getY() + dy, getZ() + dz);
    }
    public BlockPos offset(final Vec3i v) { return offset(v.getX(), v.getY(), v.getZ()); }
    public BlockPos subtract(final Vec3i v) { return offset(-v.getX(), -v.getY(), -v.getZ()); }
    public BlockPos above() { return offset(0, 1, 0); }
    public BlockPos above(final int n) { return offset(0, n, 0); }
    public BlockPos below() { return offset(0, -1, 0); }
    public BlockPos south() { return offset(0, 0, 1); }
    public BlockPos east() { return offset(1, 0, 0); }
    public BlockPos relative(final Direction d) { return offset(d.getStepX(), d.getStepY(), d.getStepZ()); }
    public BlockPos relative(final Direction d, final int n) { return offset(d.getStepX() * n, d.getStepY() * n, d.getStepZ() * n); }
    public BlockPos immutable() { return this; }

    /** Every position in the box spanned by a and b (inclusive), x fastest; one reused mutable position. */
    public static Iterable<BlockPos> betweenClosed(final BlockPos a, final BlockPos b) {
        return betweenClosed(a.getX(), a.getY(), a.getZ(), b.getX(), b.getY(), b.getZ());
    }
    public static Iterable<BlockPos> betweenClosed(final int ax, final int ay, final int az, final int bx, final int by, final int bz) {
        final int x0 = Math.min(ax, bx), y0 = Math.min(ay, by), z0 = Math.min(az, bz);
        final int sx = Math.max(ax, bx) - x0 + 1, sy = Math.max(ay, by) - y0 + 1;
        final long total = (long) sx * sy * (Math.max(az, bz) - z0 + 1);
        return () -> new Iterator<>() {
            private final MutableBlockPos cursor = new MutableBlockPos();
            private long index;
            @Override public boolean hasNext() { return index < total; }
            @Override public BlockPos next() {
                if (index >= total) throw new NoSuchElementException();
                final long i = index++;
                return cursor.set(x0 + (int) (i % sx), y0 + (int) (i / sx % sy), z0 + (int) (i / sx / sy));
            }
        };
    }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() { super(0, 0, 0); }

        public MutableBlockPos set(final int x, final int y, final int z) { this.x = x; this.y = y; this.z = z; return this; }
        @Override public BlockPos immutable() { return new BlockPos(x, y, z); }
    }
}
