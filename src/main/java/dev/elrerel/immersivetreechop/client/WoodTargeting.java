/*
 * Replaces the crosshair target with one in which physical wood entities are hit by their own
 * rayHit test. refine runs on every render-state extraction with the frame's partial tick, and
 * again with partial 1.0 at highest priority before an interaction key is handled. It casts the
 * block ray, tests each pickable entity near the ray, keeps the closest hit, and writes it to both
 * hitResult and crosshairPickEntity. It returns without changing the target when the camera is not
 * the player, or when no physical wood is near the ray or targeted.
 */
package dev.elrerel.immersivetreechop.client;

import dev.elrerel.immersivetreechop.entity.PhysicalWoodEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.InputEvent;

/**
 * Recomputes the crosshair target so that physical wood entities are hit by their own ray test
 * instead of their bounding box.
 */
@EventBusSubscriber(modid = "timberfall", value = Dist.CLIENT)
public final class WoodTargeting {
    @SubscribeEvent
    public static void target(ExtractLevelRenderStateEvent event) {
        refine(event.getDeltaTracker().getGameTimeDeltaPartialTick(false));
    }

    private static void refine(float partial) {
        var minecraft = Minecraft.getInstance();
        // This only runs while the player is the camera entity, because the ray starts at the
        // player's eyes.
        if (minecraft.level == null || minecraft.player == null
                || minecraft.getCameraEntity() != minecraft.player) {
            return;
        }
        Vec3 from = minecraft.player.getEyePosition(partial);
        Vec3 look = minecraft.player.getViewVector(partial);
        double blockRange = minecraft.player.blockInteractionRange();
        double entityRange = minecraft.player.entityInteractionRange();
        // The ray reaches the longer of the two ranges, and each kind of hit is checked against
        // its own range below.
        Vec3 rayEnd = from.add(look.scale(Math.max(blockRange, entityRange)));
        // The box covers the whole ray, grown by one block to catch entities whose boxes only
        // reach into it.
        AABB queryBox = new AABB(from, rayEnd).inflate(1.0D);

        // Leave the vanilla target alone when no physical wood is nearby or currently targeted.
        var physical = minecraft.level.getEntitiesOfClass(PhysicalWoodEntity.class, queryBox.inflate(2.0D),
                entity -> entity.isPickable() && !entity.isRemoved());
        // The second condition still lets refine replace a target that is a physical wood entity
        // when none is found near the ray.
        if (physical.isEmpty() && !(minecraft.hitResult instanceof EntityHitResult hit
                && hit.getEntity() instanceof PhysicalWoodEntity)) {
            return;
        }

        var blockHit = minecraft.level.clip(new ClipContext(
                from, rayEnd, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, minecraft.player));
        Vec3 blockEnd = from.add(look.scale(blockRange));
        // A block hit beyond block range is replaced by a miss at the block-range end, facing the
        // direction nearest the look vector.
        HitResult best = blockHit.getType() == HitResult.Type.BLOCK
                && from.distanceToSqr(blockHit.getLocation()) <= blockRange * blockRange
                ? blockHit
                : BlockHitResult.miss(blockEnd, Direction.getApproximateNearest(
                look.x, look.y, look.z), BlockPos.containing(blockEnd));
        // bestDistance uses the raw block hit even when best became a miss, so an entity must be
        // closer than any block the full-length ray met.
        double bestDistance = blockHit.getType() == HitResult.Type.MISS
                ? Double.POSITIVE_INFINITY
                : from.distanceToSqr(blockHit.getLocation());
        Vec3 entityEnd = from.add(look.scale(entityRange));
        var candidates = new ArrayList<Entity>(minecraft.level.getEntities(minecraft.player, queryBox,
                entity -> entity.isPickable() && !entity.isRemoved() && !entity.isSpectator()));

        // Physical wood is gathered from a wider box, so add any the regular query missed.
        for (var entity : physical) {
            // contains keeps an entity from being added twice, which would only repeat the same
            // test.
            if (!candidates.contains(entity)) {
                candidates.add(entity);
            }
        }

        for (Entity entity : candidates) {
            // Entities on the player's own vehicle stack are skipped unless they allow rider
            // interaction.
            if (entity.getRootVehicle() == minecraft.player.getRootVehicle()
                    && !entity.canRiderInteract()) {
                continue;
            }
            AABB box = entity.getBoundingBox().inflate(entity.getPickRadius());
            // Physical wood uses its own ray test. Other entities are hit at the eye when it lies
            // inside their inflated box, and otherwise where the ray clips that box.
            Optional<Vec3> hit = entity instanceof PhysicalWoodEntity tree
                    ? tree.rayHit(from, entityEnd, partial)
                    : box.contains(from)
                    ? Optional.of(from)
                    : box.clip(from, entityEnd);
            if (hit.isEmpty()) {
                continue;
            }
            double distance = from.distanceToSqr(hit.get());
            // Both sides are squared distances; an entity wins only if it is strictly closer than
            // the current best and within entity range.
            if (distance < bestDistance && distance <= entityRange * entityRange) {
                bestDistance = distance;
                best = new EntityHitResult(entity, hit.get());
            }
        }
        minecraft.hitResult = best;
        // crosshairPickEntity is cleared when the best hit is a block or a miss.
        minecraft.crosshairPickEntity = best instanceof EntityHitResult hit ? hit.getEntity() : null;
    }

    /** Refreshes the target before an interaction key is handled. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void input(InputEvent.InteractionKeyMappingTriggered event) {
        // Partial 1.0 is used here because no frame partial is available when the key event fires.
        refine(1.0F);
    }

    private WoodTargeting() {
    }
}
