// Stand-in for net.minecraft.world.level.storage.loot.parameters.LootContextParams: the keys of what a loot roll is told about.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class LootContextParams {
    public static final ContextKey<Entity> THIS_ENTITY = create("this_entity");
    public static final ContextKey<Vec3> ORIGIN = create("origin");
    public static final ContextKey<BlockState> BLOCK_STATE = create("block_state");
    public static final ContextKey<BlockEntity> BLOCK_ENTITY = create("block_entity");
    public static final ContextKey<ItemStack> TOOL = create("tool");

    private LootContextParams() {
    }

    private static <T> ContextKey<T> create(final String name) {
        return new ContextKey<>(Identifier.withDefaultNamespace(name));
    }
}
