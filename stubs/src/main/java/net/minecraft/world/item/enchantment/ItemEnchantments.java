// Stand-in for net.minecraft.world.item.enchantment.ItemEnchantments: an item's enchantments with their levels.
package net.minecraft.world.item.enchantment;

import com.mojang.serialization.Codec;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;

public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(new Object2IntLinkedOpenHashMap<>());
    /** Saved as a compound of enchantment id to level; unknown ids are skipped. */
    public static final Codec<ItemEnchantments> CODEC = Codec.of(enchantments -> {
        CompoundTag tag = new CompoundTag();
        for (Object2IntMap.Entry<Holder<Enchantment>> entry : enchantments.entrySet())
            entry.getKey().unwrapKey().ifPresent(key -> tag.putInt(key.identifier().toString(), entry.getIntValue()));
        return tag;
    }, tag -> {
        if (!(tag instanceof CompoundTag compound)) return Optional.empty();
        Mutable mutable = new Mutable(EMPTY);
        for (String name : compound.keySet()) {
            Identifier id = Identifier.tryParse(name);
            if (id == null) continue;
            // Levels resolve through the single registry from Enchantments.bootstrap(), not the
            // registry access in use. A level read as 0 or less drops the entry here, while
            // Minecraft's codec rejects levels outside 1 to 255.
            Enchantments.bootstrap().get(id).ifPresent(holder -> mutable.set(holder, compound.getIntOr(name, 0)));
        }
        return Optional.of(mutable.toImmutable());
    });
    private static final int MAX_LEVEL = 255;

    private final Object2IntLinkedOpenHashMap<Holder<Enchantment>> enchantments;

    private ItemEnchantments(final Object2IntLinkedOpenHashMap<Holder<Enchantment>> enchantments) {
        this.enchantments = enchantments;
    }

    public int getLevel(final Holder<Enchantment> enchantment) { return enchantments.getInt(enchantment); }

    public Set<Object2IntMap.Entry<Holder<Enchantment>>> entrySet() {
        return Collections.unmodifiableSet(enchantments.object2IntEntrySet());
    }

    public boolean isEmpty() { return enchantments.isEmpty(); }

    @Override
    public boolean equals(final Object other) {
        return other instanceof ItemEnchantments that && enchantments.equals(that.enchantments);
    }

    @Override
    public int hashCode() { return enchantments.hashCode(); }

    @Override
    public String toString() { return "ItemEnchantments{" + enchantments + "}"; }

    public static final class Mutable {
        private final Object2IntLinkedOpenHashMap<Holder<Enchantment>> enchantments;

        public Mutable(final ItemEnchantments from) {
            this.enchantments = new Object2IntLinkedOpenHashMap<>(from.enchantments);
        }

        /** Sets a level; 0 or less removes the enchantment. */
        public void set(final Holder<Enchantment> enchantment, final int level) {
            if (level <= 0) enchantments.removeInt(enchantment);
            else enchantments.put(enchantment, Math.min(level, MAX_LEVEL));
        }

        /** Raises the level to at least this one. */
        public void upgrade(final Holder<Enchantment> enchantment, final int level) {
            if (level > 0) enchantments.put(enchantment, Math.min(MAX_LEVEL, Math.max(level, enchantments.getInt(enchantment))));
        }

        public ItemEnchantments toImmutable() {
            return enchantments.isEmpty() ? EMPTY : new ItemEnchantments(new Object2IntLinkedOpenHashMap<>(enchantments));
        }
    }
}
