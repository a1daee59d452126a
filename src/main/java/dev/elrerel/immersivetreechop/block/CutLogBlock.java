/*
 * A block that draws nothing itself and takes its outline from the CutLogBlockEntity it creates,
 * falling back to a full cube when no such entity is present. On breaking it drops two sticks for
 * a stump, and otherwise the loot of the block state the entity remembers, so a partly chopped log
 * still yields its own wood.
 */
package dev.elrerel.immersivetreechop.block;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class CutLogBlock extends BaseEntityBlock {
    public static final MapCodec<CutLogBlock> CODEC = simpleCodec(CutLogBlock::new);

    public CutLogBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CutLogBlockEntity(pos, state);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // INVISIBLE skips the block model entirely, so nothing of this block is drawn through the
        // normal block renderer.
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos position, CollisionContext context) {
        // The outline follows the carved voxels held by the block entity; a full cube covers the
        // case where the entity is not there yet or another kind of entity sits at this position.
        return level.getBlockEntity(position) instanceof CutLogBlockEntity cut ? cut.shape() : Shapes.block();
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder builder) {
        if (builder.getOptionalParameter(LootContextParams.BLOCK_ENTITY) instanceof CutLogBlockEntity cut) {
            if (cut.stump()) return List.of(new ItemStack(Items.STICK, 2));
            // Loot is rolled against the original state, with BLOCK_STATE overridden, so a cut oak
            // log drops what an oak log would.
            return cut.original().getDrops(builder.withParameter(LootContextParams.BLOCK_STATE, cut.original()));
        }
        // Without a cut log entity in the loot context nothing drops.
        return List.of();
    }
}
