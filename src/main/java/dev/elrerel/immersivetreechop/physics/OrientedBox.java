/*
 * Box with a centre, half extents and three world-space unit axes taken from a quaternion, used to
 * collide rigid body shapes with each other and with axis-aligned boxes. It can be built from a
 * RigidBody shape or an AABB. Queries project it onto an axis, wrap it in an AABB, find support
 * and closest points, and clip a segment against it. contact runs a separating-axis test between
 * two boxes and returns the axis of least overlap, the depth and a midpoint.
 */
package dev.elrerel.immersivetreechop.physics;

import java.util.Optional;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class OrientedBox {
    public record Contact(Vec3 normal, double depth, Vec3 point) {
    }

    public final Vec3 center;
    public final Vec3 half;
    /**
     * Each axes[i] is the box's local x, y or z direction in world space, and half is measured
     * along these axes.
     */
    public final Vec3[] axes;

    public OrientedBox(Vec3 c, Vec3 h, Quaternionf q) {
        center = c;
        half = h;
        axes = new Vec3[]{
                RigidBody.rotate(q, new Vec3(1, 0, 0)),
                RigidBody.rotate(q, new Vec3(0, 1, 0)),
                RigidBody.rotate(q, new Vec3(0, 0, 1))
        };
    }

    public static OrientedBox of(RigidBody b, RigidBody.Shape s) {
        // The box centre is the body position plus the shape offset turned by the body's
        // orientation.
        return new OrientedBox(b.position.add(b.rotate(s.offset())), s.half(), b.orientation);
    }

    public static OrientedBox of(AABB b) {
        // An identity quaternion keeps the axes equal to the world axes.
        return new OrientedBox(b.getCenter(), new Vec3(b.getXsize() / 2, b.getYsize() / 2, b.getZsize() / 2),
                new Quaternionf());
    }

    /**
     * Half-length of the box's projection onto the axis. For example, an unrotated box with half
     * (1,2,3) gives 1 on axis (1,0,0).
     */
    public double radius(Vec3 axis) {
        return Math.abs(axis.dot(axes[0])) * half.x
                + Math.abs(axis.dot(axes[1])) * half.y
                + Math.abs(axis.dot(axes[2])) * half.z;
    }

    /**
     * Projecting onto the world axes gives the tightest AABB around the box; a rotated box leaves
     * empty corners inside it.
     */
    public AABB bounds() {
        double x = radius(new Vec3(1, 0, 0));
        double y = radius(new Vec3(0, 1, 0));
        double z = radius(new Vec3(0, 0, 1));
        return new AABB(center.x - x, center.y - y, center.z - z,
                center.x + x, center.y + y, center.z + z);
    }

    /**
     * Moves from the centre to the extreme along each axis. Axes nearly perpendicular to the
     * direction (|d| at most 1e-5) are skipped, so the result can be a face or edge centre rather
     * than a corner.
     */
    public Vec3 support(Vec3 direction) {
        Vec3 p = center;
        double[] h = {half.x, half.y, half.z};
        for (int i = 0; i < 3; i++) {
            double d = direction.dot(axes[i]);
            if (Math.abs(d) > 1.0E-5) p = p.add(axes[i].scale(Math.copySign(h[i], d)));
        }
        return p;
    }

    /**
     * Clamps each local coordinate of the point to plus or minus the half extent, so a point
     * already inside comes back unchanged.
     */
    public Vec3 closest(Vec3 point) {
        Vec3 p = center;
        Vec3 d = point.subtract(center);
        double[] h = {half.x, half.y, half.z};
        for (int i = 0; i < 3; i++) {
            p = p.add(axes[i].scale(Math.max(-h[i], Math.min(h[i], d.dot(axes[i])))));
        }
        return p;
    }

    /**
     * Slab test on the segment parameter t in [0,1], where each axis narrows [near, far]. It
     * returns the entry point, or from itself when from starts inside. Example: half 1, origin -3
     * and direction 4 give a=0.5 and b=1, so the hit is halfway.
     */
    public Optional<Vec3> rayHit(Vec3 from, Vec3 to) {
        Vec3 start = from.subtract(center);
        Vec3 delta = to.subtract(from);
        double near = 0.0;
        double far = 1.0;
        double[] h = {half.x, half.y, half.z};
        for (int i = 0; i < 3; i++) {
            double origin = start.dot(axes[i]);
            double direction = delta.dot(axes[i]);
            // A segment parallel to this slab can only hit if its origin already lies between the
            // faces.
            if (Math.abs(direction) < 1.0E-9) {
                if (origin < -h[i] || origin > h[i]) return Optional.empty();
                continue;
            }
            double a = (-h[i] - origin) / direction;
            double b = (h[i] - origin) / direction;
            if (a > b) {
                double swap = a;
                a = b;
                b = swap;
            }
            near = Math.max(near, a);
            far = Math.min(far, b);
            if (near > far) return Optional.empty();
        }
        return Optional.of(from.add(delta.scale(near)));
    }

    /**
     * Returns null when the boxes do not overlap. After a cheap AABB reject it tries 15 axes: 3
     * face axes per box and 9 edge cross products, skipping near-zero crosses from parallel edges.
     * Any axis with overlap of 0 or less separates the boxes. The normal is flipped to point from
     * b toward a. Example: radii 1 and 1 with centres 1.5 apart give overlap 0.5.
     */
    public static Contact contact(OrientedBox a, OrientedBox b) {
        if (!a.bounds().intersects(b.bounds())) return null;
        Vec3[] candidates = new Vec3[15];
        System.arraycopy(a.axes, 0, candidates, 0, 3);
        System.arraycopy(b.axes, 0, candidates, 3, 3);
        int k = 6;
        for (Vec3 x : a.axes)
            for (Vec3 y : b.axes) candidates[k++] = x.cross(y);
        Vec3 delta = a.center.subtract(b.center);
        Vec3 normal = null;
        double depth = Double.MAX_VALUE;
        for (Vec3 candidate : candidates) {
            double length = candidate.length();
            if (length < 1.0E-5) continue;
            Vec3 n = candidate.scale(1 / length);
            double overlap = a.radius(n) + b.radius(n) - Math.abs(delta.dot(n));
            if (overlap <= 0) return null;
            if (overlap < depth) {
                depth = overlap;
                normal = delta.dot(n) < 0 ? n.scale(-1) : n;
            }
        }
        // pa is a's deepest point toward b and pb is the nearest point of b to it; the reported
        // contact point is halfway between them.
        Vec3 pa = a.support(normal.scale(-1));
        Vec3 pb = b.closest(pa);
        Vec3 point = pa.lerp(pb, .5);
        return new Contact(normal, depth, point);
    }
}
