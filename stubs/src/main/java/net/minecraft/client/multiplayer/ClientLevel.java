// Stand-in for net.minecraft.client.multiplayer.ClientLevel: the client's copy of a server level. It follows the
// server as the integrated server's packets would: changed blocks and block entity update tags, entities created by
// type with their spawn data, synched data and positions, all applied when the server tick ends.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.IEntityWithComplexSpawn;
import net.neoforged.neoforge.network.connection.ConnectionType;

public class ClientLevel extends Level implements BlockAndTintGetter {
    private final Minecraft minecraft;
    private final Level server;
    /** Positions whose block or block entity changed on the server since the last sync. */
    private final Set<BlockPos> dirtyBlocks = new LinkedHashSet<>();
    /** Server entity -> its client copy and what was last sent of its position. */
    private final Map<Entity, Tracked> tracked = new IdentityHashMap<>();
    private final Level.Listener listener = new Level.Listener() {
        @Override
        public void blockChanged(final BlockPos pos, final BlockState old, final BlockState now) {
            dirtyBlocks.add(pos.immutable());
        }

        @Override
        public void blockUpdated(final BlockPos pos, final BlockState old, final BlockState now) {
            dirtyBlocks.add(pos.immutable());
        }
    };

    private static final class Tracked {
        final Entity client;
        Vec3 pos;
        float yRot, xRot;

        Tracked(final Entity client, final Entity server) {
            this.client = client;
            pos = server.position();
            yRot = server.getYRot();
            xRot = server.getXRot();
        }
    }

    /** Host: a client copy of the server level; every block and block entity is copied now. */
    public ClientLevel(final Minecraft minecraft, final Level server) {
        super(server.dimension(), server.registryAccess(), true);
        this.minecraft = minecraft;
        this.server = server;
        setGameTime(server.getGameTime());
        dirtyBlocks.addAll(server.blocks().keySet());
        server.addListener(listener);
    }

    /** Host: stops following the server (leaving the game). */
    public void disconnect() { server.removeListener(listener); }

    /** Host: puts the local player into the level. */
    public void addPlayer(final LocalPlayer player) {
        entities.add(player);
        tracked.put(player.serverPlayer(), new Tracked(player, player.serverPlayer()));
    }

    public Iterable<Entity> entitiesForRendering() { return getAllEntities(); }

    /** The block entities of the level, for drawing. */
    public List<BlockEntity> blockEntities() {
        final List<BlockEntity> found = new ArrayList<>();
        for (final BlockPos pos : blocks().keySet()) {
            final BlockEntity be = getBlockEntity(pos);
            if (be != null) found.add(be);
        }
        return found;
    }

    /** Shade of the four sides and top/bottom; the stand-in uses the default shading. */
    public BlockAndTintGetter cardinalLighting() { return this; }

    @Override
    public void addParticle(final ParticleOptions particle, final double x, final double y, final double z,
                            final double dx, final double dy, final double dz) {
        minecraft.particleEngine.createParticle(particle, x, y, z, dx, dy, dz);
    }

    // ---- ticking ----

    /** One client tick of the entities: each ticks (remote players ease toward their server position). */
    public void tickEntities() {
        gameTime++;
        for (final Entity entity : getAllEntities()) {
            if (!entity.isRemoved()) entity.tick();
        }
        removeRemovedEntities();
    }

    // ---- following the server ----

    /** Host: applies what changed on the server since the last call (the packets of one server tick). */
    public void syncFromServer() {
        setGameTime(Math.max(getGameTime(), server.getGameTime()));
        syncBlocks();
        syncEntities();
    }

