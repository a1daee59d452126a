// Stand-in for net.minecraft.world.level.block.Block: a block type with its states, global state ids, tags and drops.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

/**
 * Block types that build their state definition and get global state ids as they are constructed.
 * Tag membership is kept on each block and set in code through tagged, whereas the game reads
 * block tags from data packs and reaches them through registry holders.
 */
public class Block extends BlockBehaviour {
    public static final MapCodec<Block> CODEC = simpleCodec(Block::new);
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_INVISIBLE = 4;
    public static final int UPDATE_ALL = UPDATE_NEIGHBORS | UPDATE_CLIENTS;

    // Global state ids, in the order the blocks were built (the same in every side of this one process).
    private static final List<BlockState> STATES_BY_ID = new ArrayList<>();
    private static final Map<BlockState, Integer> IDS = new IdentityHashMap<>();

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultState;
    private final Set<TagKey<Block>> tags = new HashSet<>();

    public Block(final BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        stateDefinition = builder.create(BlockState::new);
        defaultState = stateDefinition.any();
        // Ids are handed out here in construction order, so unregistered blocks get ids too. The
        // game instead fills its state id map by walking the block registry once Blocks is set up.
        synchronized (STATES_BY_ID) {
            for (BlockState state : stateDefinition.getPossibleStates()) {
                IDS.put(state, STATES_BY_ID.size());
                STATES_BY_ID.add(state);
            }
        }
    }

    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void registerDefaultState(final BlockState state) { defaultState = state; }

    public final BlockState defaultBlockState() { return defaultState; }

    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }

    public static int getId(final BlockState state) {
        if (state == null) return 0;
        synchronized (STATES_BY_ID) {
            return IDS.getOrDefault(state, 0);
        }
    }

    /** The state with this global id; air for an unknown id. */
    public static BlockState stateById(final int id) {
        synchronized (STATES_BY_ID) {
            if (id >= 0 && id < STATES_BY_ID.size()) return STATES_BY_ID.get(id);
        }
        return Blocks.AIR.defaultBlockState();
    }

    @Override
    public Item asItem() { return Item.byBlock(this); }

    @Override
    protected MapCodec<? extends Block> codec() { return CODEC; }

    /** Drops of a broken block, rolled as the block's loot would be with this tool and breaker. */
    public static List<ItemStack> getDrops(final BlockState state, final ServerLevel level, final BlockPos pos,
                                           final BlockEntity blockEntity, final Entity entity, final ItemStack tool) {
        LootParams.Builder builder = new LootParams.Builder(level)
                .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(pos))
                .withParameter(LootContextParams.TOOL, tool)
                .withOptionalParameter(LootContextParams.THIS_ENTITY, entity)
                .withOptionalParameter(LootContextParams.BLOCK_ENTITY, blockEntity);
        return state.getDrops(builder);
    }

    /** Host-side: declares this vanilla block a member of the given tags. */
    @SafeVarargs
    public final Block tagged(final TagKey<Block>... added) {
        tags.addAll(List.of(added));
        return this;
    }

    /** Host-side: whether this block was declared a member of the tag. */
    public final boolean isTagged(final TagKey<Block> tag) { return tags.contains(tag); }

    @Override
    public String toString() {
        return "Block{" + (properties.id() == null ? getClass().getSimpleName() : properties.id().identifier()) + "}";
    }
}
