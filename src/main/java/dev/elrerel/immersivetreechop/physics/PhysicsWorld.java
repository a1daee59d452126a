/*
 * Keeps a set of physical wood entities for each server level and advances them together once per
 * level tick. register files an entity under its level. Each post-tick drops dead or moved
 * entities and keeps only those in entity-ticking positions. It then calls beginPhysicsFrame on
 * falling trees, runs one RigidPhysics.step over all bodies with dt 0.04, and calls afterPhysics
 * on each. Server stop clears every set.
 */
package dev.elrerel.immersivetreechop.physics;

import dev.elrerel.immersivetreechop.entity.FallingTreeEntity;
import dev.elrerel.immersivetreechop.entity.PhysicalWoodEntity;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

@EventBusSubscriber(modid = "timberfall")
public final class PhysicsWorld {
    /**
     * Weak keys let an unloaded level be collected, and identity sets compare entities by
     * reference rather than equals.
     */
    private static final Map<ServerLevel, Set<PhysicalWoodEntity>> ACTIVE = new WeakHashMap<>();

    public static void register(PhysicalWoodEntity entity) {
        // Client-side entities are never registered.
        if (entity.level() instanceof ServerLevel level)
            ACTIVE.computeIfAbsent(level, ignored -> Collections.newSetFromMap(new IdentityHashMap<>())).add(entity);
    }

    @SubscribeEvent
    public static void tick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Set<PhysicalWoodEntity> set = ACTIVE.get(level);
        if (set == null) return;
        set.removeIf(entity -> entity.isRemoved() || entity.level() != level);
        // Entities outside ticking positions are filtered out for this tick only and stay
        // registered.
        List<PhysicalWoodEntity> actors = set.stream().filter(entity -> level.isPositionEntityTicking(entity.blockPosition())).toList();
        for (var actor : actors) if (actor instanceof FallingTreeEntity tree) tree.beginPhysicsFrame();
        RigidPhysics.step(level, actors.stream().map(PhysicalWoodEntity::body).toList(), .04);
        for (var actor : actors) actor.afterPhysics();
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        ACTIVE.clear();
    }
}
