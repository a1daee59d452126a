// Stand-in for net.minecraft.world.item.enchantment.Enchantment: a data-driven enchantment, here only its highest level.
package net.minecraft.world.item.enchantment;

public record Enchantment(int maxLevel) {
}
