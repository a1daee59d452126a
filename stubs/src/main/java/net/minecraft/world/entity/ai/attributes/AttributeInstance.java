// Stand-in for net.minecraft.world.entity.ai.attributes.AttributeInstance: one entity's base value for an attribute (no modifiers here).
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public class AttributeInstance {
    private final Holder<Attribute> attribute;
    private double baseValue;

    public AttributeInstance(final Holder<Attribute> attribute) {
        this.attribute = attribute;
        this.baseValue = attribute.value().getDefaultValue();
    }

    public Holder<Attribute> getAttribute() { return attribute; }
    public void setBaseValue(final double value) { baseValue = value; }

    /** The base value clamped into the attribute's range. */
    public double getValue() { return attribute.value().sanitizeValue(baseValue); }
}
