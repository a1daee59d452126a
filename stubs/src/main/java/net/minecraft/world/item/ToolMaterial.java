// Stand-in for net.minecraft.world.item.ToolMaterial: a tool tier's durability and mining speed.
package net.minecraft.world.item;

/**
 * Lacks Minecraft's drop limits, attack bonus, enchantability and repair items.
 */
public record ToolMaterial(int durability, float speed) {
    public static final ToolMaterial WOOD = new ToolMaterial(59, 2.0F);
    public static final ToolMaterial STONE = new ToolMaterial(131, 4.0F);
    public static final ToolMaterial COPPER = new ToolMaterial(190, 5.0F);
    public static final ToolMaterial IRON = new ToolMaterial(250, 6.0F);
    public static final ToolMaterial DIAMOND = new ToolMaterial(1561, 8.0F);
    public static final ToolMaterial GOLD = new ToolMaterial(32, 12.0F);
    public static final ToolMaterial NETHERITE = new ToolMaterial(2031, 9.0F);
}
