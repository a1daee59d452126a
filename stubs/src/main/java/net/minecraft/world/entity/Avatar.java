// Stand-in for net.minecraft.world.entity.Avatar: a humanoid (players) with a synched main arm.
package net.minecraft.world.entity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;

public abstract class Avatar extends LivingEntity {
    /** 0 = left, 1 = right. */
    protected static final EntityDataAccessor<Byte> DATA_PLAYER_MAIN_HAND = SynchedEntityData.defineId(Avatar.class, EntityDataSerializers.BYTE);

    protected Avatar(final EntityType<? extends LivingEntity> type, final Level level) { super(type, level); }

    @Override
    protected void defineSynchedData(final SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_PLAYER_MAIN_HAND, (byte) 1);
    }

    @Override
    public HumanoidArm getMainArm() { return entityData.get(DATA_PLAYER_MAIN_HAND) == 0 ? HumanoidArm.LEFT : HumanoidArm.RIGHT; }

    public void setMainArm(final HumanoidArm arm) { entityData.set(DATA_PLAYER_MAIN_HAND, (byte) (arm == HumanoidArm.LEFT ? 0 : 1)); }
}
