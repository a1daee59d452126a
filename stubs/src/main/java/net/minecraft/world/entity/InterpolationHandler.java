// Stand-in for net.minecraft.world.entity.InterpolationHandler: eases an entity toward positions received from the server over a few ticks.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public class InterpolationHandler {
    private final Entity entity;
    private final int interpolationSteps;
    private Vec3 position = Vec3.ZERO;
    private float yRot, xRot;
    private int steps;

    public InterpolationHandler(final Entity entity) { this(entity, 3); }

    public InterpolationHandler(final Entity entity, final int interpolationSteps) {
        this.entity = entity;
        this.interpolationSteps = interpolationSteps;
    }

    public boolean hasActiveInterpolation() { return steps > 0; }
    public Vec3 position() { return position; }
    public float yRot() { return yRot; }
    public float xRot() { return xRot; }

    /** Sets the target; with no steps the entity jumps there at once. */
    public void interpolateTo(final Vec3 target, final float yRot, final float xRot) {
        if (interpolationSteps == 0) {
            entity.setPos(target);
            entity.setYRot(yRot);
            entity.setXRot(xRot);
            cancel();
            return;
        }
        position = target;
        this.yRot = yRot;
        this.xRot = xRot;
        steps = interpolationSteps;
    }

    /** One tick: moves 1/steps of the way to the target. */
    public void interpolate() {
        if (!hasActiveInterpolation()) return;
        final double alpha = 1.0 / steps;
        entity.setPos(entity.position().lerp(position, alpha));
        entity.setYRot(entity.getYRot() + (float) (Entity.wrapDegrees(yRot - entity.getYRot()) * alpha));
        entity.setXRot(entity.getXRot() + (float) ((xRot - entity.getXRot()) * alpha));
        steps--;
    }

    public void cancel() { steps = 0; }
}
