/*
 * Turns a chopped tree into one rigid physics body built from its log and leaf blocks, stored as
 * offsets from the cut block, and later breaks it into loose log entities and item drops. create
 * gathers the parts and their drops, configure derives mass, centre of mass, collision boxes,
 * inertia and culling radius, and the body starts slightly tilted with a hinge pivot at the cut.
 * Each server tick afterPhysics hurts players in the swept bounds and decides when the tree has
 * landed. The synced landing age then counts up, and once it reaches LandingTransition.TREE_TICKS
 * release spawns the replacements. Parts travel to clients in spawn data and are saved to NBT, and
 * both read paths rerun configure.
 */
package dev.elrerel.immersivetreechop.entity;

import dev.elrerel.immersivetreechop.ImmersiveTreeChop;
import dev.elrerel.immersivetreechop.animation.LandingTransition;
import dev.elrerel.immersivetreechop.block.CutLogBlockEntity;
import dev.elrerel.immersivetreechop.physics.RigidBody;
import dev.elrerel.immersivetreechop.server.TreeImpact;
import dev.elrerel.immersivetreechop.server.TreeScanner;
import dev.elrerel.immersivetreechop.storage.WoodSave;
import dev.elrerel.immersivetreechop.wood.WoodVolume;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.IEntityWithComplexSpawn;

import org.joml.Quaternionf;

/**
 * A physical wood entity for a whole falling tree; parts are fixed at creation or load and cleared
 * only when the tree is released.
 */
public final class FallingTreeEntity extends PhysicalWoodEntity implements IEntityWithComplexSpawn
{
    /**
     * Logs and leaves together, each with an offset relative to the cut block; the base logs are
     * those at offset Y 0.
     */
    private final List<Part> parts = new ArrayList<>();
    /**
     * Centre of mass in cut-relative block coordinates; the default is kept when there are no
     * logs.
     */
    private Vec3 centerLocal = new Vec3(0.5, 2.0, 0.5);
    /**
     * Fraction of the base block's height where it was cut; configure clamps it to 1/32..31/32.
     */
    private float cutHeight = CutLogBlockEntity.CUT_Y;
    /**
     * Server-side tick counter, used for the 15-tick grace period and the 280-tick timeout in
     * afterPhysics.
     */
    private int age;
    private UUID owner;
    private boolean landed;
    /**
     * Culling radius around the entity position, recomputed by configure.
     */
    private double radius = 10;
    /**
     * Game time before which release is not tried again; each attempt pushes it 20 ticks ahead.
     */
    private long nextRelease;
    /**
     * Players already hurt by this tree, kept across saves so one player is not hit twice.
     */
    private final Set<UUID> hitPlayers = new HashSet<>();
    /**
     * Body snapshot taken before the physics step; it is null until beginPhysicsFrame runs again
     * after a load.
     */
    private TreeImpact.Frame beforePhysics;

    /**
     * Synced to clients: -1 while falling, then counts ticks since landing up to
     * LandingTransition.TREE_TICKS.
     */
    private static final EntityDataAccessor<Integer> LANDING_AGE = SynchedEntityData.defineId(FallingTreeEntity.class, EntityDataSerializers.INT);

    public FallingTreeEntity(EntityType<? extends FallingTreeEntity> type, Level level)
    {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder)
    {
        super.defineSynchedData(builder);
        builder.define(LANDING_AGE, -1);
    }

    public int landingAge() { return entityData.get(LANDING_AGE); }

    /**
     * Uses the default cut height and the unit vector of the horizontal fall direction.
     */
    public static FallingTreeEntity create(ServerLevel level, TreeScanner.Tree tree, Direction direction,
                                           ServerPlayer player)
    {
        return create(level, tree, CutLogBlockEntity.CUT_Y, Vec3.atLowerCornerOf(direction.getUnitVec3i()), player);
    }

