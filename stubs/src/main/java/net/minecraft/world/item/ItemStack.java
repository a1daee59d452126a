// Stand-in for net.minecraft.world.item.ItemStack: an item, a count and the stack's components (damage, enchantments, name...).
package net.minecraft.world.item;

import com.mojang.serialization.Codec;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.ItemAbility;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack();
    /** Saved as {id, count, components}, components only where they differ from the item's defaults. */
    public static final Codec<ItemStack> CODEC = Codec.of(ItemStack::encode, ItemStack::decode);

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components;

    private ItemStack() {
        this.item = null;
        this.components = new LinkedHashMap<>();
    }

    public ItemStack(final Item item) { this(item, 1); }

    public ItemStack(final Item item, final int count) {
        this.item = item;
        this.count = count;
        this.components = new LinkedHashMap<>(item.defaultComponents());
    }

    private ItemStack(final Item item, final int count, final Map<DataComponentType<?>, Object> components) {
        this.item = item;
        this.count = count;
        this.components = new LinkedHashMap<>(components);
    }

    public boolean isEmpty() { return item == null || item == Items.AIR || count <= 0; }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }

    public boolean is(final Item other) { return getItem() == other; }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(final int count) { if (this != EMPTY) this.count = count; }

    public void grow(final int amount) { setCount(count + amount); }

    public void shrink(final int amount) { grow(-amount); }

    public ItemStack copy() { return isEmpty() ? EMPTY : new ItemStack(item, count, components); }

    public ItemStack copyWithCount(final int newCount) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        copy.setCount(newCount);
        return copy;
    }

    // ---- components ----

    @SuppressWarnings("unchecked")
    public <T> T get(final DataComponentType<? extends T> type) { return (T) components.get(type); }

    public <T> T getOrDefault(final DataComponentType<? extends T> type, final T fallback) {
        T value = get(type);
        return value == null ? fallback : value;
    }

    public boolean has(final DataComponentType<?> type) { return components.containsKey(type); }

    /** Sets (or with null removes) a component; returns the previous value. */
    @SuppressWarnings("unchecked")
    public <T> T set(final DataComponentType<T> type, final T value) {
        if (this == EMPTY) return null;
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    public int getMaxStackSize() { return getOrDefault(DataComponents.MAX_STACK_SIZE, 1); }

    public boolean isStackable() { return getMaxStackSize() > 1 && !isDamageableItem(); }

    public static boolean isSameItemSameComponents(final ItemStack a, final ItemStack b) {
        if (a.isEmpty() || b.isEmpty()) return a.isEmpty() && b.isEmpty();
        return a.item == b.item && a.components.equals(b.components);
    }

    public static boolean matches(final ItemStack a, final ItemStack b) {
        return isSameItemSameComponents(a, b) && a.getCount() == b.getCount();
    }

    // ---- damage ----

    public int getMaxDamage() { return getOrDefault(DataComponents.MAX_DAMAGE, 0); }

    public boolean isDamageableItem() { return has(DataComponents.MAX_DAMAGE) && has(DataComponents.DAMAGE); }

    public int getDamageValue() { return Math.clamp(getOrDefault(DataComponents.DAMAGE, 0), 0, Math.max(0, getMaxDamage())); }

    public void setDamageValue(final int damage) {
        if (isDamageableItem()) set(DataComponents.DAMAGE, Math.clamp(damage, 0, getMaxDamage()));
    }

    public boolean isDamaged() { return isDamageableItem() && getDamageValue() > 0; }

    /**
     * Wears the stack on the server: Unbreaking n lets each point through with chance 1/(n+1);
     * reaching the maximum breaks one item. Creative players never wear tools.
     */
    public void hurtAndBreak(final int amount, final LivingEntity entity, final EquipmentSlot slot) {
        if (!isDamageableItem() || amount <= 0 || entity.level().isClientSide()) return;
        if (entity instanceof Player player && player.getAbilities().instabuild) return;
        int unbreaking = enchantmentLevel(Enchantments.UNBREAKING);
        int applied = 0;
        // Each point gets through with chance 1/(n+1) for every item here, while in Minecraft
        // Unbreaking protects armor less than it protects tools.
        for (int i = 0; i < amount; i++) if (unbreaking <= 0 || entity.getRandom().nextInt(unbreaking + 1) == 0) applied++;
        if (applied == 0) return;
        int damage = getDamageValue() + applied;
        if (damage >= getMaxDamage()) {
            // Breaking only shrinks the stack here, while Minecraft also runs the entity's
            // broken-item handling for the slot, which plays the break sound and shows particles.
            shrink(1);
            setDamageValue(0);
        } else {
            setDamageValue(damage);
        }
    }

    // ---- enchantments ----

    public ItemEnchantments getTagEnchantments() { return getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY); }

    /** Adds the enchantment, keeping a higher level that is already there. */
    public void enchant(final Holder<Enchantment> enchantment, final int level) {
        ItemEnchantments.Mutable mutable = new ItemEnchantments.Mutable(getTagEnchantments());
        mutable.upgrade(enchantment, level);
        set(DataComponents.ENCHANTMENTS, mutable.toImmutable());
    }

    private int enchantmentLevel(final net.minecraft.resources.ResourceKey<Enchantment> key) {
        return getTagEnchantments().entrySet().stream().filter(entry -> entry.getKey().is(key))
                .mapToInt(entry -> entry.getIntValue()).max().orElse(0);
    }

    // ---- use ----

    public float getDestroySpeed(final BlockState state) { return getItem().getDestroySpeed(this, state); }

    public boolean canPerformAction(final ItemAbility ability) { return !isEmpty() && getItem().canPerformAction(this, ability); }

    public InteractionResult useOn(final UseOnContext context) { return isEmpty() ? InteractionResult.PASS : getItem().useOn(context); }

    // ---- saving ----

    private static Tag encode(final ItemStack stack) {
        CompoundTag tag = new CompoundTag();
        // An empty stack saves as an empty compound here, while Minecraft's ItemStack.CODEC
        // refuses empty stacks and leaves them to OPTIONAL_CODEC.
        if (stack.isEmpty()) return tag;
        tag.putString("id", BuiltInRegistries.ITEM.getKey(stack.item).toString());
        tag.putInt("count", stack.count);
        CompoundTag patch = new CompoundTag();
        for (Map.Entry<DataComponentType<?>, Object> entry : stack.components.entrySet()) {
            if (entry.getKey().isTransient() || Objects.equals(stack.item.defaultComponents().get(entry.getKey()), entry.getValue())) continue;
            patch.put(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(entry.getKey()).toString(), encodeValue(entry.getKey(), entry.getValue()));
        }
        if (!patch.isEmpty()) tag.put("components", patch);
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static <T> Tag encodeValue(final DataComponentType<T> type, final Object value) {
        return type.codec().encode((T) value);
    }

    private static Optional<ItemStack> decode(final Tag tag) {
        if (!(tag instanceof CompoundTag compound)) return Optional.empty();
        Identifier id = Identifier.tryParse(compound.getStringOr("id", ""));
        Item item = id == null ? null : BuiltInRegistries.ITEM.getValue(id);
        if (item == null || item == Items.AIR) return Optional.empty();
        ItemStack stack = new ItemStack(item, Math.max(1, compound.getIntOr("count", 1)));
        CompoundTag patch = compound.getCompoundOrEmpty("components");
        for (String name : patch.keySet()) {
            Identifier typeId = Identifier.tryParse(name);
            DataComponentType<?> type = typeId == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(typeId);
            if (type != null && !type.isTransient()) decodeInto(stack, type, patch.get(name));
        }
        return Optional.of(stack);
    }

    private static <T> void decodeInto(final ItemStack stack, final DataComponentType<T> type, final Tag value) {
        type.codec().decode(value).ifPresent(decoded -> stack.set(type, decoded));
    }

    @Override
    public String toString() { return getCount() + " " + getItem(); }
}
