/*
 * Mutable rigid body state for wood: position, velocity, angular velocity, orientation, box
 * shapes, mass and inverse inertia, plus sleep, support and optional hinge fields. impulse and
 * integrate change its motion, and a sleeping body acts immovable because its inverse mass and
 * inverse inertia become zero. OrientedBox.of reads position, orientation and shapes to build
 * collision boxes. bounds, sweepRadius and collisionThickness summarise the shapes.
 */
package dev.elrerel.immersivetreechop.physics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class RigidBody {
    public record Shape(Vec3 offset, Vec3 half) {
    }

    public Vec3 position = Vec3.ZERO;
    public Vec3 velocity = Vec3.ZERO;
    public Vec3 angular = Vec3.ZERO;
    public Quaternionf orientation = new Quaternionf();
    public final List<Shape> shapes = new ArrayList<>();
    public final Set<BlockPos> ignored = new HashSet<>();
    public double mass = 4.0, restitution = .13, friction = .65;
    public Vec3 inverseInertia = new Vec3(1, 1, 1);
    public boolean sleeping, grounded, contact;
    public int quietTicks;
    public BlockPos support;
    public RigidBody supportedBy;
    public Vec3 hingePivot, hingeOffset;
    public double impact;

    /**
     * Replaces every shape with one centred box. mass is set before setInertia because the inertia
     * divides by it.
     */
    public void box(Vec3 half, double mass) {
        this.mass = mass;
        shapes.clear();
        shapes.add(new Shape(Vec3.ZERO, half));
        setInertia(half);
    }

    /**
     * Inverse of a solid box's inertia about its local axes, with I = m(b²+c²)/3 using half
     * extents. Example: mass 4 and half 0.5 on all sides give 3/(4·0.5) = 1.5.
     */
    public void setInertia(Vec3 h) {
        inverseInertia = new Vec3(
                3 / (mass * (h.y * h.y + h.z * h.z)),
                3 / (mass * (h.x * h.x + h.z * h.z)),
                3 / (mass * (h.x * h.x + h.y * h.y)));
    }

    public Vec3 rotate(Vec3 v) {
        return rotate(orientation, v);
    }

    public static Vec3 rotate(Quaternionf q, Vec3 v) {
        // The vector is narrowed to float for JOML, so results carry float precision.
        Vector3f f = q.transform(new Vector3f((float) v.x, (float) v.y, (float) v.z));
        return new Vec3(f.x, f.y, f.z);
    }

    public Vec3 inverse(Vec3 torque) {
        if (sleeping) return Vec3.ZERO;
        // Torque is taken into local space, scaled by the diagonal inverse inertia, and turned
        // back to world space.
        Vec3 local = rotate(new Quaternionf(orientation).conjugate(), torque);
        return rotate(local.multiply(inverseInertia.x, inverseInertia.y, inverseInertia.z));
    }

    public double inverseMass() {
        return sleeping ? 0 : 1 / mass;
    }

    public void impulse(Vec3 j, Vec3 point) {
        // Tiny impulses are skipped, and the speed caps are applied afterward.
        if (sleeping || j.lengthSqr() < 1.0E-12) return;
        velocity = velocity.add(j.scale(inverseMass()));
        angular = angular.add(inverse(point.subtract(position).cross(j)));
        limit();
    }

    public Vec3 speedAt(Vec3 p) {
        return velocity.add(angular.cross(p.subtract(position)));
    }

    public void limit() {
        // Caps linear speed at 2.8 (7.84 = 2.8²) and angular speed at 0.4 (0.16 = 0.4²).
        if (velocity.lengthSqr() > 7.84) velocity = velocity.normalize().scale(2.8);
        if (angular.lengthSqr() > .16) angular = angular.normalize().scale(.4);
    }

    public void integrate(double dt, double gravity) {
        if (sleeping) return;
        if (hingePivot != null) {
            // While hinged, gravity acts as torque about the pivot, using inertia shifted by m
            // times the squared offset terms on each axis. Velocity is not integrated directly; r
            // runs from the pivot to the centre.
            Vec3 r = rotate(hingeOffset.scale(-1));
            Vec3 torque = r.cross(new Vec3(0, -gravity * mass, 0));
            Vec3 local = rotate(new Quaternionf(orientation).conjugate(), torque);
            Vec3 h = hingeOffset;
            Vec3 ii = new Vec3(
                    1 / (1 / inverseInertia.x + mass * (h.y * h.y + h.z * h.z)),
                    1 / (1 / inverseInertia.y + mass * (h.x * h.x + h.z * h.z)),
                    1 / (1 / inverseInertia.z + mass * (h.x * h.x + h.y * h.y)));
            angular = angular.add(rotate(local.multiply(ii.x, ii.y, ii.z)).scale(dt));
        } else {
            velocity = velocity.add(0, -gravity * dt, 0);
            position = position.add(velocity.scale(dt));
        }
        double speed = angular.length();
        if (speed > 1.0E-8) {
            // Rotates by |ω|·dt about the ω axis, multiplying on the left for world-space ω, and
            // normalises to stop drift.
            Quaternionf dq = new Quaternionf().rotationAxis((float) (speed * dt), (float) (angular.x / speed),
                    (float) (angular.y / speed), (float) (angular.z / speed));
            orientation = dq.mul(orientation).normalize();
        }
        if (hingePivot != null) {
            // Position is recomputed from the pivot so the centre stays on the hinge circle. Once
            // |w| of the orientation falls below 0.9847, the hinge fields are cleared and the body
            // moves freely.
            position = hingePivot.subtract(rotate(hingeOffset));
            velocity = angular.cross(position.subtract(hingePivot));
            if (Math.abs(orientation.w) < .9847) {
                hingePivot = null;
                hingeOffset = null;
            }
        }
        // Damping scales with dt; at dt 0.04 velocity keeps about 0.99988 per step.
        velocity = velocity.scale(Math.pow(.997, dt));
        angular = angular.scale(Math.pow(.995, dt));
        limit();
    }

    /**
     * Upper bound on the distance from position to any shape corner: the offset length plus the
     * half diagonal.
     */
    public double sweepRadius() {
        double radius = 0;
        for (var s : shapes) radius = Math.max(radius, s.offset.length() + s.half.length());
        return radius;
    }

    /**
     * The smallest half extent across all shapes, capped at 0.5, is halved with a floor of 0.08.
     * Example: half (0.5,0.25,0.5) gives 0.125.
     */
    public double collisionThickness() {
        double half = .5;
        for (var s : shapes) half = Math.min(half, Math.min(s.half.x, Math.min(s.half.y, s.half.z)));
        return Math.max(.08, half * .5);
    }

    public void wake() {
        sleeping = false;
        quietTicks = 0;
        support = null;
        supportedBy = null;
    }

    public AABB bounds() {
        AABB result = null;
        for (var s : shapes) {
            AABB box = OrientedBox.of(this, s).bounds();
            result = result == null ? box : result.minmax(box);
        }
        // A body with no shapes gets a 0.8-wide cube around its position.
        return result == null ? new AABB(position, position).inflate(.4) : result;
    }
}
