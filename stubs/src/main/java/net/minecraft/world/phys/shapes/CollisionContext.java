// Stand-in for net.minecraft.world.phys.shapes.CollisionContext: who a shape is asked for (an entity, or nobody).
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    /** The entity asking, or null. */
    Entity getEntity();

    static CollisionContext empty() { return () -> null; }
    static CollisionContext of(final Entity entity) { return () -> entity; }
}
