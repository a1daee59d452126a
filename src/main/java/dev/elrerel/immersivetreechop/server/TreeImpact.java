/*
 * Turns a falling tree's motion between two snapshots into player damage. Frame records the rigid
 * body's pose and velocities. sweptBounds gives a box around the whole motion for picking nearby
 * players. hurt samples the motion in small steps, takes the fastest approach at any contact with
 * the player, and converts it through damage. A player is marked as hit before damage is applied,
 * so later calls for that tree and player return false.
 */
package dev.elrerel.immersivetreechop.server;

import dev.elrerel.immersivetreechop.entity.FallingTreeEntity;
import dev.elrerel.immersivetreechop.physics.OrientedBox;
import dev.elrerel.immersivetreechop.physics.RigidBody;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** Computes falling-tree damage from the rigid body's swept motion between two frames. */
public final class TreeImpact {
    public static final ResourceKey<DamageType> TYPE = ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.fromNamespaceAndPath("timberfall", "falling_tree"));
    public record Frame(Vec3 position, Quaternionf rotation, Vec3 velocity, Vec3 angular) {
        /**
         * The orientation goes into a new quaternion so the snapshot keeps the rotation it had
         * when captured.
         */
        public static Frame capture(RigidBody body) { return new Frame(body.position, new Quaternionf(body.orientation), body.velocity, body.angular); }
    }
    private TreeImpact() {}

    public static float damage(double speed, double mass) {
        if (!Double.isFinite(speed) || !Double.isFinite(mass) || speed < 1.5 || mass <= 0.0) return 0.0F;
        // Closing speeds below 1.5 deal nothing. Otherwise damage grows with speed above 1 and
        // with the square root of mass, clamped to 2..30; speed 3 and mass 100 give 2 × (1.2 + 10
        // × 0.18) = 6.
        return (float)Math.max(2.0, Math.min(30.0, (speed - 1.0) * (1.2 + Math.sqrt(mass) * 0.18)));
    }

    /** Conservative broad-phase bounds covering a rigid body's full begin-to-end sweep. */
    public static AABB sweptBounds(RigidBody body, Frame before) {
        AABB result = body.bounds();
        if (before == null) return result;
        for (RigidBody.Shape shape : body.shapes) {
            result = result.minmax(new OrientedBox(before.position.add(RigidBody.rotate(before.rotation, shape.offset())),
                    shape.half(), before.rotation).bounds());
        }
        // Start and end boxes alone miss the arc swept while rotating, so the bounds grow by the
        // rotation angle times the sweep radius, the arc length at that radius.
        return result.inflate(rotationAngle(before.rotation, body.orientation) * body.sweepRadius());
    }

    private static double rotationAngle(Quaternionf a, Quaternionf b) {
        // The absolute dot product gives q and −q, which encode the same rotation, the same angle;
        // clamping keeps acos inside its domain despite rounding. Equal rotations give 0.
        return 2.0 * Math.acos(Math.max(0.0F, Math.min(1.0F, Math.abs(a.dot(b)))));
    }

    public static boolean hurt(FallingTreeEntity tree, Player player, Frame previous) {
        if (tree.level().isClientSide() || tree.isRemoved() || tree.landed() || !player.isAlive() || player.isSpectator() || player.getAbilities().invulnerable || tree.level() != player.level() || tree.hasHit(player.getUUID())) return false;
        RigidBody body = tree.body();
        // Without a previous frame the travel is zero, so one step tests the current pose at both
        // of its samples.
        Frame before = previous == null ? Frame.capture(body) : previous;
        double travel = before.position().distanceTo(body.position) + rotationAngle(before.rotation(), body.orientation) * body.sweepRadius();
        // One step per 0.2 blocks of travel, clamped to 1..128; a travel of 1.0 gives 5 steps,
        // sampled at 0, 0.2, …, 1.0.
        int steps = Math.max(1, Math.min(128, (int)Math.ceil(travel / 0.2)));
        OrientedBox target = OrientedBox.of(player.getBoundingBox());
        double closing = 0.0;
        for (int step = 0; step <= steps; step++) {
            float amount = (float)step / steps;
            Vec3 center = before.position().lerp(body.position, amount);
            Quaternionf rotation = new Quaternionf(before.rotation()).slerp(body.orientation, amount);
            for (RigidBody.Shape shape : body.shapes) {
                OrientedBox box = new OrientedBox(center.add(RigidBody.rotate(rotation, shape.offset())), shape.half(), rotation);
                OrientedBox.Contact contact = OrientedBox.contact(box, target);
                if (contact == null) continue;
                Vec3 lever = contact.point().subtract(center);
                // Point velocity is linear velocity plus angular cross the lever arm. Both the old
                // and the new motion are checked, and the larger speed into the player along the
                // negated contact normal is kept across all samples and shapes.
                Vec3 oldSpeed = before.velocity().add(before.angular().cross(lever));
                Vec3 newSpeed = body.velocity.add(body.angular.cross(lever));
                closing = Math.max(closing, Math.max(-oldSpeed.dot(contact.normal()), -newSpeed.dot(contact.normal())));
            }
        }
        float amount = damage(closing, body.mass);
        if (amount == 0.0F) return false;
        // Marking before hurting means each tree strikes a player at most once, even when
        // hurtServer returns false.
        tree.markHit(player.getUUID());
        Holder.Reference<DamageType> type = tree.level().registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(TYPE);
        return player.hurtServer((ServerLevel)tree.level(), new DamageSource(type, tree), amount);
    }
}