    public static FallingTreeEntity create(ServerLevel level, TreeScanner.Tree tree, float height, Vec3 direction,
                                           ServerPlayer player)
    {
        // Uses a copy of the player's main-hand item as the tool for loot rolls.
        return create(level, tree, height, direction, player, player.getMainHandItem().copy());
    }

    /**
     * Builds the entity from a scanned tree; the caller still has to add it to the level.
     */
    public static FallingTreeEntity create(ServerLevel level, TreeScanner.Tree tree, float height, Vec3 direction,
                                           ServerPlayer player, ItemStack lootTool)
    {
        FallingTreeEntity entity = new FallingTreeEntity(ImmersiveTreeChop.FALLING_TREE.get(), level);
        entity.owner = player.getUUID();
        entity.cutHeight = height;
        // Drops are rolled with a private copy, so later changes to the caller's stack do not
        // affect them.
        ItemStack capturedTool = lootTool.copy();
        tree.logs().forEach((pos, state) ->
        {
            // Logs on the cut block's Y level are the base pieces; only they carry a wood volume.
            boolean base = pos.getY() == tree.cut().getY();
            WoodVolume volume = null;
            if (base) {
                BlockEntity blockEntity = level.getBlockEntity(pos);
                // The base volume is copied from the cut log's block entity when present
                // (otherwise a fresh one) and cropped at the cut height.
                volume = blockEntity instanceof CutLogBlockEntity cut
                        ? cut.volume().copy() : new WoodVolume();
                volume.crop(height, false);
            }
            entity.parts.add(new Part(pos.subtract(tree.cut()), state, true, base,
                    Block.getDrops(state, level, pos, null, player, capturedTool), volume));
        });
        tree.leaves().forEach((pos, state) -> entity.parts.add(new Part(pos.subtract(tree.cut()), state,
                false, false, Block.getDrops(state, level, pos, null, player, capturedTool), null)));
        // World positions of the base logs go into body.ignored as immutable copies.
        tree.logs().keySet().stream().filter(pos -> pos.getY() == tree.cut().getY()).forEach(pos -> entity.body.ignored.add(pos.immutable()));
        // configure must run before the position and hinge are set, because they depend on
        // centerLocal.
        entity.configure();
        entity.body.position = Vec3.atLowerCornerOf(tree.cut()).add(entity.centerLocal);
        // A near-zero direction falls back to +X.
        Vec3 d = direction.lengthSqr() > 1.0e-5 ? direction.normalize() : new Vec3(1, 0, 0);
        // Horizontal axis perpendicular to the fall direction, e.g. direction (1,0,0) gives axis
        // (0,0,-1), and a positive rotation about it tips the top toward +X.
        Vec3 axis = new Vec3(d.z, 0, -d.x);
        entity.body.orientation.rotationAxis(0.025F, (float) axis.x, 0, (float) axis.z);
        // Initial spin of 0.012 about the same axis starts the fall in that direction.
        entity.body.angular = axis.scale(0.012);
        // The hinge sits in the middle of the cut block at the cut height.
        entity.body.hingePivot = Vec3.atLowerCornerOf(tree.cut()).add(0.5, height, 0.5);
        entity.body.hingeOffset = new Vec3(0.5, height, 0.5).subtract(entity.centerLocal);
        // Position is chosen so that the rotated hinge offset lands exactly on the pivot, which
        // overrides the untilted position set above.
        entity.body.position = entity.body.hingePivot.subtract(entity.body.rotate(entity.body.hingeOffset));
        entity.publish();
        return entity;
    }

