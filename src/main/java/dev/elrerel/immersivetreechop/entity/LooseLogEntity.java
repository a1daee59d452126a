/*
 * A loose log simulated as a rigid box. On the server it despawns into item entities, pulls itself
 * toward players who can collect it, and hands over its drops. Players can nudge it while
 * sneaking, take it by hand, or break it with an axe. Logs made by fromTree follow
 * LandingTransition timing for width, pickup delay and early immunity. Spawn data and the NBT tag
 * carry the same state, with values clamped on read. release is the only path that turns drops
 * into item entities. If any item spawn fails, the log stays pending and tick retries the release.
 */
package dev.elrerel.immersivetreechop.entity;

import dev.elrerel.immersivetreechop.ImmersiveTreeChop;
import dev.elrerel.immersivetreechop.animation.LandingTransition;
import dev.elrerel.immersivetreechop.physics.OrientedBox;
import dev.elrerel.immersivetreechop.physics.SafeRay;
import dev.elrerel.immersivetreechop.server.Chopping;
import dev.elrerel.immersivetreechop.storage.WoodSave;
import dev.elrerel.immersivetreechop.wood.WoodVolume;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundTakeItemEntityPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.IEntityWithComplexSpawn;

import org.joml.Quaternionf;

public final class LooseLogEntity extends PhysicalWoodEntity implements IEntityWithComplexSpawn {
	/**
	 * Radius used when the log is not a tree handoff.
	 */
	public static final double HALF_WIDTH = 0.46;
	/**
	 * Greatest distance from the log's nearest surface point to a player's pickup target at which
	 * attraction happens.
	 */
	public static final double ATTRACTION_RANGE = 2.5;
	public static final double PICKUP_RANGE = 0.65;
	/**
	 * Ticks of age before pickup or attraction is allowed for ordinary logs.
	 */
	public static final int PICKUP_DELAY = 12;
	/**
	 * Set only by fromTree. It switches width and pickup delay to LandingTransition and blocks
	 * interaction and damage for the first SEGMENT_TICKS.
	 */
	private boolean treeHandoff;
	private float barkOffset;
	private WoodVolume cutVolume;

	private BlockState wood = Blocks.OAK_LOG.defaultBlockState();
	private final List<ItemStack> drops = new ArrayList<>();
	private int age;
	private float length = 1F;
	private UUID owner;
	/**
	 * Long.MIN_VALUE means no nudge has happened yet, so the cooldown does not apply.
	 */
	private long lastNudge = Long.MIN_VALUE;
	private long nextRelease;
	/**
	 * Set by release and cleared only on success; while it is set, tick retries the release each
	 * time game time reaches nextRelease.
	 */
	private boolean pendingRelease;

	public LooseLogEntity(EntityType<? extends LooseLogEntity> type, Level level) {
		super(type, level);
		configure();
	}

	private void configure() {
		// Clamps length to 0.125–3, and non-finite values become 1. For example, 5 becomes 3.
		length = Float.isFinite(length) ? Math.max(0.125F, Math.min(3F, length)) : 1F;
		double radius = halfWidth(0F);
		// Half-extents are radius, length/2, radius, and mass is 4 per unit length. Length 1 gives
		// a half-height of 0.5 and a mass of 4.
		body.box(new Vec3(radius, length / 2.0, radius), 4.0F * length);
		body.restitution = 0.14;
		body.friction = 0.68;
	}

	public static LooseLogEntity create(Level level, BlockState wood, List<ItemStack> drops, Vec3 center, Direction facing, UUID owner) {
		// Yaw from the facing, then pitched 90° about X so the log's Y axis lies flat, with a
		// small push of 0.08 horizontally and 0.02 up.
		return create(level, wood, drops, center,
			new Quaternionf().rotateY((float) Math.toRadians(-facing.toYRot())).rotateX(Mth.HALF_PI),
			new Vec3(facing.getStepX() * 0.08, 0.02, facing.getStepZ() * 0.08), Vec3.ZERO, 1F, owner);
	}

