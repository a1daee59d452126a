// Stand-in for net.minecraft.world.item.component.ItemAttributeModifiers: flat attribute bonuses an item gives in an equipment slot.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;

public record ItemAttributeModifiers(List<Entry> modifiers) {
    public static final ItemAttributeModifiers EMPTY = new ItemAttributeModifiers(List.of());

    /** The base value plus every bonus to this attribute in this slot. */
    public double compute(final Holder<Attribute> attribute, final double base, final EquipmentSlot slot) {
        double value = base;
        for (Entry entry : modifiers)
            if (entry.attribute().equals(attribute) && entry.slot() == slot) value += entry.amount();
        return value;
    }

    public static Builder builder() { return new Builder(); }

    public record Entry(Holder<Attribute> attribute, double amount, EquipmentSlot slot) {
    }

    public static final class Builder {
        private final List<Entry> entries = new ArrayList<>();

        public Builder add(final Holder<Attribute> attribute, final double amount, final EquipmentSlot slot) {
            entries.add(new Entry(attribute, amount, slot));
            return this;
        }

        public ItemAttributeModifiers build() { return new ItemAttributeModifiers(List.copyOf(entries)); }
    }
}
