// Stand-in for net.minecraft.world.level.block.state.BlockState: one block with one set of property values; asks its block for shape, drops and behaviour.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(final Block owner, final Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    public Block getBlock() { return owner; }

    public boolean is(final Block block) { return owner == block; }

    public boolean is(final TagKey<Block> tag) { return owner.isTagged(tag); }

    public Map<Property<?>, Comparable<?>> getValues() { return values; }

    public boolean hasProperty(final Property<?> property) { return values.containsKey(property); }

    public <T extends Comparable<T>> T getValue(final Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        return property.getValueClass().cast(value);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(final Property<T> property, final V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        if (!property.getPossibleValues().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return owner.getStateDefinition().stateFor(changed);
    }

    public boolean isAir() { return owner.properties().isAir(); }

    public boolean canBeReplaced() { return owner.properties().isReplaceable(); }

    public boolean hasBlockEntity() { return owner instanceof EntityBlock; }

    public float getDestroySpeed(final BlockGetter level, final BlockPos pos) { return owner.properties().destroyTime(); }

    /** A stable per-position seed for model variation (a mixed hash of the position). */
    public long getSeed(final BlockPos pos) {
        // The mix here gives different seeds from Minecraft's own per-position seed, so model
        // variants chosen from it need not match the game's for the same position.
        long h = pos.asLong() * 0x9E3779B97F4A7C15L;
        h ^= h >>> 31;
        h *= 0xBF58476D1CE4E5B9L;
        return h ^ (h >>> 29);
    }

    public VoxelShape getShape(final BlockGetter level, final BlockPos pos) {
        return getShape(level, pos, CollisionContext.empty());
    }

    public VoxelShape getShape(final BlockGetter level, final BlockPos pos, final CollisionContext context) {
        return owner.getShape(this, level, pos, context);
    }

    public VoxelShape getCollisionShape(final BlockGetter level, final BlockPos pos) {
        return getCollisionShape(level, pos, CollisionContext.empty());
    }

    public VoxelShape getCollisionShape(final BlockGetter level, final BlockPos pos, final CollisionContext context) {
        return owner.getCollisionShape(this, level, pos, context);
    }

    /** Rolls this state's drops; the builder's block state parameter is set to this state. */
    public List<ItemStack> getDrops(final LootParams.Builder builder) {
        return owner.getDrops(this, builder.withParameter(LootContextParams.BLOCK_STATE, this));
    }

    @Override
    public String toString() {
        String props = values.isEmpty() ? "" : values.entrySet().stream()
                .map(entry -> entry.getKey().getName() + "=" + name(entry.getKey(), entry.getValue()))
                .collect(Collectors.joining(",", "[", "]"));
        return owner + props;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(final Property<T> property, final Comparable<?> value) {
        return property.getName((T) value);
    }
}
