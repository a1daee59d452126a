/*
 * Base entity for wood pieces whose motion comes from a rigid body rather than vanilla movement.
 * On the server, tick seeds the body from the entity position once and calls PhysicsWorld.register
 * every tick; afterPhysics or publish then copies the body's position, velocity, bounds and
 * orientation back onto the entity, sending orientation to clients through a tracked quaternion.
 * On the client, tick feeds that quaternion into the body and keeps a previous/current pair so
 * rotation(partial) can blend between ticks. rayHit tests every shape as an oriented box, and
 * saveBody/loadBody persist body state for subclasses' saveWood/loadWood.
 */
package dev.elrerel.immersivetreechop.entity;

import dev.elrerel.immersivetreechop.physics.OrientedBox;
import dev.elrerel.immersivetreechop.physics.PhysicsWorld;
import dev.elrerel.immersivetreechop.physics.RigidBody;
import dev.elrerel.immersivetreechop.storage.WoodSave;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Quaternionfc;

public abstract class PhysicalWoodEntity extends Entity {
    /**
     * Orientation sent from server to client; written by afterPhysics, publish and loadBody, read
     * only on the client.
     */
    private static final EntityDataAccessor<Quaternionfc> ROTATION = SynchedEntityData.defineId(PhysicalWoodEntity.class, EntityDataSerializers.QUATERNION);
    protected final RigidBody body = new RigidBody();
    /**
     * Client orientations at the previous and current tick; rotation(partial) slerps from previous
     * toward visual.
     */
    private Quaternionf previous = new Quaternionf(), visual = new Quaternionf();
    private final InterpolationHandler interpolation = new InterpolationHandler(this, 3);
    /**
     * initialized gates the one-time server copy of entity position into the body;
     * visualInitialized gates the first client copy of the synced rotation.
     */
    private boolean initialized, visualInitialized;

    protected PhysicalWoodEntity(EntityType<?> type, Level level) {
        super(type, level);
        // Vanilla movement and block collision are skipped, so the entity's position only changes
        // through the body.
        noPhysics = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) { b.define(ROTATION, new Quaternionf()); }

    public RigidBody body() { return body; }

    /**
     * On the client, partial 0 gives previous, 1 gives visual and 0.5 the halfway rotation; before
     * the first client tick the synced value is returned directly. On the server partial is
     * ignored and a copy of the live orientation is returned.
     */
    public Quaternionf rotation(float partial) {
        return level().isClientSide()
                ? visualInitialized ? new Quaternionf(previous).slerp(visual, partial) : new Quaternionf(entityData.get(ROTATION))
                : new Quaternionf(body.orientation);
    }

    public Optional<Vec3> rayHit(Vec3 from, Vec3 to) { return rayHit(from, to, body.position, body.orientation); }

    /**
     * Uses the interpolated position and rotation, so a pick made mid-frame matches what is drawn.
     */
    public Optional<Vec3> rayHit(Vec3 from, Vec3 to, float partial) { return rayHit(from, to, getPosition(partial), rotation(partial)); }

