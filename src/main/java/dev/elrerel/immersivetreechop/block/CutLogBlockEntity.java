/*
 * Holds the state of one log being chopped: the block state it replaced, a WoodVolume of the
 * remaining voxels, the face the cutting started from, and whether it has become a stump. Each
 * method that changes this state ends in sync(), which marks the entity dirty and, once it is in a
 * level, sends a block update so clients receive the full saved tag through getUpdateTag. The
 * shape is rebuilt lazily from the volume's boxes and cached against the volume's revision
 * counter. Saving writes one compound tag, and loading reads it back, converting progress-only
 * saves through WoodVolume.migrate.
 */
package dev.elrerel.immersivetreechop.block;

import dev.elrerel.immersivetreechop.ImmersiveTreeChop;
import dev.elrerel.immersivetreechop.storage.WoodSave;
import dev.elrerel.immersivetreechop.wood.WoodVolume;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class CutLogBlockEntity extends BlockEntity {
    /**
     * Default stump height as a fraction of a block, used by makeStump() and whenever a save lacks
     * StumpHeight.
     */
    public static final float CUT_Y = 0.45F;
    private BlockState original = Blocks.OAK_LOG.defaultBlockState();
    private WoodVolume volume = new WoodVolume();
    private boolean stump;
    private Direction facing = Direction.NORTH;
    private float stumpHeight = CUT_Y;
    private VoxelShape shape;
    /**
     * A null shape together with -1 forces a rebuild on the next shape() call.
     */
    private int shapeRevision = -1;

    public CutLogBlockEntity(BlockPos pos, BlockState state) {
        super(ImmersiveTreeChop.CUT_LOG_ENTITY.get(), pos, state);
    }

    public BlockState original() {
        return original;
    }

    public WoodVolume volume() {
        return volume;
    }

    public float progress() {
        // Progress grows as strength falls and reaches 1 once 0.72 of strength is gone: strength
        // 0.64 gives (1 - 0.64) / 0.72 = 0.5, and strength 0.2 gives 1.11, which is clamped to 1.
        return Math.min(1, (1 - volume.strength()) / 0.72F);
    }

    public Direction facing() {
        return facing;
    }

    public boolean stump() {
        return stump;
    }

    public float stumpHeight() {
        return stumpHeight;
    }

    public void initialize(BlockState state, Direction face) {
        original = state;
        facing = face;
        sync();
    }

    public int carve(Vec3 point, Direction face, float power, int seed) {
        // Only a carve that removed at least one voxel saves and updates clients, so a miss sends
        // nothing.
        int carved = volume.carve(point, face, power, seed);
        if (carved > 0) sync();
        return carved;
    }

    public void restoreVolume(WoodVolume previous) {
        volume = previous.copy();
        // The cache is reset because the restored volume's revision could equal the cached one
        // while its voxels differ.
        shape = null;
        shapeRevision = -1;
        sync();
    }

    public void makeStump(float height) {
        stump = true;
        stumpHeight = height;
        // The volume is cut down to the stump height before syncing, so the saved voxels and the
        // shape agree with the new height.
        volume.crop(height, true);
        sync();
    }

    public void makeStump() {
        makeStump(CUT_Y);
    }

    public VoxelShape shape() {
        // The shape is rebuilt when it was never built or when the volume has changed since the
        // last build.
        if (shape == null || shapeRevision != volume.revision()) {
            shape = Shapes.empty();
            // Boxes are joined unoptimized and optimized once at the end, rather than merged on
            // every box.
            for (AABB box : volume.boxes()) shape = Shapes.joinUnoptimized(shape, Shapes.create(box), BooleanOp.OR);
            shape = shape.optimize();
            shapeRevision = volume.revision();
        }
        return shape;
    }

    private void sync() {
        setChanged();
        // Passing the same state as old and new asks the level to resend this position to clients;
        // without a level only the dirty flag is set.
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // All fields go into one compound tag, which loadAdditional reads back through
        // WoodSave.tag.
        CompoundTag tag = new CompoundTag();
        tag.put("Wood", NbtUtils.writeBlockState(original));
        tag.putLongArray("Voxels", volume.data());
        tag.putString("Facing", facing.getName());
        tag.putBoolean("Stump", stump);
        tag.putFloat("StumpHeight", stumpHeight);
        output.store(tag);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        CompoundTag tag = WoodSave.tag(input);
        HolderLookup.Provider registries = input.lookup();
        original = NbtUtils.readBlockState(registries.lookupOrThrow(Registries.BLOCK), tag.getCompoundOrEmpty("Wood"));
        // A missing or unknown facing name falls back to NORTH.
        Direction parsed = Direction.byName(tag.getStringOr("Facing", ""));
        facing = parsed == null ? Direction.NORTH : parsed;
        stump = tag.getBooleanOr("Stump", false);
        stumpHeight = tag.contains("StumpHeight") ? tag.getFloatOr("StumpHeight", 0) : CUT_Y;
        // An absent Voxels key gives a fresh volume, which migrate then shapes from the old
        // Progress value.
        volume = tag.contains("Voxels") ? new WoodVolume(tag.getLongArray("Voxels").orElseGet(() -> new long[0])) : new WoodVolume();
        // Older saves stored only a progress value instead of voxels
        if (!tag.contains("Voxels")) volume.migrate(tag.getFloatOr("Progress", 0), facing, stump);
        // The cached shape is dropped so the next shape() call rebuilds it from the loaded volume.
        shape = null;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients get the same fields as a save, so they can rebuild the carved shape and the
        // stump state locally.
        return saveWithoutMetadata(registries);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
