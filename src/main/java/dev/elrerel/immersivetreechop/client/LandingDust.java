/*
 * Spawns a single burst of dust around the logs of each falling tree that has just landed near the
 * player. tick scans the entities being rendered, and the SEEN set of tree ids ensures each tree
 * bursts only once. clear empties that set, and tick calls it itself whenever no level or player
 * is loaded.
 */
package dev.elrerel.immersivetreechop.client;

import dev.elrerel.immersivetreechop.ImmersiveTreeChop;
import dev.elrerel.immersivetreechop.entity.FallingTreeEntity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class LandingDust {
    /**
     * Insertion order is kept so the oldest ids are trimmed first at the end of tick.
     */
    private static final Set<UUID> SEEN = new LinkedHashSet<>();

    private LandingDust() {
    }

    public static void clear() {
        SEEN.clear();
    }

    public static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            clear();
            return;
        }

        for (Entity entity : minecraft.level.entitiesForRendering()) {
            // A tree qualifies when landingAge is 0 to 2 and it lies within 48 blocks. SEEN.add is
            // checked last, so an id is recorded only when every other check passes.
            if (!(entity instanceof FallingTreeEntity tree)
                    || tree.landingAge() < 0
                    || tree.landingAge() >= 3
                    || minecraft.player.distanceToSqr(tree) >= 48 * 48
                    || !SEEN.add(tree.getUUID())) {
                continue;
            }

            ArrayList<Vec3> points = new ArrayList<>();
            for (var part : tree.parts()) {
                if (!part.log()) {
                    continue;
                }
                // This gives the world-space center of each log part, rotated by the tree body
                // about its local center.
                points.add(tree.position().add(tree.body().rotate(Vec3.atCenterOf(part.offset())
                        .subtract(tree.centerLocal()))));
            }
            if (points.isEmpty()) {
                continue;
            }

            // This is the lowest log center; dust never starts more than 0.25 below it.
            double floor = points.stream().mapToDouble(p -> p.y).min().orElse(tree.getY());
            RandomSource random = minecraft.level.getRandom();
            // The count is 12 plus two per log, capped at 36; for example, 5 logs give 22 and 12
            // or more logs give 36.
            int dustCount = Math.min(36, 12 + points.size() * 2);
            for (int i = 0; i < dustCount; i++) {
                var at = points.get(random.nextInt(points.size()));
                double angle = random.nextDouble() * Math.PI * 2.0;
                // Dust starts 0.25 to 0.70 blocks out from a random log center and drifts outward
                // along the same angle with a slight rise.
                double distance = 0.25 + random.nextDouble() * 0.45;
                minecraft.level.addParticle(
                        ImmersiveTreeChop.LANDING_DUST.get(),
                        at.x + Math.cos(angle) * distance,
                        Math.max(floor - 0.25, at.y - 0.35) + random.nextDouble() * 0.2,
                        at.z + Math.sin(angle) * distance,
                        Math.cos(angle) * (0.01 + random.nextDouble() * 0.025),
                        0.008 + random.nextDouble() * 0.008,
                        Math.sin(angle) * (0.01 + random.nextDouble() * 0.025)
                );
            }
        }

        // The oldest ids are dropped until at most 256 remain.
        while (SEEN.size() > 256) {
            SEEN.remove(SEEN.iterator().next());
        }
    }
}
