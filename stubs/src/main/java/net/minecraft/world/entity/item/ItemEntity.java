// Stand-in for net.minecraft.world.entity.item.ItemEntity: a dropped stack that falls, rests on blocks, despawns after 5 minutes and is picked up by players.
package net.minecraft.world.entity.item;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public class ItemEntity extends Entity {
    private static final EntityDataAccessor<ItemStack> DATA_ITEM = SynchedEntityData.defineId(ItemEntity.class, EntityDataSerializers.ITEM_STACK);
    private static final int LIFETIME = 6000;
    private int age, pickupDelay;
    private float health = 5F;

    public ItemEntity(final EntityType<? extends ItemEntity> type, final Level level) { super(type, level); }

    /** A stack dropped at a point, tossed a little as the game does. */
    public ItemEntity(final Level level, final double x, final double y, final double z, final ItemStack stack) {
        this(level, x, y, z, stack, level.getRandom().nextDouble() * 0.2 - 0.1, 0.2, level.getRandom().nextDouble() * 0.2 - 0.1);
    }

    public ItemEntity(final Level level, final double x, final double y, final double z, final ItemStack stack,
                      final double dx, final double dy, final double dz) {
        this(EntityTypes.ITEM, level);
        setPos(x, y, z);
        setDeltaMovement(dx, dy, dz);
        setYRot(level.getRandom().nextFloat() * 360F);
        setItem(stack);
    }

    @Override
    protected void defineSynchedData(final SynchedEntityData.Builder builder) { builder.define(DATA_ITEM, ItemStack.EMPTY); }

    public ItemStack getItem() { return entityData.get(DATA_ITEM); }
    public void setItem(final ItemStack stack) { entityData.set(DATA_ITEM, stack); }
    public int getAge() { return age; }

    public void setDefaultPickUpDelay() { pickupDelay = 10; }

    @Override
    public void tick() {
        if (getItem().isEmpty()) { discard(); return; }
        super.tick();
        // Unlike the game, a delay of 32767 still counts down here and age still rises from
        // -32768, so neither setting keeps an item from pickup or despawning for good; nearby
        // stacks also never merge in this stub.
        if (pickupDelay > 0) pickupDelay--;
        Vec3 motion = getDeltaMovement();
        if (!isNoGravity()) motion = motion.add(0, -0.04, 0);
        setDeltaMovement(motion);
        move(motion);
        final double friction = onGround() ? 0.6 * 0.98 : 0.98;
        setDeltaMovement(getDeltaMovement().multiply(friction, 0.98, friction));
        if (!level().isClientSide() && ++age >= LIFETIME) discard();
    }

    /** A player touching the item takes what fits, once the pickup delay is over. */
    public void playerTouch(final Player player) {
        if (level().isClientSide() || pickupDelay > 0 || isRemoved()) return;
        final ItemStack stack = getItem();
        final int count = stack.getCount();
        if (player.getInventory().add(stack)) {
            player.take(this, count - stack.getCount());
            if (stack.isEmpty()) discard();
            else setItem(stack.copy());
        }
    }

    @Override
    public boolean hurtServer(final ServerLevel level, final DamageSource source, final float amount) {
        // Nothing checks whether the stack can be hurt by the source, so fire also destroys
        // fire-resistant items here, unlike the game.
        if (isRemoved() || isInvulnerableTo(level, source)) return false;
        health -= amount;
        if (health <= 0F) discard();
        return true;
    }

    @Override
    protected void addAdditionalSaveData(final ValueOutput output) {
        output.putShort("Health", (short) health);
        output.putShort("Age", (short) age);
        output.putShort("PickupDelay", (short) pickupDelay);
        output.store("Item", ItemStack.CODEC, getItem());
    }

    @Override
    protected void readAdditionalSaveData(final ValueInput input) {
        health = input.getShortOr("Health", (short) 5);
        age = input.getShortOr("Age", (short) 0);
        pickupDelay = input.getShortOr("PickupDelay", (short) 0);
        setItem(input.read("Item", ItemStack.CODEC).orElse(ItemStack.EMPTY));
        if (getItem().isEmpty()) discard();
    }
}
