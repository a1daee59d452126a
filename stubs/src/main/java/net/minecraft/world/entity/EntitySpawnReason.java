// Stand-in for net.minecraft.world.entity.EntitySpawnReason: why an entity was created.
package net.minecraft.world.entity;

public enum EntitySpawnReason {
    NATURAL, COMMAND, LOAD, TRIGGERED, EVENT
}
