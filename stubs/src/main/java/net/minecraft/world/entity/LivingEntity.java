// Stand-in for net.minecraft.world.entity.LivingEntity: health, attributes, equipment and hands, item use, arm swing, and hurting with armour and invulnerability ticks.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.game.ClientboundTakeItemEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public abstract class LivingEntity extends Entity {
    /** Bit 0: using an item; bit 1: with the off hand. */
    protected static final EntityDataAccessor<Byte> DATA_LIVING_ENTITY_FLAGS = SynchedEntityData.defineId(LivingEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Float> DATA_HEALTH_ID = SynchedEntityData.defineId(LivingEntity.class, EntityDataSerializers.FLOAT);

    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private final EnumMap<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    public int invulnerableTime, swingTime;
    public boolean swinging;
    public InteractionHand swingingArm;
    protected float lastHurt;
    protected ItemStack useItem = ItemStack.EMPTY;

    protected LivingEntity(final EntityType<? extends LivingEntity> type, final Level level) {
        super(type, level);
        for (EquipmentSlot slot : EquipmentSlot.values()) equipment.put(slot, ItemStack.EMPTY);
        setHealth(getMaxHealth());
    }

    @Override
    protected void defineSynchedData(final SynchedEntityData.Builder builder) {
        builder.define(DATA_LIVING_ENTITY_FLAGS, (byte) 0);
        builder.define(DATA_HEALTH_ID, 1.0F);
    }

    // ---- attributes and health ----

    /** The entity's instance of the attribute, made at its default value on first use. */
    public AttributeInstance getAttribute(final Holder<Attribute> attribute) {
        // Any attribute gets an instance here; the game holds only those in the entity type's
        // default attributes, so there getAttribute gives null and getAttributeValue throws for
        // the others.
        return attributes.computeIfAbsent(attribute, AttributeInstance::new);
    }

    public double getAttributeValue(final Holder<Attribute> attribute) { return getAttribute(attribute).getValue(); }

    public float getHealth() { return entityData.get(DATA_HEALTH_ID); }
    public void setHealth(final float health) { entityData.set(DATA_HEALTH_ID, Math.max(0F, Math.min(getMaxHealth(), health))); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public boolean isDeadOrDying() { return getHealth() <= 0F; }

    @Override public boolean isAlive() { return !isRemoved() && getHealth() > 0F; }
    @Override public boolean isPickable() { return !isRemoved(); }

    // ---- hurting ----

    /**
     * Within the invulnerability ticks after a hit (the last 10 of 20) only the part of a bigger
     * hit above the last one lands; armour then reduces and wears, and health drops.
     */
    @Override
    public boolean hurtServer(final ServerLevel level, final DamageSource source, float amount) {
        if (isInvulnerableTo(level, source) || isDeadOrDying()) return false;
        if (!Float.isFinite(amount) || amount < 0F) amount = 0F;
        if (invulnerableTime > 10) {
            if (amount <= lastHurt) return false;
            actuallyHurt(level, source, amount - lastHurt);
            lastHurt = amount;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
            actuallyHurt(level, source, amount);
        }
        return true;
    }

    protected void actuallyHurt(final ServerLevel level, final DamageSource source, final float amount) {
        if (amount <= 0F) return;
        // Health reaching zero neither kills nor removes the entity in this stub; the game then
        // runs its death handling and removes the body later.
        setHealth(getHealth() - getDamageAfterArmorAbsorb(source, amount));
    }

    /** Armour points absorb 4% each, less against big hits, at least a fifth of the armour, at most 20 points. */
    protected float getDamageAfterArmorAbsorb(final DamageSource source, final float amount) {
        hurtArmor(source, amount);
        final float armor = (float) getAttributeValue(Attributes.ARMOR);
        final float toughness = (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS);
        // The game skips armour for sources that bypass it and afterwards applies resistance and
        // protection enchantments; this stub does neither.
        final float absorbed = Math.max(armor * 0.2F, Math.min(20F, armor - amount / (2F + toughness / 4F)));
        return amount * (1F - absorbed / 25F);
    }

    /** Each worn armour piece loses a quarter of the damage in durability (at least one). */
    protected void hurtArmor(final DamageSource source, final float amount) {
        final int wear = Math.max(1, (int) (amount / 4F));
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            final ItemStack stack = getItemBySlot(slot);
            if (slot.isArmor() && !stack.isEmpty() && stack.isDamageableItem()) stack.hurtAndBreak(wear, this, slot);
        }
    }

    // ---- equipment and hands ----

    public ItemStack getItemBySlot(final EquipmentSlot slot) { return equipment.get(slot); }
    public void setItemSlot(final EquipmentSlot slot, final ItemStack stack) { equipment.put(slot, stack == null ? ItemStack.EMPTY : stack); }

    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

    public ItemStack getItemInHand(final InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(final InteractionHand hand, final ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }

    public void swing(final InteractionHand hand) { swing(hand, false); }

    public void swing(final InteractionHand hand, final boolean updateSelf) {
        // updateSelf is ignored and nothing is broadcast, unlike the game, which sends the swing
        // animation from the server and also restarts a swing already past half its duration.
        if (!swinging || swingTime < 0) {
            swingTime = -1;
            swinging = true;
            swingingArm = hand;
        }
    }

    /** Shows the item pickup to everyone tracking the picked-up entity. */
    public void take(final Entity entity, final int count) {
        if (!entity.isRemoved() && level() instanceof ServerLevel server)
            server.getChunkSource().sendToTrackingPlayers(entity, new ClientboundTakeItemEntityPacket(entity.getId(), getId(), count));
    }

    // ---- item use ----

    public boolean isUsingItem() { return (entityData.get(DATA_LIVING_ENTITY_FLAGS) & 1) != 0; }

    public InteractionHand getUsedItemHand() {
        return (entityData.get(DATA_LIVING_ENTITY_FLAGS) & 2) != 0 ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
    }

    public void startUsingItem(final InteractionHand hand) {
        final ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        // No use duration is counted, so use ends only through stopUsingItem or the hand check in
        // tick; the game finishes the use itself when the item's use time runs out.
        useItem = stack;
        entityData.set(DATA_LIVING_ENTITY_FLAGS, (byte) (hand == InteractionHand.OFF_HAND ? 3 : 1));
    }

    public void stopUsingItem() {
        entityData.set(DATA_LIVING_ENTITY_FLAGS, (byte) 0);
        useItem = ItemStack.EMPTY;
    }

    // ---- ticking and saving ----

    @Override
    public void tick() {
        super.tick();
        if (invulnerableTime > 0) invulnerableTime--;
        if (swinging && ++swingTime >= 6) { swingTime = 0; swinging = false; }
        // Using stops when the used stack leaves the hand.
        if (!level().isClientSide() && isUsingItem() && getItemInHand(getUsedItemHand()) != useItem) stopUsingItem();
    }

    @Override
    protected void addAdditionalSaveData(final ValueOutput output) { output.putFloat("Health", getHealth()); }

    @Override
    protected void readAdditionalSaveData(final ValueInput input) { setHealth(input.getFloatOr("Health", getMaxHealth())); }
}
