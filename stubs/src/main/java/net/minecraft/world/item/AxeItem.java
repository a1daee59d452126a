// Stand-in for net.minecraft.world.item.AxeItem: an axe, fast on logs at its material's speed, able to strip.
package net.minecraft.world.item;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.common.ItemAbility;

public class AxeItem extends Item {
    private final ToolMaterial material;

    public AxeItem(final ToolMaterial material, final Item.Properties properties) {
        super(properties.durability(material.durability()));
        this.material = material;
    }

    @Override
    public float getDestroySpeed(final ItemStack stack, final BlockState state) {
        return state.is(BlockTags.LOGS) ? material.speed() : 1.0F;
    }

    @Override
    public boolean canPerformAction(final ItemStack stack, final ItemAbility ability) {
        // Only stripping counts here, while NeoForge's axe also answers true for scraping and for
        // removing wax.
        return ability == ItemAbilities.AXE_STRIP;
    }
}