    /**
     * Each shape becomes a box centred at center plus its offset rotated by rotation; the hit with
     * the smallest squared distance from from wins, and an empty result means no shape was hit.
     */
    private Optional<Vec3> rayHit(Vec3 from, Vec3 to, Vec3 center, Quaternionf rotation) {
        Vec3 closest = null;
        double nearest = Double.MAX_VALUE;
        for (RigidBody.Shape shape : body.shapes) {
            OrientedBox box = new OrientedBox(center.add(RigidBody.rotate(rotation, shape.offset())), shape.half(), rotation);
            Optional<Vec3> hit = box.rayHit(from, to);
            if (hit.isPresent()) {
                double distance = from.distanceToSqr(hit.get());
                if (distance < nearest) { nearest = distance; closest = hit.get(); }
            }
        }
        return Optional.ofNullable(closest);
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) {
            // Seeding visual first makes previous equal it on the first tick, so the first frame
            // does not blend in from the identity rotation.
            if (!visualInitialized) { visual.set(entityData.get(ROTATION)); visualInitialized = true; }
            previous.set(visual);
            visual.set(entityData.get(ROTATION));
            interpolation.interpolate();
            // Read after interpolate has moved the entity, so the body follows the smoothed client
            // position.
            body.position = position();
            body.orientation.set(visual);
            setBoundingBox(body.bounds());
        } else {
            // Only the first server tick takes the entity position; after that the body is the
            // source and afterPhysics writes back into the entity.
            if (!initialized) { body.position = position(); initialized = true; }
            PhysicsWorld.register(this);
        }
    }

    public void afterPhysics() {
        setPos(body.position.x, body.position.y, body.position.z);
        setDeltaMovement(body.velocity);
        setBoundingBox(body.bounds());
        // A copy is stored so the synced value is not the body's own quaternion, which later
        // physics steps keep mutating.
        entityData.set(ROTATION, new Quaternionf(body.orientation));
    }

    public void publish() {
        setPos(body.position.x, body.position.y, body.position.z);
        setDeltaMovement(body.velocity);
        setBoundingBox(body.bounds());
        entityData.set(ROTATION, new Quaternionf(body.orientation));
    }

    public InterpolationHandler getInterpolation() { return interpolation; }
    /**
     * Returning false means damage never affects these entities.
     */
    @Override public boolean hurtServer(ServerLevel server, DamageSource source, float amount) { return false; }

    protected abstract void saveWood(CompoundTag tag);
    protected abstract void loadWood(CompoundTag tag);

    @Override
    protected final void addAdditionalSaveData(ValueOutput output) {
        // Subclass data goes into a fresh tag that is stored into the output as a whole.
        CompoundTag tag = new CompoundTag(); saveWood(tag); output.store(tag);
    }

    @Override
    protected final void readAdditionalSaveData(ValueInput input) { loadWood(WoodSave.tag(input)); }

    // Bridges the CompoundTag-based save format onto the value output API.
    public void saveWithoutId(CompoundTag tag) {
        // Problems found while writing are discarded, and the result is merged into the caller's
        // tag.
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registryAccess());
        super.saveWithoutId(output);
        tag.merge(output.buildResult());
    }

    public void load(CompoundTag tag) { super.load(TagValueInput.create(ProblemReporter.DISCARDING, registryAccess(), tag)); }

    protected void saveBody(CompoundTag tag) {
        CompoundTag b = new CompoundTag();
        // Stored as four floats in x, y, z, w order; loadBody reads them back in the same order.
        b.put("Q", floats(body.orientation.x, body.orientation.y, body.orientation.z, body.orientation.w));
        b.put("Velocity", vector(body.velocity));
        b.put("Angular", vector(body.angular));
        b.putBoolean("Sleeping", body.sleeping);
        // Support is written only with a sleeping body, and loadBody needs both keys before it
        // puts the body to sleep again.
        if (body.sleeping && body.support != null) b.putLong("Support", body.support.asLong());
        b.putLongArray("Ignored", body.ignored.stream().mapToLong(BlockPos::asLong).toArray());
        if (body.hingePivot != null) { b.put("Hinge", vector(body.hingePivot)); b.put("HingeOffset", vector(body.hingeOffset)); }
        tag.put("Body", b);
    }

    protected void loadBody(CompoundTag tag) {
        // The body is reset to rest at the entity position first, so a tag without Body, or with
        // bad entries, leaves these defaults.
        body.position = position(); body.orientation.identity(); body.velocity = Vec3.ZERO; body.angular = Vec3.ZERO;
        body.hingePivot = null; body.hingeOffset = null;
        body.wake(); body.ignored.clear();
        if (!tag.contains("Body")) return;
        CompoundTag b = tag.getCompoundOrEmpty("Body");
        ListTag q = b.getListOrEmpty("Q");
        if (q.size() == 4) {
            body.orientation.set(q.getFloatOr(0, 0F), q.getFloatOr(1, 0F), q.getFloatOr(2, 0F), q.getFloatOr(3, 0F));
            double norm = body.orientation.lengthSquared();
            // A NaN or near-zero quaternion falls back to identity; any other is normalized, e.g.
            // (0,0,0,2) becomes (0,0,0,1).
            if (!Double.isFinite(norm) || norm < 1.0E-8) body.orientation.identity(); else body.orientation.normalize();
        }
        body.velocity = readVector(b.getListOrEmpty("Velocity"));
        body.angular = readVector(b.getListOrEmpty("Angular"));
        // Saved data is untrusted: cap the ignored set and reject far-off hinges.
        for (long pos : b.getLongArray("Ignored").orElseGet(() -> new long[0]))
            if (body.ignored.size() < 256) body.ignored.add(BlockPos.of(pos));
        // A body saved asleep on a block sleeps again and still wakes when that block goes; one
        // that rested on another body wakes, since that link is not saved.
        if (b.getBooleanOr("Sleeping", false) && b.contains("Support")) {
            body.sleeping = true; body.support = BlockPos.of(b.getLongOr("Support", 0L));
        }
        if (b.contains("Hinge") && b.contains("HingeOffset")) {
            Vec3 pivot = readVector(b.getListOrEmpty("Hinge")), offset = readVector(b.getListOrEmpty("HingeOffset"));
            // Squared distances are compared against 4096, i.e. a pivot within 64 blocks of the
            // body and an offset shorter than 64.
            if (pivot.distanceToSqr(body.position) < 64.0 * 64.0 && offset.lengthSqr() < 64.0 * 64.0) {
                body.hingePivot = pivot; body.hingeOffset = offset;
            }
        }
        body.limit();
        // The synced value and both client orientations take the loaded rotation, so no stale
        // blend follows a load.
        entityData.set(ROTATION, new Quaternionf(body.orientation));
        previous.set(body.orientation); visual.set(body.orientation);
    }

    protected static ListTag floats(float... values) { ListTag tag = new ListTag(); for (float v : values) tag.add(FloatTag.valueOf(v)); return tag; }
    protected static ListTag vector(Vec3 v) {
        ListTag tag = new ListTag();
        tag.add(DoubleTag.valueOf(v.x)); tag.add(DoubleTag.valueOf(v.y)); tag.add(DoubleTag.valueOf(v.z));
        return tag;
    }
    protected static Vec3 readVector(ListTag t) {
        // A list of the wrong length, or one with any non-finite component such as [1, NaN, 2],
        // reads as the zero vector.
        if (t.size() != 3) return Vec3.ZERO;
        Vec3 vector = new Vec3(t.getDoubleOr(0, 0), t.getDoubleOr(1, 0), t.getDoubleOr(2, 0));
        return !Double.isFinite(vector.x) || !Double.isFinite(vector.y) || !Double.isFinite(vector.z) ? Vec3.ZERO : vector;
    }
}
