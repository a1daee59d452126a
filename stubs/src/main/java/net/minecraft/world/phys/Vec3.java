// Stand-in for net.minecraft.world.phys.Vec3: an immutable double vector.
package net.minecraft.world.phys;

import net.minecraft.core.Vec3i;

public class Vec3 {
    public static final Vec3 ZERO = new Vec3(0, 0, 0);
    public final double x, y, z;

    public Vec3(final double x, final double y, final double z) { this.x = x; this.y = y; this.z = z; }

    public static Vec3 atLowerCornerOf(final Vec3i v) { return new Vec3(v.getX(), v.getY(), v.getZ()); }
    public static Vec3 atCenterOf(final Vec3i v) { return new Vec3(v.getX() + 0.5, v.getY() + 0.5, v.getZ() + 0.5); }

    public Vec3 add(final Vec3 v) { return add(v.x, v.y, v.z); }
    public Vec3 add(final double dx, final double dy, final double dz) { return new Vec3(x + dx, y + dy, z + dz); }
    public Vec3 subtract(final Vec3 v) { return add(-v.x, -v.y, -v.z); }
    public Vec3 scale(final double f) { return new Vec3(x * f, y * f, z * f); }
    public Vec3 multiply(final Vec3 v) { return multiply(v.x, v.y, v.z); }
    public Vec3 multiply(final double fx, final double fy, final double fz) { return new Vec3(x * fx, y * fy, z * fz); }
    public double dot(final Vec3 v) { return x * v.x + y * v.y + z * v.z; }
    public Vec3 cross(final Vec3 v) { return new Vec3(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x); }
    public double lengthSqr() { return x * x + y * y + z * z; }
    public double length() { return Math.sqrt(lengthSqr()); }
    public Vec3 normalize() {
        final double l = length();
        return l < 1.0E-5 ? ZERO : new Vec3(x / l, y / l, z / l);
    }
    public double distanceToSqr(final Vec3 v) { return distanceToSqr(v.x, v.y, v.z); }
    public double distanceToSqr(final double px, final double py, final double pz) {
        final double dx = px - x, dy = py - y, dz = pz - z;
        return dx * dx + dy * dy + dz * dz;
    }
    public double distanceTo(final Vec3 v) { return Math.sqrt(distanceToSqr(v)); }
    public boolean isFinite() { return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z); }
    public Vec3 lerp(final Vec3 to, final double t) { return new Vec3(x + (to.x - x) * t, y + (to.y - y) * t, z + (to.z - z) * t); }

    /** Look vector for pitch/yaw in degrees, as entities use. */
    public static Vec3 directionFromRotation(final float xRot, final float yRot) {
        // Computes in double with Math.sin and Math.cos, whereas Minecraft computes in float
        // through Mth's sine table, so look vectors can differ in the last digits.
        final double p = Math.toRadians(xRot), w = Math.toRadians(-yRot) - Math.PI;
        final double cp = -Math.cos(-p);
        return new Vec3(Math.sin(w) * cp, Math.sin(-p), Math.cos(w) * cp);
    }

    @Override public boolean equals(final Object o) {
        return this == o || o instanceof Vec3 v && Double.compare(v.x, x) == 0 && Double.compare(v.y, y) == 0 && Double.compare(v.z, z) == 0;
    }
    @Override public int hashCode() { return (Double.hashCode(x) * 31 + Double.hashCode(y)) * 31 + Double.hashCode(z); }
    @Override public String toString() { return "(" + x + ", " + y + ", " + z + ")"; }
}