    /**
     * Derives the physics properties from the parts: log-weighted centre of mass, one box per log,
     * a summed inertia tensor diagonal and the culling radius.
     */
    private void configure()
    {
        // Out-of-range heights are clamped, e.g. 0 becomes 1/32, and NaN or infinity falls back to
        // CUT_Y.
        cutHeight = Float.isFinite(cutHeight) ? Math.max(1 / 32F, Math.min(31 / 32F, cutHeight)) : CutLogBlockEntity.CUT_Y;
        List<Part> logs = parts.stream().filter(Part::log).toList();
        Vec3 sum = Vec3.ZERO;
        double weight = 0.0;
        for (Part p : logs) {
            // Each log weighs 4, and a base log only for the part above the cut, e.g. cutHeight
            // 0.5 gives mass 2 centred at local Y 0.75.
            double mass = 4.0F * (p.base() ? 1 - cutHeight : 1);
            sum = sum.add(new Vec3(p.offset().getX() + 0.5, p.offset().getY() +
                    (p.base() ? (cutHeight + 1) / 2 : 0.5), p.offset().getZ() + 0.5).scale(mass));
            weight += mass;
        }
        centerLocal = logs.isEmpty() ? new Vec3(0.5, 2, 0.5) : sum.scale(1 / weight);
        // Mass never drops below 1, which keeps a tree without logs usable.
        body.mass = Math.max(1.0, weight);
        body.shapes.clear();
        Vec3 inertia = Vec3.ZERO;
        for (Part p : logs) {
            double height = p.base() ? 1.0F - cutHeight : 1;
            Vec3 center = new Vec3(p.offset().getX() + 0.5, p.offset().getY() +
                    (p.base() ? (cutHeight + 1) / 2 : 0.5), p.offset().getZ() + 0.5);
            Vec3 offset = center.subtract(centerLocal);
            Vec3 half = new Vec3(0.5, height / 2, 0.5);
            body.shapes.add(new RigidBody.Shape(offset, half));
            double mass = 4.0 * height;
            // Box inertia about its own centre (m times the sum of two squared half extents over
            // 3) plus the parallel-axis term for its offset from the centre of mass.
            inertia = inertia.add(mass * ((half.y * half.y + half.z * half.z) / 3 +
                            offset.y * offset.y + offset.z * offset.z),
                    mass * ((half.x * half.x + half.z * half.z) / 3 + offset.x * offset.x + offset.z * offset.z),
                    mass * ((half.x * half.x + half.y * half.y) / 3 + offset.x * offset.x + offset.y * offset.y));
        }
        // Each component is floored at 0.05 before inverting so the inverse inertia stays finite.
        body.inverseInertia = new Vec3(1 / Math.max(0.05, inertia.x), 1 / Math.max(0.05, inertia.y),
                1 / Math.max(0.05, inertia.z));
        // Largest distance from the centre of mass to any part's block centre plus 2, or 7 when
        // there are no parts.
        radius = parts.stream().mapToDouble(p -> new Vec3(p.offset().getX() + 0.5, p.offset().getY() +
                0.5, p.offset().getZ() + 0.5).subtract(centerLocal).length()).max().orElse(5) + 2;
    }

    public List<Part> parts() { return Collections.unmodifiableList(parts); }

    public Vec3 centerLocal() { return centerLocal; }

    /**
     * Clients only see the synced landing age, so both checks are needed.
     */
    public boolean landed() { return landed || landingAge() >= 0; }

    public float cutHeight() { return cutHeight; }

    public UUID owner() { return owner; }

    /**
     * Inverts the axis mapping used in create, recovering (-axis.z, 0, axis.x) from the current
     * angular velocity.
     */
    public Direction direction()
    {
        Vec3 axis = body.angular;
        return Direction.getApproximateNearest((float) -axis.z, 0, (float) axis.x);
    }

    /**
     * Must run before each physics step so the swept bounds and damage in afterPhysics use the
     * previous pose.
     */
    public void beginPhysicsFrame() { beforePhysics = TreeImpact.Frame.capture(body); }

    public boolean hasHit(UUID player) { return hitPlayers.contains(player); }

    public void markHit(UUID player) { hitPlayers.add(player); }

    public boolean hitPlayer(Player player) { return TreeImpact.hurt(this, player, beforePhysics); }

    @Override
    public void tick()
    {
        super.tick();
        if (!level().isClientSide()) {
            age++;
            // The landing age only advances on the server after landing and stops at TREE_TICKS.
            if (landed && landingAge() < LandingTransition.TREE_TICKS) entityData.set(LANDING_AGE, landingAge() + 1);
        }
    }

