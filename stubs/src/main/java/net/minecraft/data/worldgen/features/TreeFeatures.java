// Stand-in for net.minecraft.data.worldgen.features.TreeFeatures: the keys of the tree features the mod names, and plain 2x2 "mega" tree placers for them.
package net.minecraft.data.worldgen.features;

import java.util.function.IntUnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

public final class TreeFeatures {
    public static final ResourceKey<ConfiguredFeature<?, ?>> MEGA_SPRUCE = key("mega_spruce");
    public static final ResourceKey<ConfiguredFeature<?, ?>> MEGA_PINE = key("mega_pine");
    public static final ResourceKey<ConfiguredFeature<?, ?>> MEGA_JUNGLE_TREE = key("mega_jungle_tree");
    private static Registry<ConfiguredFeature<?, ?>> registry;

    private TreeFeatures() {
    }

    private static ResourceKey<ConfiguredFeature<?, ?>> key(final String name) {
        return ResourceKey.create(Registries.CONFIGURED_FEATURE, Identifier.withDefaultNamespace(name));
    }

    /** Host-side: the configured feature registry (one shared instance) for a RegistryAccess. */
    public static synchronized Registry<ConfiguredFeature<?, ?>> bootstrap() {
        if (registry == null) {
            registry = new Registry<>(Registries.CONFIGURED_FEATURE);
            // Spruce: a tall trunk under a cone that widens by one every three layers.
            registry.register(MEGA_SPRUCE, megaTree(Blocks.SPRUCE_LOG, Blocks.SPRUCE_LEAVES, 13, 14, 12, 4, depth -> 1 + depth / 3));
            // Pine: the same trunk with a short, narrow top.
            registry.register(MEGA_PINE, megaTree(Blocks.SPRUCE_LOG, Blocks.SPRUCE_LEAVES, 13, 14, 5, 2, depth -> 1 + depth / 2));
            // Jungle: a trunk under a wide, flat crown.
            registry.register(MEGA_JUNGLE_TREE, megaTree(Blocks.JUNGLE_LOG, Blocks.JUNGLE_LEAVES, 10, 18, 3, 4, depth -> 2 + depth));
        }
        return registry;
    }

    /**
     * A 2x2 trunk of {@code baseHeight + random(0..extraHeight)} logs with leaves for the top
     * {@code crownDepth} layers (and one above); a layer {@code d} below the top has radius
     * {@code radius(d)} (capped) around the trunk. Fails, placing nothing, if the trunk's space is taken.
     */
    private static ConfiguredFeature<?, ?> megaTree(final Block log, final Block leaves, final int baseHeight, final int extraHeight,
                                                   final int crownDepth, final int maxRadius, final IntUnaryOperator radius) {
        return new ConfiguredFeature<Void, Void>((WorldGenLevel level, RandomSource random, BlockPos origin) -> {
            final int height = baseHeight + random.nextInt(extraHeight + 1);
            for (int y = 0; y < height; y++) for (int x = 0; x < 2; x++) for (int z = 0; z < 2; z++) {
                BlockState there = level.getBlockState(origin.offset(x, y, z));
                if (!there.canBeReplaced() && !there.is(leaves)) return false;
            }
            for (int y = 0; y < height; y++) for (int x = 0; x < 2; x++) for (int z = 0; z < 2; z++)
                level.setBlock(origin.offset(x, y, z), log.defaultBlockState(), Block.UPDATE_CLIENTS);
            for (int y = height - crownDepth; y <= height; y++) {
                final int r = Math.min(maxRadius, y == height ? 1 : radius.applyAsInt(height - 1 - y));
                for (int x = -r; x <= 1 + r; x++) for (int z = -r; z <= 1 + r; z++) {
                    final int dx = x < 0 ? -x : Math.max(0, x - 1), dz = z < 0 ? -z : Math.max(0, z - 1);
                    if (dx * dx + dz * dz > r * r + 1) continue;
                    final BlockPos pos = origin.offset(x, y, z);
                    if (!level.getBlockState(pos).canBeReplaced()) continue;
                    level.setBlock(pos, leaves.defaultBlockState().setValue(LeavesBlock.DISTANCE, Math.max(1, Math.min(7, dx + dz))),
                            Block.UPDATE_CLIENTS);
                }
            }
            return true;
        });
    }
}
