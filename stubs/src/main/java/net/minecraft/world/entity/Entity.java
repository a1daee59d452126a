// Stand-in for net.minecraft.world.entity.Entity: id, UUID, position and motion, rotation, box, synched data, save/load and a plain block-collision move.
package net.minecraft.world.entity;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Covers far less than the game's Entity: no vehicles or passengers, fire, air, fluids, portals or
 * entity-to-entity collision.
 */
public abstract class Entity implements SyncedDataHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    protected static final EntityDataAccessor<Byte> DATA_SHARED_FLAGS_ID = SynchedEntityData.defineId(Entity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Boolean> DATA_NO_GRAVITY = SynchedEntityData.defineId(Entity.class, EntityDataSerializers.BOOLEAN);
    private static final int FLAG_SHIFT_KEY_DOWN = 1;

    private final EntityType<?> type;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private Level level;
    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot, xRot;
    public double xo, yo, zo, xOld, yOld, zOld;
    public float yRotO, xRotO;
    private AABB bb;
    public boolean noPhysics;
    private boolean onGround;
    public int tickCount;
    private RemovalReason removalReason;
    protected final SynchedEntityData entityData;
    protected final RandomSource random = RandomSource.create();

    public Entity(final EntityType<?> type, final Level level) {
        this.type = type;
        this.level = level;
        this.bb = makeBoundingBox(Vec3.ZERO);
        final SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        builder.define(DATA_SHARED_FLAGS_ID, (byte) 0);
        builder.define(DATA_NO_GRAVITY, false);
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0, 0, 0);
        setOldPosAndRot();
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(ValueInput input);

    protected abstract void addAdditionalSaveData(ValueOutput output);

    // ---- identity ----

    public EntityType<?> getType() { return type; }
    public int getId() { return id; }
    public void setId(final int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(final UUID uuid) { this.uuid = uuid; }
    public SynchedEntityData getEntityData() { return entityData; }
    public RandomSource getRandom() { return random; }

    public Level level() { return level; }
    protected void setLevel(final Level level) { this.level = level; }
    public MinecraftServer getServer() { return level instanceof ServerLevel server ? server.getServer() : null; }
    public RegistryAccess registryAccess() { return level.registryAccess(); }
    /**
     * Builds a new DamageSources on each call, whereas the game's entities share the level's
     * single instance.
     */
    public DamageSources damageSources() { return new DamageSources(registryAccess()); }

    // ---- position, motion, rotation ----

    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public BlockPos blockPosition() { return blockPosition; }

    public void setPos(final Vec3 pos) { setPos(pos.x, pos.y, pos.z); }

    public void setPos(final double x, final double y, final double z) {
        position = new Vec3(x, y, z);
        blockPosition = BlockPos.containing(x, y, z);
        bb = makeBoundingBox(position);
    }

    public void absSnapTo(final double x, final double y, final double z) { setPos(x, y, z); setOldPos(); }

    protected AABB makeBoundingBox(final Vec3 pos) {
        final double half = type.getWidth() / 2.0;
        return new AABB(pos.x - half, pos.y, pos.z - half, pos.x + half, pos.y + type.getHeight(), pos.z + half);
    }

    public AABB getBoundingBox() { return bb; }
    public void setBoundingBox(final AABB box) { bb = box; }
    public AABB getBoundingBoxForCulling() { return getBoundingBox(); }
    /**
     * Width, height and eye height are fixed by the type here; in the game they come from the
     * entity's current dimensions, which can change, for example with pose.
     */
    public float getBbWidth() { return type.getWidth(); }
    public float getBbHeight() { return type.getHeight(); }

    public boolean shouldRenderAtSqrDistance(final double distanceSqr) {
        // The game multiplies the box size itself (1 only when it is NaN) by 64 and a view scale;
        // this takes at least 1 and no scale, so a box of size 0.5 stays visible to 64 blocks here
        // but 32 in the game at scale 1.
        final double size = Math.max(getBoundingBox().getSize(), 1.0) * 64.0;
        return distanceSqr < size * size;
    }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(final Vec3 motion) { deltaMovement = motion; }
    public void setDeltaMovement(final double x, final double y, final double z) { deltaMovement = new Vec3(x, y, z); }

    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(final float yRot) { if (Float.isFinite(yRot)) this.yRot = yRot; }
    public void setXRot(final float xRot) { if (Float.isFinite(xRot)) this.xRot = Math.max(-90F, Math.min(90F, xRot)); }
    public void setYHeadRot(final float yHeadRot) {}

    public void setOldPos() { xo = xOld = position.x; yo = yOld = position.y; zo = zOld = position.z; }
    public void setOldRot() { yRotO = yRot; xRotO = xRot; }
    public void setOldPosAndRot() { setOldPos(); setOldRot(); }

    public Vec3 getPosition(final float partial) {
        return new Vec3(xo + (position.x - xo) * partial, yo + (position.y - yo) * partial, zo + (position.z - zo) * partial);
    }

    public float getEyeHeight() { return type.getEyeHeight(); }
    public Vec3 getEyePosition() { return position.add(0, getEyeHeight(), 0); }
    public Vec3 getEyePosition(final float partial) { return getPosition(partial).add(0, getEyeHeight(), 0); }

    public Vec3 getLookAngle() { return Vec3.directionFromRotation(xRot, yRot); }

    public Vec3 getViewVector(final float partial) {
        return Vec3.directionFromRotation(xRotO + (xRot - xRotO) * partial, yRotO + wrapDegrees(yRot - yRotO) * partial);
    }

    /** Turns to face target from the anchor (eyes or feet). */
    public void lookAt(final EntityAnchorArgument.Anchor anchor, final Vec3 target) {
        final Vec3 from = anchor == EntityAnchorArgument.Anchor.EYES ? getEyePosition() : position();
        final double dx = target.x - from.x, dy = target.y - from.y, dz = target.z - from.z;
        final double horizontal = Math.sqrt(dx * dx + dz * dz);
        setXRot(wrapDegrees((float) -Math.toDegrees(Math.atan2(dy, horizontal))));
        setYRot(wrapDegrees((float) Math.toDegrees(Math.atan2(dz, dx)) - 90F));
        setYHeadRot(getYRot());
        setOldRot();
    }

    /** The horizontal direction of the yaw: 0 = south, 90 = west, 180 = north, 270 = east. */
    public Direction getDirection() {
        return switch (Math.floorMod((int) Math.floor(yRot / 90.0 + 0.5), 4)) {
            case 0 -> Direction.SOUTH;
            case 1 -> Direction.WEST;
            case 2 -> Direction.NORTH;
            default -> Direction.EAST;
        };
    }

    public double distanceToSqr(final Entity other) { return position.distanceToSqr(other.position); }
    public double distanceToSqr(final Vec3 point) { return position.distanceToSqr(point); }
    public float distanceTo(final Entity other) { return (float) Math.sqrt(distanceToSqr(other)); }

    protected static float wrapDegrees(final float degrees) {
        float d = degrees % 360F;
        if (d >= 180F) d -= 360F;
        if (d < -180F) d += 360F;
        return d;
    }

    // ---- client-side smoothing ----

    /** Null unless the entity smooths position updates from the server. */
    public InterpolationHandler getInterpolation() { return null; }

    /** How the client mirror applies a position sent by the server. */
    public void moveOrInterpolateTo(final Vec3 pos, final float yRot, final float xRot) {
        final InterpolationHandler handler = getInterpolation();
        if (handler != null) handler.interpolateTo(pos, yRot, xRot);
        else { setPos(pos); setYRot(yRot); setXRot(xRot); }
    }

    // ---- flags ----

    protected boolean getSharedFlag(final int bit) { return (entityData.get(DATA_SHARED_FLAGS_ID) & (1 << bit)) != 0; }

    protected void setSharedFlag(final int bit, final boolean value) {
        final byte flags = entityData.get(DATA_SHARED_FLAGS_ID);
        entityData.set(DATA_SHARED_FLAGS_ID, (byte) (value ? flags | (1 << bit) : flags & ~(1 << bit)));
    }

    public boolean isShiftKeyDown() { return getSharedFlag(FLAG_SHIFT_KEY_DOWN); }
    public void setShiftKeyDown(final boolean down) { setSharedFlag(FLAG_SHIFT_KEY_DOWN, down); }
    public boolean isNoGravity() { return entityData.get(DATA_NO_GRAVITY); }
    public void setNoGravity(final boolean noGravity) { entityData.set(DATA_NO_GRAVITY, noGravity); }
    public boolean onGround() { return onGround; }

    @Override public void onSyncedDataUpdated(final EntityDataAccessor<?> accessor) {}
    @Override public void onSyncedDataUpdated(final List<SynchedEntityData.DataValue<?>> values) {}

    // ---- picking and interaction ----

    public boolean isPickable() { return false; }
    public float getPickRadius() { return 0F; }
    public boolean canBeCollidedWith(final Entity other) { return false; }
    public Entity getRootVehicle() { return this; }
    public boolean canRiderInteract() { return false; }
    public boolean isSpectator() { return false; }
    public boolean isAlive() { return !isRemoved(); }

    public net.minecraft.world.InteractionResult interact(final net.minecraft.world.entity.player.Player player,
                                                          final net.minecraft.world.InteractionHand hand, final Vec3 location) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    /** Server-side damage; plain entities ignore it. */
    public boolean hurtServer(final ServerLevel level, final DamageSource source, final float amount) { return false; }

    /**
     * Only removal counts here; the game's check also honours the Invulnerable flag and fire
     * immunity against fire damage, among others.
     */
    public boolean isInvulnerableTo(final ServerLevel level, final DamageSource source) { return isRemoved(); }

    // ---- life ----

    /** One game tick: remembers the old pose for interpolation and counts the tick. */
    public void tick() {
        // In the game the level saves the old pose and counts tickCount just before calling tick,
        // and Entity.tick runs the base tick (fire, portals and more); here tick does only the
        // first two.
        setOldPosAndRot();
        tickCount++;
    }

    public boolean isRemoved() { return removalReason != null; }
    public void remove(final RemovalReason reason) { setRemoved(reason); }
    /**
     * Keeps only the first reason; the game's setRemoved also dismounts and tells the level's
     * entity callback.
     */
    public void setRemoved(final RemovalReason reason) { if (removalReason == null) removalReason = reason; }
    public void discard() { remove(RemovalReason.DISCARDED); }

    /**
     * Holds only two of the game's reasons, both of which the game does not save; its unload and
     * dimension-change reasons are absent.
     */
    public enum RemovalReason { KILLED, DISCARDED }

    // ---- movement against block colliders ----

    /** Moves by delta, stopping at block collision shapes (Y first, then X, then Z). */
    public void move(final Vec3 delta) {
        if (noPhysics) { setPos(position.add(delta)); return; }
        AABB box = getBoundingBox();
        // Always clips Y, then X, then Z; the game clips the larger of X and Z first and also
        // steps up blocks and collides with entities and the world border.
        final List<AABB> walls = collisions(box.expandTowards(delta));
        final double dy = clip(walls, box, delta.y, Direction.Axis.Y);
        box = box.move(0, dy, 0);
        final double dx = clip(walls, box, delta.x, Direction.Axis.X);
        box = box.move(dx, 0, 0);
        final double dz = clip(walls, box, delta.z, Direction.Axis.Z);
        onGround = delta.y < 0 && dy != delta.y;
        deltaMovement = new Vec3(dx != delta.x ? 0 : deltaMovement.x, dy != delta.y ? 0 : deltaMovement.y,
                dz != delta.z ? 0 : deltaMovement.z);
        setPos(position.add(dx, dy, dz));
    }

    private List<AABB> collisions(final AABB area) {
        final List<AABB> walls = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(area.minX, area.minY - 1, area.minZ),
                BlockPos.containing(area.maxX, area.maxY, area.maxZ))) {
            final BlockState state = level.getBlockState(pos);
            if (state.isAir()) continue;
            for (AABB box : state.getCollisionShape(level, pos).toAabbs()) walls.add(box.move(pos));
        }
        return walls;
    }

    private static double clip(final List<AABB> walls, final AABB box, double d, final Direction.Axis axis) {
        if (d == 0) return 0;
        for (AABB wall : walls) {
            boolean overlaps = true;
            for (Direction.Axis other : Direction.Axis.values())
                if (other != axis && (wall.max(other) <= box.min(other) + 1.0e-7 || wall.min(other) >= box.max(other) - 1.0e-7))
                    overlaps = false;
            if (!overlaps) continue;
            if (d > 0 && wall.min(axis) >= box.max(axis) - 1.0e-7) d = Math.min(d, wall.min(axis) - box.max(axis));
            else if (d < 0 && wall.max(axis) <= box.min(axis) + 1.0e-7) d = Math.max(d, wall.max(axis) - box.min(axis));
        }
        return d;
    }

    // ---- saving ----

    /** Writes the type id and everything else: what loading by type needs. */
    public boolean save(final ValueOutput output) {
        if (isRemoved()) return false;
        output.putString("id", EntityType.getKey(type).toString());
        saveWithoutId(output);
        return true;
    }

    public void saveWithoutId(final ValueOutput output) {
        // Writes only these keys; the game also saves fall distance, fire, air, invulnerability,
        // custom name, tags and passengers, among others.
        output.store("Pos", VEC3, position);
        output.store("Motion", VEC3, deltaMovement);
        output.store("Rotation", ROTATION, new Vec2(yRot, xRot));
        output.putBoolean("OnGround", onGround);
        if (isNoGravity()) output.putBoolean("NoGravity", true);
        output.store("UUID", UUIDUtil.CODEC, uuid);
        addAdditionalSaveData(output);
    }

    public void load(final ValueInput input) {
        // A non-finite position is skipped and the entity keeps its current one; the game throws
        // an IllegalStateException for an invalid position.
        input.read("Pos", VEC3).filter(Entity::finite).ifPresent(pos -> setPos(pos.x, Math.max(-2.0e7, Math.min(2.0e7, pos.y)), pos.z));
        input.read("Motion", VEC3).filter(Entity::finite).ifPresent(m -> setDeltaMovement(clampMotion(m.x), clampMotion(m.y), clampMotion(m.z)));
        input.read("Rotation", ROTATION).ifPresent(r -> { setYRot(r.x); setXRot(r.y); setYHeadRot(getYRot()); });
        setOldPosAndRot();
        onGround = input.getBooleanOr("OnGround", false);
        setNoGravity(input.getBooleanOr("NoGravity", false));
        input.read("UUID", UUIDUtil.CODEC).ifPresent(this::setUUID);
        readAdditionalSaveData(input);
    }

    /** Saved as the game does: a list of three doubles. */
    private static final Codec<Vec3> VEC3 = Codec.of(v -> {
        final ListTag list = new ListTag();
        list.add(DoubleTag.valueOf(v.x)); list.add(DoubleTag.valueOf(v.y)); list.add(DoubleTag.valueOf(v.z));
        return list;
    }, tag -> tag instanceof ListTag list && list.size() == 3
            ? Optional.of(new Vec3(list.getDoubleOr(0, 0), list.getDoubleOr(1, 0), list.getDoubleOr(2, 0))) : Optional.empty());

    /** Yaw then pitch: a list of two floats. */
    private static final Codec<Vec2> ROTATION = Codec.of(r -> {
        final ListTag list = new ListTag();
        list.add(FloatTag.valueOf(r.x)); list.add(FloatTag.valueOf(r.y));
        return list;
    }, tag -> tag instanceof ListTag list && list.size() == 2
            ? Optional.of(new Vec2(list.getFloatOr(0, 0F), list.getFloatOr(1, 0F))) : Optional.empty());

    private record Vec2(float x, float y) {}

    private static boolean finite(final Vec3 v) { return Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z); }

    private static double clampMotion(final double v) { return Math.abs(v) > 10.0 ? 0.0 : v; }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + " " + EntityType.getKey(type) + " at " + position + (isRemoved() ? " removed" : "") + "]";
    }
}
