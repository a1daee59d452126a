// Stand-in for net.minecraft.client.renderer.entity.state.EntityRenderState: what an entity renderer extracted
// for one frame.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.EntityType;

public class EntityRenderState {
    public EntityType<?> entityType;
    public double x;
    public double y;
    public double z;
    public float ageInTicks;
    public float boundingBoxWidth;
    public float boundingBoxHeight;
    public int lightCoords;
    public float shadowRadius;
}