    @Override
    public AABB getBoundingBoxForCulling()
    {
        // A cube around the position sized by radius, so the whole tree stays visible while
        // rotating.
        return new AABB(position(), position()).inflate(radius);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distanceSqr)
    {
        // Renders up to 128 blocks away.
        return distanceSqr < 128.0 * 128.0;
    }

    @Override
    public void afterPhysics()
    {
        super.afterPhysics();
        if (isRemoved()) return;
        if (landed) {
            // After landing, release waits for the landing animation to finish and for the retry
            // delay.
            if (landingAge() >= LandingTransition.TREE_TICKS && level().getGameTime() >= nextRelease) release();
            return;
        }
        // Only players inside the bounds swept since the pre-physics snapshot are checked.
        for (Player player : level().getEntitiesOfClass(Player.class, TreeImpact.sweptBounds(body, beforePhysics)))
            hitPlayer(player);
        // Lands after 15 ticks once the hinge is gone and either the body sleeps or it hits
        // something harder than 0.1 while tilted; for a unit quaternion |w| < 0.9 means a tilt
        // above about 52 degrees. It also lands after 280 ticks or 16 blocks below the world
        // bottom.
        if ((age > 15 && body.hingePivot == null && ((body.contact && body.impact > 0.1 &&
                Math.abs(body.orientation.w) < 0.9) || body.sleeping)) || age > 280 || getY() <
                level().getMinY() - 16)
        {
            landed = true;
            entityData.set(LANDING_AGE, 0);
            // Zero lets the first release happen as soon as the landing animation ends.
            nextRelease = 0;
        }
    }

