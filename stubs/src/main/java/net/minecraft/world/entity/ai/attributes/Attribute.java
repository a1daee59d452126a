// Stand-in for net.minecraft.world.entity.ai.attributes.Attribute: a named number with a default and a valid range.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final String descriptionId;
    private final double defaultValue, minValue, maxValue;

    protected Attribute(final String descriptionId, final double defaultValue, final double minValue, final double maxValue) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public double getDefaultValue() { return defaultValue; }

    /** Clamps a computed value into the attribute's range (NaN becomes the minimum). */
    public double sanitizeValue(final double value) { return Double.isNaN(value) ? minValue : Math.max(minValue, Math.min(maxValue, value)); }

    @Override public String toString() { return descriptionId; }
}