    private void syncBlocks() {
        final List<BlockPos> changed = List.copyOf(dirtyBlocks);
        dirtyBlocks.clear();
        for (final BlockPos pos : changed) {
            final BlockState state = server.getBlockState(pos);
            final boolean replaced = getBlockState(pos) != state;
            setBlock(pos, state, 3);
            final BlockEntity source = server.getBlockEntity(pos);
            final BlockEntity copy = getBlockEntity(pos);
            if (source == null || copy == null) continue;
            // A new block entity gets the chunk's update tag; an existing one the update packet, if any.
            CompoundTag tag = null;
            if (!replaced && source.getUpdatePacket() instanceof ClientboundBlockEntityDataPacket packet) tag = packet.getTag();
            if (tag == null) tag = source.getUpdateTag(registryAccess());
            copy.handleUpdateTag(TagValueInput.create(ProblemReporter.DISCARDING, registryAccess(), tag));
        }
    }

    private void syncEntities() {
        final List<Entity> present = server.getAllEntities();
        final Set<Entity> alive = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
        for (final Entity source : present) {
            if (source.isRemoved()) continue;
            alive.add(source);
            final Tracked t = tracked.get(source);
            if (t == null) {
                spawn(source);
            } else if (t.client instanceof LocalPlayer local) {
                local.syncWithServer();
            } else {
                update(source, t);
            }
        }
        for (final var entry : List.copyOf(tracked.entrySet())) {
            if (alive.contains(entry.getKey()) || entry.getValue().client instanceof LocalPlayer) continue;
            entry.getValue().client.discard();
            tracked.remove(entry.getKey());
        }
        removeRemovedEntities();
    }

    /** Creates the client copy by type, as a spawn packet does: ids, position, spawn data, then synched data. */
    private void spawn(final Entity source) {
        final Entity copy = source instanceof Player player
                ? new RemotePlayer(this, player.getGameProfile())
                : source.getType().create(this, EntitySpawnReason.LOAD);
        if (copy == null) return;
        copy.setId(source.getId());
        copy.setUUID(source.getUUID());
        copy.absSnapTo(source.getX(), source.getY(), source.getZ());
        copy.setYRot(source.getYRot());
        copy.setXRot(source.getXRot());
        copy.setOldRot();
        copy.setDeltaMovement(source.getDeltaMovement());
        if (source instanceof IEntityWithComplexSpawn writer && copy instanceof IEntityWithComplexSpawn reader) {
            final RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess(),
                    ConnectionType.NEOFORGE);
            writer.writeSpawnData(buf);
            reader.readSpawnData(buf);
        }
        source.getEntityData().packDirty();
        final var values = source.getEntityData().getNonDefaultValues();
        if (values != null) copy.getEntityData().assignValues(values);
        copyEquipment(source, copy);
        if (!addFreshEntity(copy)) return;
        tracked.put(source, new Tracked(copy, source));
    }

    /** One tick of updates: changed synched data, the position when it moved, velocity, held items. */
    private void update(final Entity source, final Tracked t) {
        final var dirty = source.getEntityData().packDirty();
        if (dirty != null) t.client.getEntityData().assignValues(dirty);
        // Position and angles are compared and sent exactly; vanilla packets send rotation as a
        // byte.
        if (!source.position().equals(t.pos) || source.getYRot() != t.yRot || source.getXRot() != t.xRot) {
            t.pos = source.position();
            t.yRot = source.getYRot();
            t.xRot = source.getXRot();
            t.client.moveOrInterpolateTo(t.pos, t.yRot, t.xRot);
        }
        t.client.setDeltaMovement(source.getDeltaMovement());
        copyEquipment(source, t.client);
    }

    private static void copyEquipment(final Entity source, final Entity copy) {
        if (!(source instanceof LivingEntity from) || !(copy instanceof LivingEntity to)) return;
        // Only the two hands are copied; vanilla's equipment packet also carries the armour slots.
        for (final EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND}) {
            if (!ItemStack.matches(from.getItemBySlot(slot), to.getItemBySlot(slot)))
                to.setItemSlot(slot, from.getItemBySlot(slot).copy());
        }
    }

    /** The client copy of a server entity, or null. */
    public Entity mirrorOf(final Entity serverEntity) {
        final Tracked t = tracked.get(serverEntity);
        return t == null ? null : t.client;
    }
}
