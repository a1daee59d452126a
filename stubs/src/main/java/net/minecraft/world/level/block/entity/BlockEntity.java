// Stand-in for net.minecraft.world.level.block.entity.BlockEntity: per-position block data, saved and loaded through ValueOutput/ValueInput.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    protected Level level;
    protected final BlockPos worldPosition;
    private BlockState blockState;
    protected boolean remove;

    public BlockEntity(final BlockEntityType<?> type, final BlockPos pos, final BlockState state) {
        // No check that the type accepts this state, unlike Minecraft, which throws for a block
        // outside the type's valid blocks.
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public BlockEntityType<?> getType() { return type; }

    public Level getLevel() { return level; }

    public void setLevel(final Level level) { this.level = level; }

    public BlockPos getBlockPos() { return worldPosition; }

    public BlockState getBlockState() { return blockState; }

    public void setBlockState(final BlockState state) { this.blockState = state; }

    public boolean isRemoved() { return remove; }

    public void setRemoved() { remove = true; }

    /** Marks the data as changed (the stand-in has no chunks to save, so nothing more happens). */
    public void setChanged() {
    }

    protected void saveAdditional(final ValueOutput output) {
    }

    protected void loadAdditional(final ValueInput input) {
    }

    /**
     * Reads only the entity's own data; Minecraft also reads its data components here.
     */
    public final void loadWithComponents(final ValueInput input) { loadAdditional(input); }

    /**
     * Writes no data components either, unlike Minecraft.
     */
    public final void saveWithoutMetadata(final ValueOutput output) { saveAdditional(output); }

    public final CompoundTag saveWithoutMetadata(final HolderLookup.Provider registries) {
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries);
        saveAdditional(output);
        return output.buildResult();
    }

    /** The saved data with the type id and the position. */
    public final CompoundTag saveWithFullMetadata(final HolderLookup.Provider registries) {
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries);
        saveAdditional(output);
        Identifier id = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type);
        if (id == null) throw new IllegalStateException(getClass() + " has an unregistered type");
        output.putString("id", id.toString());
        output.putInt("x", worldPosition.getX());
        output.putInt("y", worldPosition.getY());
        output.putInt("z", worldPosition.getZ());
        return output.buildResult();
    }

    /** Builds the block entity named by the tag's "id" and loads it; null for an unknown id or bad data. */
    public static BlockEntity loadStatic(final BlockPos pos, final BlockState state, final CompoundTag tag,
                                         final HolderLookup.Provider registries) {
        Identifier id = Identifier.tryParse(tag.getStringOr("id", ""));
        BlockEntityType<?> type = id == null ? null : BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(id);
        if (type == null) return null;
        BlockEntity entity = type.create(pos, state);
        try {
            entity.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, registries, tag));
            return entity;
        } catch (RuntimeException error) {
            return null;
        }
    }

    /** What a client receives when the chunk is sent: nothing unless the block entity says so. */
    public CompoundTag getUpdateTag(final HolderLookup.Provider registries) {
        return new CompoundTag();
    }

    /** The packet that carries an update to clients after sendBlockUpdated; none by default. */
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return null;
    }

    /** NeoForge: applies an update tag on the client. */
    public void handleUpdateTag(final ValueInput input) {
        loadWithComponents(input);
    }
}
