// Stand-in for net.minecraft.world.item.Item: an item type with its default components, tool speed and use hook.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.ItemAbility;

public class Item {
    private static final Map<Block, Item> BY_BLOCK = new HashMap<>();
    private final Map<DataComponentType<?>, Object> components;
    private final ResourceKey<Item> id;

    /**
     * A missing id is allowed here and toString falls back to the class name, unlike vanilla,
     * which throws when the id is not set.
     */
    public Item(final Properties properties) {
        this.components = Map.copyOf(properties.components);
        this.id = properties.id;
    }

    /** The item of a block, or air when it has none. */
    public static Item byBlock(final Block block) {
        return BY_BLOCK.getOrDefault(block, Items.AIR);
    }

    static void registerBlockItem(final Block block, final Item item) {
        BY_BLOCK.put(block, item);
    }

    /** Host-side: the components every new stack of this item starts with. */
    public Map<DataComponentType<?>, Object> defaultComponents() { return components; }

    /** Mining speed against a block; 1 for items that are not tools for it. */
    public float getDestroySpeed(final ItemStack stack, final BlockState state) { return 1.0F; }

    public InteractionResult useOn(final UseOnContext context) { return InteractionResult.PASS; }

    public boolean canPerformAction(final ItemStack stack, final ItemAbility ability) { return false; }

    @Override
    public String toString() { return id == null ? getClass().getSimpleName() : id.identifier().toString(); }

    public static class Properties {
        private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();
        private ResourceKey<Item> id;

        public Properties() {
            components.put(DataComponents.MAX_STACK_SIZE, 64);
        }

        public Properties setId(final ResourceKey<Item> id) { this.id = id; return this; }

        public Properties stacksTo(final int size) { return component(DataComponents.MAX_STACK_SIZE, size); }

        /** A damageable item: one per stack, wearing out after this many uses. */
        public Properties durability(final int maxDamage) {
            component(DataComponents.MAX_DAMAGE, maxDamage);
            component(DataComponents.DAMAGE, 0);
            return stacksTo(1);
        }

        public Properties attributes(final ItemAttributeModifiers modifiers) {
            return component(DataComponents.ATTRIBUTE_MODIFIERS, modifiers);
        }

        public <T> Properties component(final DataComponentType<T> type, final T value) {
            components.put(type, value);
            return this;
        }
    }
}
