// Stand-in for net.minecraft.world.item.Items: the vanilla items the mod and its game tests name, plus the items of the stand-in's blocks.
package net.minecraft.world.item;

import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item AIR = register("air", Item::new, new Item.Properties());
    public static final Item STONE = block(Blocks.STONE);
    public static final Item DIRT = block(Blocks.DIRT);
    public static final Item COBBLESTONE = block(Blocks.COBBLESTONE);
    public static final Item OAK_LOG = block(Blocks.OAK_LOG);
    public static final Item SPRUCE_LOG = block(Blocks.SPRUCE_LOG);
    public static final Item BIRCH_LOG = block(Blocks.BIRCH_LOG);
    public static final Item OAK_LEAVES = block(Blocks.OAK_LEAVES);
    public static final Item SPRUCE_LEAVES = block(Blocks.SPRUCE_LEAVES);
    public static final Item BIRCH_SAPLING = block(Blocks.BIRCH_SAPLING);
    public static final Item GLASS_PANE = block(Blocks.GLASS_PANE);
    public static final Item STONE_SLAB = block(Blocks.STONE_SLAB);
    public static final Item STICK = register("stick", Item::new, new Item.Properties());
    public static final Item BONE_MEAL = register("bone_meal", Item::new, new Item.Properties());
    /**
     * Shears are a plain item here, so unlike Minecraft's shears they mine nothing faster and
     * shear nothing.
     */
    public static final Item SHEARS = register("shears", Item::new, new Item.Properties().durability(238));
    /**
     * The shield is a plain item here, so unlike Minecraft's shield it cannot block.
     */
    public static final Item SHIELD = register("shield", Item::new, new Item.Properties().durability(336));
    public static final Item WOODEN_AXE = axe("wooden_axe", ToolMaterial.WOOD);
    public static final Item STONE_AXE = axe("stone_axe", ToolMaterial.STONE);
    public static final Item COPPER_AXE = axe("copper_axe", ToolMaterial.COPPER);
    public static final Item IRON_AXE = axe("iron_axe", ToolMaterial.IRON);
    public static final Item GOLDEN_AXE = axe("golden_axe", ToolMaterial.GOLD);
    public static final Item DIAMOND_AXE = axe("diamond_axe", ToolMaterial.DIAMOND);
    public static final Item NETHERITE_AXE = axe("netherite_axe", ToolMaterial.NETHERITE);
    public static final Item LEATHER_HELMET = helmet("leather_helmet", 55, 1, 0);
    public static final Item IRON_HELMET = helmet("iron_helmet", 165, 2, 0);
    /**
     * Minecraft's netherite helmet also gives knockback resistance, which this one lacks.
     */
    public static final Item NETHERITE_HELMET = helmet("netherite_helmet", 407, 3, 3);

    private Items() {
    }

    private static Item block(final Block block) {
        String name = BuiltInRegistries.BLOCK.getKey(block).getPath();
        return register(name, props -> new BlockItem(block, props), new Item.Properties());
    }

    private static Item axe(final String name, final ToolMaterial material) {
        // Axes get no attack damage or attack speed modifiers here, unlike Minecraft's axes.
        return register(name, props -> new AxeItem(material, props), new Item.Properties());
    }

    private static Item helmet(final String name, final int durability, final double armor, final double toughness) {
        return register(name, Item::new, new Item.Properties().durability(durability).attributes(ItemAttributeModifiers.builder()
                .add(Attributes.ARMOR, armor, EquipmentSlot.HEAD)
                .add(Attributes.ARMOR_TOUGHNESS, toughness, EquipmentSlot.HEAD).build()));
    }

    private static Item register(final String name, final Function<Item.Properties, Item> factory, final Item.Properties properties) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.ITEM, key, factory.apply(properties.setId(key)));
    }
}
