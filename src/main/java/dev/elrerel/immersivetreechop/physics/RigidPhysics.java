/*
 * Advances a list of rigid bodies by one tick. Each step wakes sleeping bodies whose support is
 * gone and picks a substep count from how fast the awake bodies move. Each substep integrates,
 * then runs three solver passes: contacts against block collision boxes first, then between pairs
 * of bodies. At the end, grounded bodies that stay quiet long enough are put to sleep. resolve
 * moves bodies apart, applies normal and friction impulses, and sets the contact, impact and
 * support fields that the next step reads to decide waking.
 */
package dev.elrerel.immersivetreechop.physics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class RigidPhysics {
    /**
     * Pairs one world-space collision box with its block position, so bodies can skip ignored
     * blocks and record which block holds them up.
     */
    private record Solid(BlockPos pos, AABB box) { }

    /**
     * Same as the full overload with body-to-body collisions turned on.
     */
    public static void step(Level level, List<RigidBody> bodies, double gravity) {
        step(level, bodies, gravity, true);
    }

    public static void step(Level level, List<RigidBody> bodies, double gravity, boolean pairs) {
        // Block shapes are cached only for this call, keyed by packed position, so block changes
        // show up on the next step.
        HashMap<Long, List<Solid>> cache = new HashMap<>();
        int substeps = 4;
        for (RigidBody b : bodies) {
            b.contact = false;
            b.grounded = false;
            b.impact = 0;
            // A sleeping body wakes when its block no longer holds it up, or when the body it
            // rests on has left the list or is awake.
            if (b.sleeping && ((b.support != null && !supported(level, b))
                    || (b.supportedBy != null && (!bodies.contains(b.supportedBy) || !b.supportedBy.sleeping))))
                b.wake();
            if (!b.sleeping) {
                b.support = null;
                b.supportedBy = null;
                // Enough substeps that no body moves further than its collision thickness per substep
                substeps = Math.max(substeps, (int) Math.ceil((b.velocity.length()
                        + b.angular.length() * b.sweepRadius() + gravity) / b.collisionThickness()));
            }
        }
        // Returns before the sleep bookkeeping, so quiet counters stay unchanged; an empty list
        // also returns here.
        if (bodies.stream().allMatch(body -> body.sleeping)) return;
        // Capped at 32; for example, speed 1.5, no spin, gravity .08 and thickness .25 give
        // ceil(6.32) = 7 substeps, so dt = 1/7.
        substeps = Math.min(32, substeps);
        double dt = 1.0 / substeps;
        for (int sub = 0; sub < substeps; sub++) {
            for (RigidBody b : bodies) {
                b.integrate(dt, gravity);
            }
            // Repeated passes let later contacts account for the push-outs made by earlier ones in
            // the same substep.
            for (int iteration = 0; iteration < 3; iteration++) {
                for (RigidBody body : bodies) {
                    if (body.sleeping) continue;
                    for (RigidBody.Shape shape : body.shapes) {
                        // On a hinged body, shapes less than .8 above the hinge offset are left
                        // out of block collisions.
                        if (body.hingePivot != null && shape.offset().y - body.hingeOffset.y < .8) continue;
                        OrientedBox box = OrientedBox.of(body, shape);
                        // The small inflation also tests blocks the box only just touches.
                        AABB bounds = box.bounds().inflate(.015);
                        for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(bounds.minX,bounds.minY,bounds.minZ), BlockPos.containing(bounds.maxX,bounds.maxY,bounds.maxZ))) {
                            for (Solid solid : cache.computeIfAbsent(p.asLong(), key -> solids(level, BlockPos.of(key)))) {
                                if (body.ignored.contains(solid.pos)) continue;
                                // Rebuilt for each solid because resolve has just moved and turned
                                // the body.
                                box = OrientedBox.of(body, shape);
                                OrientedBox.Contact c = OrientedBox.contact(box, OrientedBox.of(solid.box));
                                if (c != null) {
                                    resolve(body, null, c);
                                    // A normal pointing mostly up counts as standing on this
                                    // block, replacing any body support.
                                    if (c.normal().y > .45) {
                                        body.grounded = true;
                                        body.support = solid.pos;
                                        body.supportedBy = null;
                                    }
                                }
                            }
                        }
                    }
                }
                // With pairs off, bodies collide only with blocks.
                if (!pairs) continue;
                for (long pair : collisionPairs(bodies)) {
                    // Pair indices are packed as (i << 32) | j
                    int i = (int) (pair >>> 32);
                    int j = (int) pair;
                    RigidBody a = bodies.get(i);
                    RigidBody b = bodies.get(j);
                    if (a.sleeping && b.sleeping || !a.bounds().intersects(b.bounds())) continue;
                    for (RigidBody.Shape sa : a.shapes) for (RigidBody.Shape sb : b.shapes) {
                        OrientedBox.Contact c = OrientedBox.contact(OrientedBox.of(a, sa), OrientedBox.of(b, sb));
                        if (c == null) continue;
                        resolve(a, b, c);
                        // resolve pushes a along +n, so an upward normal means a rests on b, and a
                        // downward one means b rests on a.
                        if (c.normal().y > .45) {
                            a.grounded = true;
                            a.supportedBy = b;
                            a.support = null;
                        } else if (c.normal().y < -.45) {
                            b.grounded = true;
                            b.supportedBy = a;
                            b.support = null;
                        }
                    }
                }
            }
        }
        for (RigidBody b : bodies) {
            // Quiet means grounded with speed under .04 and spin under .01 (the square roots of
            // the limits); otherwise an awake body's counter restarts.
            if (!(b.grounded && b.velocity.lengthSqr() < .00016 && b.angular.lengthSqr() < .0001)) { if (!b.sleeping) b.quietTicks = 0; continue; }
            // Sleep begins on the 36th consecutive quiet step, with all motion zeroed.
            if (++b.quietTicks > 35) {
                b.sleeping = true;
                b.velocity = Vec3.ZERO;
                b.angular = Vec3.ZERO;
            }
        }
    }

    /**
     * Returns index pairs packed as (lower << 32) | higher, leaving out pairs where both bodies
     * sleep; small lists test every pair.
     */
    private static List<Long> collisionPairs(List<RigidBody> bodies) {
        if (bodies.size() <= 16) {
            ArrayList<Long> pairs = new ArrayList<>();
            for (int i = 0; i < bodies.size(); i++) for (int j = i + 1; j < bodies.size(); j++)
                if (!bodies.get(i).sleeping || !bodies.get(j).sleeping) pairs.add(((long) i << 32) | j);
            return pairs;
        }
        // Broad phase over a grid of 4-block cells for larger body counts
        HashMap<BlockPos, List<Integer>> grid = new HashMap<>();
        // A pair sharing several cells would be found once per cell; the set keeps one copy of
        // each in insertion order.
        LinkedHashSet<Long> result = new LinkedHashSet<>();
        for (int i = 0; i < bodies.size(); i++) {
            RigidBody body = bodies.get(i);
            AABB box = body.bounds().inflate(.2);
            // Cells are floor(coordinate / 4); for example, x from -1.3 to 2.5 covers cells -1 and
            // 0.
            for (int x = (int) Math.floor(box.minX / 4); x <= (int) Math.floor(box.maxX / 4); x++)
            for (int y = (int) Math.floor(box.minY / 4); y <= (int) Math.floor(box.maxY / 4); y++)
            for (int z = (int) Math.floor(box.minZ / 4); z <= (int) Math.floor(box.maxZ / 4); z++) {
                List<Integer> cell = grid.computeIfAbsent(new BlockPos(x, y, z), key -> new ArrayList<>());
                for (int other : cell) {
                    if (!body.sleeping || !bodies.get(other).sleeping) result.add(((long) other << 32) | i);
                }
                cell.add(i);
            }
        }
        return new ArrayList<>(result);
    }

    private static boolean supported(Level level, RigidBody body) {
        // An unloaded support chunk counts as still holding the body.
        if (!level.hasChunkAt(body.support)) return true;
        for (Solid solid : solids(level, body.support)) {
            for (RigidBody.Shape shape : body.shapes) {
                // Each shape is grown by .02 so a body resting exactly on the block still
                // registers an upward contact.
                OrientedBox expanded = new OrientedBox(body.position.add(body.rotate(shape.offset())), shape.half().add(.02, .02, .02), body.orientation);
                OrientedBox.Contact contact = OrientedBox.contact(expanded, OrientedBox.of(solid.box));
                if (contact != null && contact.normal().y > .45) return true;
            }
        }
        return false;
    }

    private static List<Solid> solids(Level level, BlockPos pos) {
        // An unloaded position acts as a full cube, and leaves give no collision at all.
        if (!level.hasChunkAt(pos)) return List.of(new Solid(pos, new AABB(pos)));
        BlockState state = level.getBlockState(pos);
        if (state.is(BlockTags.LEAVES)) return List.of();
        return state.getCollisionShape(level, pos).toAabbs().stream().map(box -> new Solid(pos, box.move(pos))).toList();
    }

    /**
     * Effective mass along n: inverse mass plus the rotational term n·((I⁻¹(r×n))×r) for each
     * body; a null b is the immovable world.
     */
    private static double denominator(RigidBody a, RigidBody b, Vec3 ra, Vec3 rb, Vec3 n) {
        double d = a.inverseMass() + n.dot(a.inverse(ra.cross(n)).cross(ra));
        return b == null ? d : d + b.inverseMass() + n.dot(b.inverse(rb.cross(n)).cross(rb));
    }

    public static void resolve(RigidBody a, RigidBody b, OrientedBox.Contact contact) {
        Vec3 n = contact.normal();
        Vec3 point = contact.point();
        Vec3 ra = point.subtract(a.position);
        Vec3 rb = b == null ? Vec3.ZERO : point.subtract(b.position);
        double incoming = a.speedAt(point).subtract(b == null ? Vec3.ZERO : b.speedAt(point)).dot(n);
        // A closing speed over .08 or a depth over .08 wakes both bodies.
        if (incoming < -.08 || contact.depth() > .08) {
            a.sleeping = false; a.quietTicks = 0;
            if (b != null) { b.sleeping = false; b.quietTicks = 0; }
        }
        double inv = a.inverseMass() + (b == null ? 0 : b.inverseMass());
        // Two immovable bodies get no correction or impulse.
        if (inv == 0) return;
        // Pushes out 55% of the depth beyond .003 of slop, split by inverse mass; depth .103 with
        // inv 1 moves a by .055.
        double correction = Math.max(0, contact.depth() - .003) * .55 / inv;
        a.position = a.position.add(n.scale(correction * a.inverseMass()));
        if (b != null) b.position = b.position.subtract(n.scale(correction * b.inverseMass()));
        a.contact = true;
        if (b != null) b.contact = true;

        Vec3 relative = a.speedAt(point).subtract(b == null ? Vec3.ZERO : b.speedAt(point));
        double speed = relative.dot(n);
        // impact keeps the largest closing speed seen this step.
        a.impact = Math.max(a.impact, Math.max(0, -speed));
        if (b != null) b.impact = Math.max(b.impact, Math.max(0, -speed));
        if (speed >= 0) return;
        // Closing speeds under .1 get no bounce so slow contacts settle; otherwise the smaller
        // restitution of the two is used.
        double restitution = Math.abs(speed) < .1 ? 0 : Math.min(a.restitution, b == null ? a.restitution : b.restitution);
        double magnitude = -(1 + restitution) * speed / Math.max(1e-5, denominator(a, b, ra, rb, n));
        Vec3 impulse = n.scale(magnitude);
        a.impulse(impulse, point);
        if (b != null) b.impulse(impulse.scale(-1), point);

        // Friction uses the velocity after the normal impulse and is clamped to a.friction times
        // that impulse.
        relative = a.speedAt(point).subtract(b == null ? Vec3.ZERO : b.speedAt(point));
        Vec3 tangent = relative.subtract(n.scale(relative.dot(n)));
        if (tangent.lengthSqr() > 1e-6) {
            tangent = tangent.normalize();
            double friction = -relative.dot(tangent) / denominator(a, b, ra, rb, tangent);
            double max = a.friction * magnitude;
            friction = Math.max(-max, Math.min(max, friction));
            Vec3 jt = tangent.scale(friction);
            a.impulse(jt, point);
            if (b != null) b.impulse(jt.scale(-1), point);
        }
        // A hit harder than .18 frees the body from its hinge.
        if (a.hingePivot != null && a.impact > .18) { a.hingePivot = null; a.hingeOffset = null; }
    }
}