	public static LooseLogEntity create(Level level, BlockState wood, List<ItemStack> drops, Vec3 center,
			Quaternionf orientation, Vec3 velocity, Vec3 angular, float length, UUID owner) {
		LooseLogEntity log = new LooseLogEntity(ImmersiveTreeChop.LOOSE_LOG.get(), level);
		// Wood is stored upright; the body orientation carries the actual rotation.
		log.wood = wood.hasProperty(RotatedPillarBlock.AXIS)
			? wood.setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y) : wood;
		log.length = length;
		log.owner = owner;
		log.configure();
		drops.forEach(stack -> log.drops.add(stack.copy()));
		log.body.position = center;
		log.body.orientation.set(orientation);
		log.body.velocity = velocity;
		log.body.angular = angular;
		// Published only after the body state is set, so the synced state matches.
		log.publish();
		return log;
	}

	/** Creates a log handed off from a tree, keeping its bark offset and cut volume. */
	public static LooseLogEntity fromTree(Level level, BlockState wood, List<ItemStack> drops, Vec3 center,
			Quaternionf orientation, Vec3 velocity, Vec3 angular, float length, UUID owner, float barkOffset,
			WoodVolume volume) {
		LooseLogEntity log = create(level, wood, drops, center, orientation, velocity, angular, length, owner);
		log.treeHandoff = true;
		// Clamped to 0–0.96875, and non-finite values become 0.
		log.barkOffset = Float.isFinite(barkOffset) ? Math.max(0F, Math.min(0.96875F, barkOffset)) : 0F;
		log.cutVolume = volume == null ? null : volume.copy();
		// Reconfigured because halfWidth now follows LandingTransition.
		log.configure();
		log.publish();
		return log;
	}

	public boolean treeHandoff() { return treeHandoff; }
	public float barkOffset() { return barkOffset; }
	public WoodVolume cutVolume() { return cutVolume; }

	public double halfWidth(float partialTick) {
		return treeHandoff ? LandingTransition.halfWidth(age + partialTick) : HALF_WIDTH;
	}

	private int pickupDelay() {
		return treeHandoff ? LandingTransition.PICKUP_TICKS : PICKUP_DELAY;
	}

	public BlockState wood() { return wood; }
	public List<ItemStack> drops() { return Collections.unmodifiableList(drops); }
	public float length() { return length; }
	public UUID owner() { return owner; }

	@Override
	public boolean isPickable() { return true; }

	@Override
	public boolean canBeCollidedWith(Entity other) { return false; }

	@Override
	public void tick() {
		super.tick();
		age++;
		// During the transition the width changes with age, so the collision box is rebuilt each
		// tick.
		if (treeHandoff && age <= LandingTransition.SEGMENT_TICKS) configure();
		if (level().isClientSide()) return;
		// Despawn into items when a release is pending, after 6000 ticks, or 16 blocks below the
		// world floor; nextRelease throttles retries.
		if (pendingRelease || age >= 6000 || getY() < level().getMinY() - 16) {
			if (level().getGameTime() >= nextRelease) release();
			return;
		}
		if (age < pickupDelay() || !settledEnough()) return;
		List<Player> players = level().getEntitiesOfClass(Player.class, getBoundingBox().inflate(ATTRACTION_RANGE), this::canCollect);
		// Closest player first, measured from the log's nearest point; the loop stops at the first
		// attraction or pickup that succeeds.
		players.sort(Comparator.comparingDouble(player -> nearestPoint(pickupTarget(player)).distanceToSqr(pickupTarget(player))));
		for (Player player : players) if (attractTo(player) || isRemoved()) return;
	}

	private boolean settledEnough() {
		// A squared speed below 4 means a speed under 2 blocks per tick.
		return body.sleeping || body.contact || body.velocity.lengthSqr() < 4.0;
	}

	private boolean canCollect(Player player) {
		return player.isAlive() && !player.isSpectator() && !player.isShiftKeyDown()
			&& hasInventorySpace(player);
	}

	private Vec3 pickupTarget(Player player) {
		return player.position().add(0, 0.65, 0);
	}

	private Vec3 nearestPoint(Vec3 target) {
		return OrientedBox.of(body, body.shapes.getFirst()).closest(target);
	}

	/**
	 * Creative players always qualify. Otherwise a drop fits an empty main slot or a matching
	 * stack below its cap. The offhand counts only when it already holds a matching stack, and no
	 * drops means no space.
	 */
	private boolean hasInventorySpace(Player player) {
		if (drops.isEmpty()) return false;
		if (player.getAbilities().instabuild) return true;
		for (ItemStack stack : drops) {
			if (stack.isEmpty()) continue;
			for (ItemStack slot : player.getInventory().getNonEquipmentItems()) {
				if (slot.isEmpty() || ItemStack.isSameItemSameComponents(slot, stack)
					&& slot.getCount() < Math.min(slot.getMaxStackSize(), player.getInventory().getMaxStackSize())) return true;
			}
			for (ItemStack slot : List.of(player.getOffhandItem())) {
				if (!slot.isEmpty() && ItemStack.isSameItemSameComponents(slot, stack)
					&& slot.getCount() < Math.min(slot.getMaxStackSize(), player.getInventory().getMaxStackSize())) return true;
			}
		}
		return false;
	}

	public boolean attractTo(Player player) {
		if (level().isClientSide() || isRemoved() || pendingRelease || player.level() != level() || age < pickupDelay()
			|| !settledEnough() || !canCollect(player)) return false;
		Vec3 target = pickupTarget(player);
		Vec3 nearest = nearestPoint(target);
		// Both range and line of sight use the nearest surface point, not the body centre.
		if (nearest.distanceTo(target) > ATTRACTION_RANGE || !SafeRay.loaded(level(), target, nearest)) return false;
		BlockHitResult blocker = level().clip(new ClipContext(target, nearest, ClipContext.Block.COLLIDER,
			ClipContext.Fluid.NONE, player));
		// Blocked when a block is hit closer than the nearest point; the 1.0e-4 margin ignores a
		// hit on that same surface.
		if (blocker.getType() == HitResult.Type.BLOCK
			&& target.distanceToSqr(blocker.getLocation()) + 1.0e-4 < target.distanceToSqr(nearest)) return false;
		if (nearest.distanceTo(target) <= PICKUP_RANGE) {
			// Any leftover drops stay on the log, so a full pickup discards it with the take
			// animation and a partial one only plays a sound.
			int moved = transferInventory(player);
			if (moved <= 0) return false;
			if (drops.isEmpty()) {
				((ServerLevel) level()).getChunkSource().sendToTrackingPlayers(this,
					new ClientboundTakeItemEntityPacket(getId(), player.getId(), moved));
				discard();
			} else level().playSound(null, player.blockPosition(), SoundEvents.ITEM_PICKUP,
				SoundSource.PLAYERS, 0.3F, 1.1F + (level().getRandom().nextFloat() * 0.3F));
			return true;
		}
		Vec3 toward = target.subtract(body.position);
		double distance = toward.length();
		if (distance <= 1.0e-5) return false;
		body.wake();
		// Target speed is min(5, 0.8 + gap × 2.5) toward the player; a gap of 1.0 gives 3.3. It is
		// blended 65% old velocity and 35% target.
		Vec3 desired = toward.scale(Math.min(5.0, 0.8 + nearest.distanceTo(target) * 2.5) / distance);
		body.velocity = body.velocity.scale(0.65).add(desired.scale(0.35));
		body.limit();
		return true;
	}

	/**
	 * Gives copies to the inventory, which shrinks each copy by what it accepts; the leftovers
	 * replace the drops, and the return value is the total count moved.
	 */
	private int transferInventory(Player player) {
		int moved = 0;
		List<ItemStack> remaining = new ArrayList<>();
		for (ItemStack source : drops) {
			ItemStack stack = source.copy();
			int before = stack.getCount();
			player.getInventory().add(stack);
			moved += before - stack.getCount();
			if (!stack.isEmpty()) remaining.add(stack);
		}
		drops.clear();
		drops.addAll(remaining);
		return moved;
	}

	/**
	 * Ray from the eye along the look direction out to interaction range. It yields the hit on
	 * this log unless a block or another pickable entity is hit first. Other wood entities use
	 * their own rayHit, and entities on the player's own vehicle that riders cannot interact with
	 * are skipped.
	 */
	public Optional<Vec3> interactionPoint(Player player) {
		if (player.level() != level() || !player.isAlive() || player.isSpectator() || !player.mayBuild()
			|| level() instanceof ServerLevel server && !player.mayInteract(server, blockPosition())) return Optional.empty();
		if (isRemoved() || !player.isWithinEntityInteractionRange(this, 0)) return Optional.empty();
		Vec3 eye = player.getEyePosition();
		Vec3 end = eye.add(player.getLookAngle().scale(player.entityInteractionRange()));
		if (!SafeRay.loaded(level(), eye, end)) return Optional.empty();
		Optional<Vec3> hit = rayHit(eye, end);
		if (hit.isEmpty()) return hit;
		BlockHitResult blocker = level().clip(new ClipContext(eye, hit.get(), ClipContext.Block.COLLIDER,
			ClipContext.Fluid.NONE, player));
		if (blocker.getType() == HitResult.Type.BLOCK && eye.distanceToSqr(blocker.getLocation()) + 1.0e-4 < eye.distanceToSqr(hit.get())) return Optional.empty();
		double distance = eye.distanceToSqr(hit.get());
		for (Entity entity : level().getEntities(player, new AABB(eye, hit.get()).inflate(1), entity ->
			entity != this && entity.isPickable() && !entity.isSpectator())) {
			if (entity.getRootVehicle() == player.getRootVehicle() && !entity.canRiderInteract()) continue;
			AABB expanded = entity.getBoundingBox().inflate(entity.getPickRadius());
			Optional<Vec3> candidate = entity instanceof PhysicalWoodEntity wood ? wood.rayHit(eye, hit.get())
				: expanded.contains(eye) ? Optional.of(eye) : expanded.clip(eye, hit.get());
			if (candidate.isPresent() && eye.distanceToSqr(candidate.get()) + 1.0e-5 < distance) return Optional.empty();
		}
		return hit;
	}

	public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
		return interact(player, hand);
	}

	public InteractionResult interact(Player player, InteractionHand hand) {
		if (hand != InteractionHand.MAIN_HAND || isRemoved() || treeHandoff && age < LandingTransition.SEGMENT_TICKS)
			return InteractionResult.PASS;
		// The client reports SUCCESS; all checks and effects run on the server.
		if (level().isClientSide()) return InteractionResult.SUCCESS;
		Optional<Vec3> contact = interactionPoint(player);
		if (contact.isEmpty()) return InteractionResult.PASS;
		if (player.isShiftKeyDown()) {
			long now = level().getGameTime();
			// Nudges are limited to one per 8 ticks; extra clicks are consumed with no effect.
			if (lastNudge != Long.MIN_VALUE && now - lastNudge < 8) return InteractionResult.CONSUME;
			lastNudge = now;
			Vec3 direction = player.getLookAngle().multiply(1, 0, 1);
			// Fallbacks for a vertical look: first the direction from player to log, then +X.
			if (direction.lengthSqr() < 1.0e-6) direction = position().subtract(player.position()).multiply(1, 0, 1);
			if (direction.lengthSqr() < 1.0e-6) direction = new Vec3(1, 0, 0);
			body.wake();
			// Horizontal push of mass × 0.130 plus lift of mass × 0.015, applied at the hit point
			// so it can spin the log. Mass 4 gives 0.52 and 0.06.
			Vec3 impulse = direction.normalize().scale(body.mass * 0.130).add(0, body.mass * 0.015, 0);
			body.impulse(impulse, contact.get());
			body.limit();
			publish();
			level().playSound(null, blockPosition(), SoundEvents.WOOD_STEP, SoundSource.BLOCKS, 0.65F, 0.8F);
			return InteractionResult.CONSUME;
		}
		// A plain click gives the player what fits, and whatever is left drops as items.
		transferInventory(player);
		release();
		return InteractionResult.CONSUME;
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		if (level().isClientSide() || isRemoved() || treeHandoff && age < LandingTransition.SEGMENT_TICKS) return false;
		// Only a player holding an axe with a clear ray can break it; the axe loses durability
		// only if release succeeded.
		if (!(source.getEntity() instanceof Player player) || !Chopping.axe(player.getMainHandItem())
			|| interactionPoint(player).isEmpty() || !release()) return false;
		player.getMainHandItem().hurtAndBreak(1, player, EquipmentSlot.MAINHAND);
		return true;
	}

	private boolean release() {
		if (isRemoved()) return false;
		// Marked pending before spawning, so a failed spawn leaves tick to retry 20 ticks later.
		pendingRelease = true;
		nextRelease = level().getGameTime() + 20L;
		List<ItemEntity> spawned = new ArrayList<>();
		for (ItemStack stack : drops) {
			ItemEntity item = new ItemEntity(level(), getX(), getY(), getZ(), stack.copy());
			item.setDefaultPickUpDelay();
			item.setDeltaMovement(body.velocity.add(0, 0.06, 0));
			// All or nothing: items already spawned are removed and the drops stay for the retry.
			if (!level().addFreshEntity(item)) {
				spawned.forEach(Entity::discard);
				return false;
			}
			spawned.add(item);
		}
		drops.clear();
		pendingRelease = false;
		discard();
		return true;
	}

	@Override
	public void writeSpawnData(RegistryFriendlyByteBuf buffer) {
		// Field order must match readSpawnData exactly.
		buffer.writeVarInt(Block.getId(wood));
		buffer.writeFloat(length);
		buffer.writeBoolean(treeHandoff);
		buffer.writeFloat(barkOffset);
		// Age is capped at SEGMENT_TICKS, since the client only needs the transition progress.
		buffer.writeVarInt(Math.min(age, LandingTransition.SEGMENT_TICKS));
		buffer.writeBoolean(cutVolume != null);
		if (cutVolume != null) buffer.writeLongArray(cutVolume.data());
	}

	@Override
	public void readSpawnData(RegistryFriendlyByteBuf buffer) {
		wood = Block.stateById(buffer.readVarInt());
		length = buffer.readFloat();
		treeHandoff = buffer.readBoolean();
		barkOffset = buffer.readFloat();
		// The same clamp as fromTree, applied to received values.
		barkOffset = Float.isFinite(barkOffset) ? Math.max(0F, Math.min(0.96875F, barkOffset)) : 0F;
		age = Math.max(0, Math.min(LandingTransition.SEGMENT_TICKS, buffer.readVarInt()));
		cutVolume = buffer.readBoolean() ? new WoodVolume(buffer.readLongArray()) : null;
		configure();
	}

	@Override
	protected void saveWood(CompoundTag tag) {
		tag.put("Wood", NbtUtils.writeBlockState(wood));
		tag.putInt("Age", age);
		tag.putFloat("Length", length);
		tag.putBoolean("TreeHandoff", treeHandoff);
		tag.putFloat("BarkOffset", barkOffset);
		if (cutVolume != null) tag.putLongArray("CutVoxels", cutVolume.data());
		tag.putBoolean("PendingRelease", pendingRelease);
		if (owner != null) tag.store("Owner", UUIDUtil.CODEC, owner);
		ListTag items = new ListTag();
		for (ItemStack stack : drops) items.add(WoodSave.item(stack, registryAccess()));
		tag.put("Drops", items);
		saveBody(tag);
	}

	@Override
	protected void loadWood(CompoundTag tag) {
		wood = NbtUtils.readBlockState(registryAccess().lookupOrThrow(Registries.BLOCK), tag.getCompoundOrEmpty("Wood"));
		age = tag.getIntOr("Age", 0);
		treeHandoff = tag.getBooleanOr("TreeHandoff", false);
		barkOffset = tag.getFloatOr("BarkOffset", 0F);
		barkOffset = Float.isFinite(barkOffset) ? Math.max(0F, Math.min(0.96875F, barkOffset)) : 0F;
		cutVolume = tag.contains("CutVoxels")
			? new WoodVolume(tag.getLongArray("CutVoxels").orElseGet(() -> new long[0])) : null;
		pendingRelease = tag.getBooleanOr("PendingRelease", false);
		// Reset to 0 so a pending release retries on the first tick after loading.
		nextRelease = 0L;
		// A missing Length means 1; configure then clamps whatever was stored.
		length = tag.contains("Length") ? tag.getFloatOr("Length", 0F) : 1F;
		owner = tag.read("Owner", UUIDUtil.CODEC).orElse(null);
		configure();
		loadBody(tag);
		// Without a saved body, the orientation is rebuilt from the entity yaw, lying flat as in
		// the facing-based create.
		if (!tag.contains("Body")) {
			body.orientation.rotateY((float) Math.toRadians(-getYRot())).rotateX(Mth.HALF_PI);
		}
		drops.clear();
		for (Tag entry : tag.getListOrEmpty("Drops")) WoodSave.item(registryAccess(), entry).ifPresent(drops::add);
	}
}
