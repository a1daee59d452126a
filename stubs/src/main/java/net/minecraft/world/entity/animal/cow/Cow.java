// Stand-in for net.minecraft.world.entity.animal.cow.Cow: a plain living entity (no AI) that falls unless told not to.
package net.minecraft.world.entity.animal.cow;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Cow extends LivingEntity {
    private boolean noAi;

    public Cow(final EntityType<? extends Cow> type, final Level level) { super(type, level); }

    public void setNoAi(final boolean noAi) { this.noAi = noAi; }

    @Override
    public void tick() {
        super.tick();
        // With AI on, this cow only falls and slows; the game's cow also wanders, panics and
        // breeds.
        if (noAi || level().isClientSide()) return;
        Vec3 motion = getDeltaMovement();
        if (!isNoGravity()) motion = motion.add(0, -0.08, 0);
        setDeltaMovement(motion);
        move(motion);
        setDeltaMovement(getDeltaMovement().multiply(onGround() ? 0.546 : 0.91, 0.98, onGround() ? 0.546 : 0.91));
    }
}
