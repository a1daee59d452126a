// Stand-in for net.minecraft.world.phys.AABB: an axis-aligned box with slab-method ray clipping.
package net.minecraft.world.phys;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class AABB {
    public final double minX, minY, minZ, maxX, maxY, maxZ;

    public AABB(final double x1, final double y1, final double z1, final double x2, final double y2, final double z2) {
        minX = Math.min(x1, x2); minY = Math.min(y1, y2); minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2); maxY = Math.max(y1, y2); maxZ = Math.max(z1, z2);
    }
    public AABB(final BlockPos pos) { this(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1); }
    public AABB(final Vec3 a, final Vec3 b) { this(a.x, a.y, a.z, b.x, b.y, b.z); }

    public double getXsize() { return maxX - minX; }
    public double getYsize() { return maxY - minY; }
    public double getZsize() { return maxZ - minZ; }
    public double getSize() { return (getXsize() + getYsize() + getZsize()) / 3; }
    public double min(final Direction.Axis a) { return a.choose(minX, minY, minZ); }
    public double max(final Direction.Axis a) { return a.choose(maxX, maxY, maxZ); }
    public Vec3 getCenter() { return new Vec3((minX + maxX) / 2, (minY + maxY) / 2, (minZ + maxZ) / 2); }

    public AABB inflate(final double d) { return inflate(d, d, d); }
    public AABB inflate(final double dx, final double dy, final double dz) {
        return new AABB(minX - dx, minY - dy, minZ - dz, maxX + dx, maxY + dy, maxZ + dz);
    }
    public AABB move(final double dx, final double dy, final double dz) {
        return new AABB(minX + dx, minY + dy, minZ + dz, maxX + dx, maxY + dy, maxZ + dz);
    }
    public AABB move(final Vec3 v) { return move(v.x, v.y, v.z); }
    public AABB move(final BlockPos p) { return move(p.getX(), p.getY(), p.getZ()); }
    public AABB expandTowards(final Vec3 v) {
        return new AABB(minX + Math.min(0, v.x), minY + Math.min(0, v.y), minZ + Math.min(0, v.z),
                maxX + Math.max(0, v.x), maxY + Math.max(0, v.y), maxZ + Math.max(0, v.z));
    }
    /** The smallest box holding both. */
    public AABB minmax(final AABB o) {
        return new AABB(Math.min(minX, o.minX), Math.min(minY, o.minY), Math.min(minZ, o.minZ),
                Math.max(maxX, o.maxX), Math.max(maxY, o.maxY), Math.max(maxZ, o.maxZ));
    }

    public boolean intersects(final AABB o) { return intersects(o.minX, o.minY, o.minZ, o.maxX, o.maxY, o.maxZ); }
    public boolean intersects(final double x1, final double y1, final double z1, final double x2, final double y2, final double z2) {
        return minX < x2 && maxX > x1 && minY < y2 && maxY > y1 && minZ < z2 && maxZ > z1;
    }
    public boolean contains(final Vec3 v) { return contains(v.x, v.y, v.z); }
    public boolean contains(final double x, final double y, final double z) {
        return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ;
    }
    public double distanceToSqr(final Vec3 p) {
        final double dx = Math.max(Math.max(minX - p.x, p.x - maxX), 0);
        final double dy = Math.max(Math.max(minY - p.y, p.y - maxY), 0);
        final double dz = Math.max(Math.max(minZ - p.z, p.z - maxZ), 0);
        return dx * dx + dy * dy + dz * dz;
    }

    /** Where the segment from -> to first enters this box, if it does. */
    public Optional<Vec3> clip(final Vec3 from, final Vec3 to) {
        final Hit hit = hit(from, to);
        return hit == null ? Optional.empty() : Optional.of(hit.point);
    }

    /** First entry of the segment into any box (boxes relative to pos), as a block hit on pos, or null. */
    public static BlockHitResult clip(final Iterable<AABB> boxes, final Vec3 from, final Vec3 to, final BlockPos pos) {
        Hit best = null;
        for (final AABB box : boxes) {
            final Hit hit = box.move(pos).hit(from, to);
            if (hit != null && (best == null || hit.t < best.t)) best = hit;
        }
        return best == null ? null : new BlockHitResult(best.point, best.face, pos, false);
    }

    private record Hit(double t, Vec3 point, Direction face) { }

    /** Slab method: entry parameter in [0,1] and the face crossed; null when the segment misses or starts inside. */
    private Hit hit(final Vec3 from, final Vec3 to) {
        final double[] o = {from.x, from.y, from.z}, d = {to.x - from.x, to.y - from.y, to.z - from.z};
        final double[] lo = {minX, minY, minZ}, hi = {maxX, maxY, maxZ};
        double enter = 0, exit = 1;
        Direction face = null;
        for (int a = 0; a < 3; a++) {
            // A direction component under 1.0E-12 counts as parallel here; Minecraft's clipping
            // uses 1.0E-7, so components in between count as moving toward a face only in this
            // stub.
            if (Math.abs(d[a]) < 1.0E-12) {
                if (o[a] < lo[a] || o[a] > hi[a]) return null;
                continue;
            }
            double t1 = (lo[a] - o[a]) / d[a], t2 = (hi[a] - o[a]) / d[a];
            Direction f = Direction.fromAxisAndDirection(Direction.Axis.values()[a],
                    d[a] > 0 ? Direction.AxisDirection.NEGATIVE : Direction.AxisDirection.POSITIVE);
            if (t1 > t2) { final double s = t1; t1 = t2; t2 = s; }
            if (t1 > enter) { enter = t1; face = f; }
            exit = Math.min(exit, t2);
            if (enter > exit) return null;
        }
        if (face == null) return null; // started inside: no face is crossed
        return new Hit(enter, new Vec3(o[0] + d[0] * enter, o[1] + d[1] * enter, o[2] + d[2] * enter), face);
    }

    /**
     * Coordinates are compared with == here, so 0.0 equals -0.0 and a box holding NaN never equals
     * another object; Minecraft compares each with Double.compare, which tells 0.0 from -0.0 and
     * treats NaN as equal to NaN.
     */
    @Override public boolean equals(final Object o) {
        return this == o || o instanceof AABB b && b.minX == minX && b.minY == minY && b.minZ == minZ
                && b.maxX == maxX && b.maxY == maxY && b.maxZ == maxZ;
    }
    @Override public int hashCode() { return java.util.Arrays.hashCode(new double[]{minX, minY, minZ, maxX, maxY, maxZ}); }
    @Override public String toString() { return "AABB[" + minX + ", " + minY + ", " + minZ + "] -> [" + maxX + ", " + maxY + ", " + maxZ + "]"; }
}
