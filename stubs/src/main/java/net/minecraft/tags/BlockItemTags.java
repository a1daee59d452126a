// Stand-in for net.minecraft.tags.BlockItemTags: tags that exist for both blocks and their items.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class BlockItemTags {
    public static final BlockItemTag SAPLINGS = create("saplings");

    private BlockItemTags() {
    }

    private static BlockItemTag create(final String name) {
        return new BlockItemTag(BlockTags.create(name), TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name)));
    }

    /** The block tag and the item tag of one name. */
    public record BlockItemTag(TagKey<Block> block, TagKey<Item> item) {
    }
}