    /**
     * Splits the landed tree into loose log entities of up to three stacked logs plus leaf item
     * drops, then removes itself.
     */
    private void release()
    {
        ServerLevel level = (ServerLevel) level();
        // Set before spawning, so if insertion fails the next attempt comes 20 ticks later.
        nextRelease = level.getGameTime() + 20;
        List<Entity> spawned = new ArrayList<>();
        // Logs sorted by Y in an insertion-ordered set, so each group starts at the lowest log
        // left.
        LinkedHashSet<Part> remaining = new LinkedHashSet<>(parts.stream().filter(Part::log).
                sorted(Comparator.comparingInt(p -> p.offset().getY())).toList());
        while (!remaining.isEmpty()) {
            Part first = remaining.iterator().next();
            List<Part> group = new ArrayList<>();
            group.add(first);
            remaining.remove(first);
            // Logs without an axis property count as vertical.
            boolean vertical = !first.state().hasProperty(RotatedPillarBlock.AXIS) ||
                    first.state().getValue(RotatedPillarBlock.AXIS) == Direction.Axis.Y;
            if (vertical) {
                // A vertical group takes up to two more logs of the same block directly above,
                // e.g. logs at Y 0 to 3 give groups 0..2 and 3.
                for (int step = 1; step < 3; step++) {
                    BlockPos next = first.offset().above(step);
                    Part found = remaining.stream().filter(p -> p.offset().equals(next) &&
                                    p.state().getBlock() == first.state().getBlock()).
                            findFirst().orElse(null);
                    if (found == null) break;
                    group.add(found);
                    remaining.remove(found);
                }
            }
            // A base group starts at the cut, e.g. cutHeight 0.5 with two logs above gives lower
            // 0.5, upper 3 and length 2.5.
            double lower = first.offset().getY() + (first.base() ? cutHeight : 0);
            double upper = group.getLast().offset().getY() + 1;
            float length = (float) (upper - lower);
            Vec3 local = new Vec3(first.offset().getX() + 0.5, (lower + upper) / 2,
                    first.offset().getZ() + 0.5).subtract(centerLocal);
            // The group's centre is converted from body-local to world space with the current
            // orientation.
            Vec3 world = body.position.add(body.rotate(local));
            List<ItemStack> drops = new ArrayList<>();
            group.forEach(member -> member.drops().forEach(stack -> drops.add(stack.copy())));
            Quaternionf q = new Quaternionf(body.orientation);
            // Horizontal logs get an extra quarter turn, about Z for X-axis logs and about X
            // otherwise, on top of the tree's orientation.
            if (!vertical && first.state().hasProperty(RotatedPillarBlock.AXIS)) {
                if (first.state().getValue(RotatedPillarBlock.AXIS) == Direction.Axis.X) q.rotateZ(-Mth.HALF_PI);
                else q.rotateX(Mth.HALF_PI);
            }
            // Each piece inherits the body's velocity at its own point, including rotation.
            Vec3 velocity = body.speedAt(world);
            Vec3 omega = body.angular;
            // Cut height and wood volume are passed only for vertical groups, and the cut height
            // only when the group starts at the base.
            spawned.add(LooseLogEntity.fromTree(level, first.state(), drops, world, q, velocity, omega, length,
                    owner, vertical && first.base() ? cutHeight : 0, vertical ? first.volume() : null));
        }
        // Leaf drops become item entities at each leaf's current world position, moving with the
        // body there.
        for (Part part : parts) {
            if (part.log()) continue;
            Vec3 point = body.position.add(body.rotate(new Vec3(part.offset().getX() + 0.5, part.offset().getY() +
                    0.5, part.offset().getZ() + 0.5).subtract(centerLocal)));
            for (ItemStack stack : part.drops()) {
                ItemEntity item = new ItemEntity(level, point.x, point.y, point.z, stack.copy());
                item.setDeltaMovement(body.speedAt(point));
                item.setDefaultPickUpDelay();
                spawned.add(item);
            }
        }
        List<Entity> inserted = new ArrayList<>();
        for (Entity entity : spawned) {
            // All or nothing: if any entity fails to join the level, those already added are
            // discarded and the tree stays for a later retry.
            if (!level.addFreshEntity(entity)) {
                inserted.forEach(Entity::discard);
                return;
            }
            inserted.add(entity);
        }
        for (Part part : parts) {
            // Only after a successful insert, about one leaf in twelve emits a few block
            // particles.
            if (!part.log() && level.getRandom().nextInt(12) == 0) {
                Vec3 point = body.position.add(body.rotate(new Vec3(part.offset().getX() + 0.5,
                        part.offset().getY() + 0.5, part.offset().getZ() + 0.5).subtract(centerLocal)));
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, part.state()),
                        point.x, point.y, point.z, 3, 0.1, 0.1, 0.1, 0.08);
            }
        }
        // Parts are cleared before discarding so no later save or retry can spawn them twice.
        parts.clear();
        discard();
    }

    /**
     * Drops are not sent to clients; the field order must match readSpawnData.
     */
    @Override
    public void writeSpawnData(RegistryFriendlyByteBuf buf)
    {
        buf.writeFloat(cutHeight);
        buf.writeVarInt(parts.size());
        for (Part p : parts) {
            buf.writeBlockPos(p.offset());
            buf.writeVarInt(Block.getId(p.state()));
            buf.writeBoolean(p.log());
            buf.writeBoolean(p.base());
            buf.writeBoolean(p.volume() != null);
            if (p.volume() != null) buf.writeLongArray(p.volume().data());
        }
    }

    @Override
    public void readSpawnData(RegistryFriendlyByteBuf buf)
    {
        cutHeight = buf.readFloat();
        int n = buf.readVarInt();
        // Counts outside 0..2304 are rejected before any allocation.
        if (n < 0 || n > 2304) throw new IllegalArgumentException("Invalid tree");
        parts.clear();
        for (int i = 0; i < n; i++) {
            BlockPos p = buf.readBlockPos();
            BlockState s = Block.stateById(buf.readVarInt());
            boolean log = buf.readBoolean();
            boolean base = buf.readBoolean();
            WoodVolume volume = buf.readBoolean() ? new WoodVolume(buf.readLongArray()) : null;
            // Client parts carry no drops, which only the server needs.
            parts.add(new Part(p, s, log, base, List.of(), volume));
        }
        // Recomputes centre, shapes and radius from the received parts.
        configure();
    }

    /**
     * Writes hit players, timing, landing, centre and parts with their drops, then the body state.
     */
    @Override
    protected void saveWood(CompoundTag data)
    {
        ListTag hits = new ListTag();
        for (UUID id : hitPlayers) {
            CompoundTag entry = new CompoundTag();
            entry.store("Id", UUIDUtil.CODEC, id);
            hits.add(entry);
        }
        data.put("HitPlayers", hits);
        data.putFloat("CutHeight", cutHeight);
        data.putInt("Age", age);
        data.putBoolean("Landed", landed);
        data.putInt("LandingAge", landingAge());
        data.put("CenterLocal", vector(centerLocal));
        if (owner != null) data.store("Owner", UUIDUtil.CODEC, owner);
        ListTag list = new ListTag();
        for (Part p : parts) {
            CompoundTag v = new CompoundTag();
            v.putLong("Offset", p.offset().asLong());
            v.put("State", NbtUtils.writeBlockState(p.state()));
            v.putBoolean("Log", p.log());
            v.putBoolean("Base", p.base());
            if (p.volume() != null) v.putLongArray("Voxels", p.volume().data());
            ListTag drops = new ListTag();
            for (ItemStack s : p.drops()) drops.add(WoodSave.item(s, registryAccess()));
            v.put("Drops", drops);
            list.add(v);
        }
        data.put("Parts", list);
        saveBody(data);
    }

    @Override
    protected void loadWood(CompoundTag data)
    {
        hitPlayers.clear();
        beforePhysics = null;
        for (Tag entry : data.getListOrEmpty("HitPlayers")) {
            // At most 1024 hit players are restored.
            if (hitPlayers.size() >= 1024) break;
            CompoundTag hit = (CompoundTag) entry;
            hit.read("Id", UUIDUtil.CODEC).ifPresent(hitPlayers::add);
        }
        // configure later clamps whatever value is read here.
        cutHeight = data.contains("CutHeight") ? data.getFloatOr("CutHeight", 0.0F) : CutLogBlockEntity.CUT_Y;
        age = data.getIntOr("Age", 0);
        landed = data.getBooleanOr("Landed", false);
        // Not landed gives -1; landed with a saved non-negative age clamps it to 0..TREE_TICKS;
        // landed without one gives TREE_TICKS so release can start right away.
        entityData.set(LANDING_AGE, landed ? data.contains("LandingAge") && data.getIntOr("LandingAge", -1) >= 0 ?
                Math.max(0, Math.min(LandingTransition.TREE_TICKS, data.getIntOr("LandingAge", LandingTransition.TREE_TICKS)))
                : LandingTransition.TREE_TICKS : -1);
        // Saved game times are not kept, so a loaded landed tree may release immediately.
        nextRelease = 0;
        owner = data.read("Owner", UUIDUtil.CODEC).orElse(null);
        parts.clear();
        for (Tag tag : data.getListOrEmpty("Parts")) {
            CompoundTag p = (CompoundTag) tag;
            List<ItemStack> drops = new ArrayList<>();
            for (Tag stack : p.getListOrEmpty("Drops"))
                WoodSave.item(registryAccess(), stack).ifPresent(drops::add);
            // Parts saved without voxels get a fresh volume cropped at the cut height if they are
            // base pieces, and none otherwise.
            parts.add(new Part(BlockPos.of(p.getLongOr("Offset", 0)), NbtUtils.readBlockState(
                    registryAccess().lookupOrThrow(Registries.BLOCK), p.getCompoundOrEmpty("State")),
                    p.getBooleanOr("Log", false), p.getBooleanOr("Base", false), drops,
                    p.contains("Voxels") ? new WoodVolume(p.getLongArray("Voxels").orElseGet(() -> new long[0])) :
                            p.getBooleanOr("Base", false) ? baseVolume(cutHeight) : null));
        }
        // Must run before the centre comparison below, because it replaces centerLocal.
        configure();

        // Unweighted mean of log centres, used when no usable centre was saved.
        Vec3 legacyCenter = Vec3.ZERO;
        int logCount = 0;
        for (Part part : parts) {
            if (part.log()) {
                legacyCenter = legacyCenter.add(part.offset().getX() + 0.5, part.offset().getY() + (part.base() ?
                        (cutHeight + 1) / 2 : 0.5), part.offset().getZ() + 0.5);
                logCount++;
            }
        }
        legacyCenter = logCount > 0 ? legacyCenter.scale(1.0 / logCount) : centerLocal;
        Vec3 savedCenter = data.contains("CenterLocal") ? readVector(data.getListOrEmpty("CenterLocal")) :
                legacyCenter;
        // A saved centre more than 64 blocks from the origin is treated as bad and replaced.
        if (savedCenter.lengthSqr() > 64 * 64.0) savedCenter = legacyCenter;
        loadBody(data);
        if (data.contains("Body")) {
            // If configure produced a different centre, the body is moved by the rotated
            // difference so the blocks stay where they were, the velocity gets angular × delta so
            // point velocities still match, and the hinge offset is kept pointing at the same
            // spot.
            Vec3 shift = centerLocal.subtract(savedCenter);
            Vec3 delta = body.rotate(shift);
            body.position = body.position.add(delta);
            body.velocity = body.velocity.add(body.angular.cross(delta));
            if (body.hingeOffset != null) body.hingeOffset = body.hingeOffset.subtract(shift);
            publish();
        }
        // Without a saved body, the pose is rebuilt from Direction, Angle and Velocity, taking the
        // entity position as the hinge pivot.
        if (!data.contains("Body")) {
            Vec3 pivot = position();
            Direction d = Direction.byName(data.getStringOr("Direction", ""));
            if (d == null || !d.getAxis().isHorizontal()) d = Direction.NORTH;
            float angle = data.getFloatOr("Angle", 0.0F);
            // Angle is clamped to 0..π with 0.3 for non-finite values; angular speed is clamped to
            // ±0.4.
            angle = Float.isFinite(angle) ? Math.max(0, Math.min(Mth.PI, angle)) : 0.3F;
            float angularSpeed = data.getFloatOr("Velocity", 0.0F);
            angularSpeed = Float.isFinite(angularSpeed) ? Math.max(-0.4F, Math.min(0.4F, angularSpeed)) : 0;
            Vec3 axis = new Vec3(d.getStepZ(), 0, -d.getStepX());
            body.orientation.rotationAxis(angle, (float) axis.x, 0, (float) axis.z);
            body.angular = axis.scale(angularSpeed);
            body.hingeOffset = new Vec3(0.5, cutHeight, 0.5).subtract(centerLocal);
            body.position = pivot.subtract(body.rotate(body.hingeOffset));
            // Trees tilted less than 0.36 stay hinged; beyond that the hinge is dropped.
            if (angle < 0.36F) body.hingePivot = pivot;
            else body.hingeOffset = null;
            // The cut block is recovered from the pivot, which sits at the cut block plus (0.5,
            // cutHeight, 0.5).
            BlockPos root = BlockPos.containing(pivot.add(-0.5, -cutHeight, -0.5));
            for (Part part : parts) if (part.base()) body.ignored.add(root.offset(part.offset()));
            publish();
        }
    }

    /**
     * Fresh volume cropped at the given cut height, for base parts saved without voxels.
     */
    private static WoodVolume baseVolume(float height)
    {
        WoodVolume volume = new WoodVolume();
        volume.crop(height, false);
        return volume;
    }

    /**
     * One block of the tree: offset from the cut block, state, whether it is a log or base log,
     * its rolled drops and the wood volume carried by base pieces.
     */
    public record Part(BlockPos offset, BlockState state, boolean log, boolean base, List<ItemStack> drops,
                       WoodVolume volume) { }
}
