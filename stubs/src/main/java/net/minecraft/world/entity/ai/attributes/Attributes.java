// Stand-in for net.minecraft.world.entity.ai.attributes.Attributes: the attributes the stand-in entities use, with vanilla defaults.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public final class Attributes {
    public static final Holder<Attribute> ARMOR = of("armor", 0.0, 0.0, 30.0);
    public static final Holder<Attribute> ARMOR_TOUGHNESS = of("armor_toughness", 0.0, 0.0, 20.0);
    public static final Holder<Attribute> MAX_HEALTH = of("max_health", 20.0, 1.0, 1024.0);
    public static final Holder<Attribute> BLOCK_INTERACTION_RANGE = of("block_interaction_range", 4.5, 0.0, 64.0);
    public static final Holder<Attribute> ENTITY_INTERACTION_RANGE = of("entity_interaction_range", 3.0, 0.0, 64.0);

    /**
     * Holders here are direct and unregistered, while the game's attributes are entries of
     * BuiltInRegistries.ATTRIBUTE.
     */
    private static Holder<Attribute> of(final String name, final double fallback, final double min, final double max) {
        return Holder.direct(new Attribute("attribute.name." + name, fallback, min, max));
    }

    private Attributes() {}
}
