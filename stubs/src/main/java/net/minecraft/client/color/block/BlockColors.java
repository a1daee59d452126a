// Stand-in for net.minecraft.client.color.block.BlockColors: the tint sources of tinted blocks (leaves); one biome
// everywhere, so foliage takes the plains colour and birch and spruce their fixed ones.
package net.minecraft.client.color.block;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class BlockColors {
    private final Map<Block, BlockTintSource> sources = new HashMap<>();

    public BlockColors() {
        // Only oak and spruce leaves get a tint here. Minecraft registers many more blocks.
        register((state, level, pos) -> 0x77AB2F, Blocks.OAK_LEAVES);
        register((state, level, pos) -> 0x619961, Blocks.SPRUCE_LEAVES);
    }

    public void register(final BlockTintSource source, final Block... blocks) {
        for (final Block block : blocks) sources.put(block, source);
    }

    /** The tint source of the block's tint layer index, or null when that layer is not tinted. */
    public BlockTintSource getTintSource(final BlockState state, final int index) {
        return index == 0 ? sources.get(state.getBlock()) : null;
    }
}
