/*
 * Turns one saved legacy wood entity into loose logs on the server. The whole saved tag is kept as
 * it is: loadWood copies it and saveWood writes it back, so an entity that has not yet been
 * migrated reloads unchanged. Each tick, once the retry time has passed, every saved section
 * becomes one LooseLogEntity. Each log is placed and set moving from the shared rigid body. Every
 * log must spawn; if one fails, the ones already added are discarded and the next attempt comes 20
 * ticks later.
 */
package dev.elrerel.immersivetreechop.entity;

import dev.elrerel.immersivetreechop.storage.WoodSave;
import dev.elrerel.immersivetreechop.wood.WoodVolume;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** Legacy container kept only long enough to move its saved sections into loose logs. */
public final class LegacyWoodMigrationEntity extends PhysicalWoodEntity {
	/**
	 * Holds the full tag copied at load; it is cleared only after every log has spawned.
	 */
	private CompoundTag saved = new CompoundTag();
	/**
	 * Game time before which tick does nothing; loadWood resets it to 0 so the first server tick
	 * tries the migration.
	 */
	private long retryAt;

	public LegacyWoodMigrationEntity(EntityType<? extends LegacyWoodMigrationEntity> type, Level level) {
		super(type, level);
	}

	@Override
	public boolean isPickable() {
		return false;
	}

	@Override
	public boolean canBeCollidedWith(Entity other) {
		return false;
	}

	@Override
	public void tick() {
		if (level().isClientSide() || isRemoved() || level().getGameTime() < retryAt) return;
		// Set before any work, so a failed spawn waits 20 ticks before the next try.
		retryAt = level().getGameTime() + 20L;
		List<LooseLogEntity> output = new ArrayList<>();
		Vec3 center = readVector(saved.getListOrEmpty("CenterLocal"));
		UUID owner = saved.read("Owner", UUIDUtil.CODEC).orElse(null);
		for (Tag entry : saved.getListOrEmpty("Sections")) {
			CompoundTag section = (CompoundTag) entry;
			List<ItemStack> drops = new ArrayList<>();
			for (Tag stack : section.getListOrEmpty("Drops")) WoodSave.item(registryAccess(), stack).ifPresent(drops::add);
			WoodVolume volume = section.contains("Voxels")
				? new WoodVolume(section.getLongArray("Voxels").orElseGet(() -> new long[0]))
				: new WoodVolume();
			AABB bounds = null;
			// Union of all voxel boxes of the section; it stays null when the volume is empty.
			for (AABB box : volume.boxes()) bounds = bounds == null ? box : bounds.minmax(box);
			// A section with neither voxels nor drops yields no log. One with drops but no voxels
			// gets a 1 by 0.125 by 1 slab, so the log ends up 0.125 long.
			if (bounds == null && drops.isEmpty()) continue;
			if (bounds == null) bounds = new AABB(0.0, 0.0, 0.0, 1.0, 0.125, 1.0);
			BlockPos offset = BlockPos.of(section.getLongOr("Offset", 0L));
			// Local offset of the section from the saved centre, rotated into world space. For
			// example, box centre (0.5,0.5,0.5) with offset (0,2,0) and centre (0.5,1.5,0.5) gives
			// (0,1,0) before rotation.
			Vec3 delta = body.rotate(bounds.getCenter().add(Vec3.atLowerCornerOf(offset)).subtract(center));
			BlockState wood = NbtUtils.readBlockState(registryAccess().lookupOrThrow(Registries.BLOCK), section.getCompoundOrEmpty("Wood"));
			Quaternionf rotation = new Quaternionf(body.orientation);
			if (wood.hasProperty(RotatedPillarBlock.AXIS)) {
				// Loose logs store Y-axis wood, so X-axis wood is turned -90° about Z and Z-axis
				// wood +90° about X to keep the grain direction.
				if (wood.getValue(RotatedPillarBlock.AXIS) == Direction.Axis.X) rotation.rotateZ(-Mth.HALF_PI);
				else if (wood.getValue(RotatedPillarBlock.AXIS) == Direction.Axis.Z) rotation.rotateX(Mth.HALF_PI);
			}
			// Initial velocity is the rigid-body point velocity, linear plus angular cross offset.
			output.add(LooseLogEntity.create(level(), wood, drops, body.position.add(delta), rotation,
				body.velocity.add(body.angular.cross(delta)), body.angular, (float) bounds.getYsize(), owner));
		}
		List<LooseLogEntity> inserted = new ArrayList<>();
		for (LooseLogEntity log : output) {
			// All or nothing: a single failed add removes the logs already spawned and keeps the
			// saved data for the retry.
			if (!level().addFreshEntity(log)) { inserted.forEach(Entity::discard); return; }
			inserted.add(log);
		}
		saved = new CompoundTag();
		discard();
	}

	@Override
	protected void saveWood(CompoundTag tag) {
		tag.merge(saved.copy());
		saveBody(tag);
	}

	@Override
	protected void loadWood(CompoundTag tag) {
		saved = tag.copy();
		loadBody(tag);
		retryAt = 0L;
	}
}
