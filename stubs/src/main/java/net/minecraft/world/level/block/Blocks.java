// Stand-in for net.minecraft.world.level.block.Blocks: the vanilla blocks the mod and its game tests name, registered with their tags.
package net.minecraft.world.level.block;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockItemTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Registers only the few vanilla blocks named here, each under its default-namespace id. Their
 * tags are declared in code with tagged, where the game loads them from data.
 */
public final class Blocks {
    public static final Block AIR = register("air", Block::new, BlockBehaviour.Properties.of().air().replaceable().noCollision());
    public static final Block STONE = register("stone", Block::new, BlockBehaviour.Properties.of().strength(1.5F, 6.0F));
    public static final Block DIRT = register("dirt", Block::new, BlockBehaviour.Properties.of().strength(0.5F).sound(SoundType.GRAVEL))
            .tagged(BlockTags.DIRT);
    public static final Block OAK_LOG = log("oak_log");
    public static final Block SPRUCE_LOG = log("spruce_log");
    public static final Block BIRCH_LOG = log("birch_log");
    public static final Block OAK_LEAVES = leaves("oak_leaves");
    public static final Block SPRUCE_LEAVES = leaves("spruce_leaves");
    public static final Block BIRCH_SAPLING = register("birch_sapling", SaplingBlock::new,
            BlockBehaviour.Properties.of().noCollision().instabreak().sound(SoundType.GRASS)).tagged(BlockItemTags.SAPLINGS.block());
    /** A lone pane: the thin centre post. */
    public static final Block GLASS_PANE = register("glass_pane", props -> shaped(props, 7, 0, 7, 9, 16, 9),
            BlockBehaviour.Properties.of().strength(0.3F).sound(SoundType.GLASS).noOcclusion());
    /** A bottom slab: the lower half. */
    public static final Block STONE_SLAB = register("stone_slab", props -> shaped(props, 0, 0, 0, 16, 8, 16),
            BlockBehaviour.Properties.of().strength(2.0F, 6.0F));
    public static final Block COBBLESTONE = register("cobblestone", Block::new, BlockBehaviour.Properties.of().strength(2.0F, 6.0F));

    private Blocks() {
    }

    private static Block log(final String name) {
        return register(name, RotatedPillarBlock::new, BlockBehaviour.Properties.of().strength(2.0F).sound(SoundType.WOOD))
                .tagged(BlockTags.LOGS);
    }

    private static Block leaves(final String name) {
        return register(name, LeavesBlock::new, BlockBehaviour.Properties.of().strength(0.2F).sound(SoundType.GRASS).noOcclusion())
                .tagged(BlockTags.LEAVES);
    }

    /** A block whose outline (and collider) is one box given in sixteenths. */
    private static Block shaped(final BlockBehaviour.Properties props, final double x1, final double y1, final double z1,
                                final double x2, final double y2, final double z2) {
        final VoxelShape shape = Shapes.create(new AABB(x1 / 16, y1 / 16, z1 / 16, x2 / 16, y2 / 16, z2 / 16));
        return new Block(props) {
            @Override
            protected VoxelShape getShape(final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context) {
                return shape;
            }
        };
    }

    private static Block register(final String name, final Function<BlockBehaviour.Properties, Block> factory,
                                  final BlockBehaviour.Properties properties) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.BLOCK, key, factory.apply(properties.setId(key)));
    }
}
