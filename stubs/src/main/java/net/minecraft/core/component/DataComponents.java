// Stand-in for net.minecraft.core.component.DataComponents: the item stack components the mod and the stand-in items use.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class DataComponents {
    private static final Codec<Integer> INT = Codec.of(IntTag::valueOf, tag -> tag.asInt());
    /** Names are kept as their plain text. */
    private static final Codec<Component> TEXT = Codec.of(name -> StringTag.valueOf(name.getString()),
            tag -> tag.asString().map(text -> (Component) Component.literal(text)));

    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size", INT);
    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage", INT);
    public static final DataComponentType<Integer> DAMAGE = register("damage", INT);
    /**
     * Only the plain text is saved here, whereas the game saves the whole component, style
     * included.
     */
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name", TEXT);
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = register("enchantments", ItemEnchantments.CODEC);
    /**
     * With no codec this type is transient and never saved, unlike the game's attribute_modifiers,
     * which is persisted.
     */
    public static final DataComponentType<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = register("attribute_modifiers", null);

    private DataComponents() {
    }

    private static <T> DataComponentType<T> register(final String name, final Codec<T> codec) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, Identifier.withDefaultNamespace(name), new DataComponentType<>(codec));
    }
}
