// Stand-in for NeoForge's BlockEvent: events about one block in a level (placing by an entity).
package net.neoforged.neoforge.event.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.common.util.BlockSnapshot;

public abstract class BlockEvent extends Event {
    private final Level level;
    private final BlockPos pos;
    private final BlockState state;

    protected BlockEvent(final Level level, final BlockPos pos, final BlockState state) {
        this.level = level;
        this.pos = pos;
        this.state = state;
    }

    public Level getLevel() { return level; }
    public BlockPos getPos() { return pos; }
    public BlockState getState() { return state; }

    /**
     * Posted after an entity placed a block (the snapshot holds the replaced state); cancelling
     * it makes the host restore the snapshot.
     */
    public static class EntityPlaceEvent extends BlockEvent implements ICancellableEvent {
        private final Entity entity;
        private final BlockSnapshot snapshot;
        /**
         * Snapshot and placedAgainst are stored without getters here, unlike NeoForge, which
         * offers getBlockSnapshot() and getPlacedAgainst().
         */
        private final BlockState placedBlock;
        private final BlockState placedAgainst;

        public EntityPlaceEvent(final BlockSnapshot snapshot, final BlockState placedAgainst, final Entity entity) {
            super(snapshot.getLevel(), snapshot.getPos(), snapshot.getCurrentState());
            this.entity = entity;
            this.snapshot = snapshot;
            this.placedBlock = snapshot.getCurrentState();
            this.placedAgainst = placedAgainst;
        }

        public Entity getEntity() { return entity; }
        public BlockState getPlacedBlock() { return placedBlock; }
    }

    /** Posted when one action placed several blocks at once (a grown tree, a bed, a door). */
    public static class EntityMultiPlaceEvent extends EntityPlaceEvent {
        private final List<BlockSnapshot> snapshots;

        public EntityMultiPlaceEvent(final List<BlockSnapshot> snapshots, final BlockState placedAgainst, final Entity entity) {
            super(snapshots.getFirst(), placedAgainst, entity);
            this.snapshots = List.copyOf(snapshots);
        }

        public List<BlockSnapshot> getReplacedBlockSnapshots() { return snapshots; }
    }
}
