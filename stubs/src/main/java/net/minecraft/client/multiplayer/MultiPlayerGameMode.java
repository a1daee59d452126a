// Stand-in for net.minecraft.client.multiplayer.MultiPlayerGameMode: the client's block mining and attacks; each
// action is also done for the paired server player, as the action packets would make the server do.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private final ServerPlayer serverPlayer;
    private final ServerPlayerGameMode serverGameMode;
    private BlockPos destroyBlockPos;
    private float destroyProgress;
    private boolean isDestroying;

    public MultiPlayerGameMode(final Minecraft minecraft, final ServerPlayer serverPlayer) {
        this.minecraft = minecraft;
        this.serverPlayer = serverPlayer;
        this.serverGameMode = new ServerPlayerGameMode(serverPlayer);
    }

    public boolean isDestroying() { return isDestroying; }

    /**
     * Starts mining: LeftClickBlock(START) is posted on the client, then for the server player (the START packet).
     * A cancel on either side starts nothing. In creative the block breaks at once.
     */
    public boolean startDestroyBlock(final BlockPos pos, final Direction face) {
        final Player player = minecraft.player;
        if (player.isSpectator() || !player.mayBuild()) return false;
        if (isDestroying && pos.equals(destroyBlockPos)) return true;
        stopDestroyBlock();
        final var client = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos, face,
                PlayerInteractEvent.LeftClickBlock.Action.START));
        final var server = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(serverPlayer, pos, face,
                PlayerInteractEvent.LeftClickBlock.Action.START));
        if (client.isCanceled() || server.isCanceled()) return false;
        if (player.isCreative()) {
            serverGameMode.destroyBlock(pos);
            return true;
        }
        isDestroying = true;
        destroyBlockPos = pos.immutable();
        destroyProgress = 0.0F;
        return true;
    }

    /** A tick of holding the key: adds this tick's mining progress; at 1 the server player breaks the block. */
    public boolean continueDestroyBlock(final BlockPos pos, final Direction face) {
        if (!isDestroying || !pos.equals(destroyBlockPos)) return startDestroyBlock(pos, face);
        final BlockState state = minecraft.level.getBlockState(pos);
        if (state.isAir()) {
            stopDestroyBlock();
            return false;
        }
        final float hardness = state.getDestroySpeed(minecraft.level, pos);
        if (hardness < 0) return true;
        // This always divides by 30. Vanilla divides by 100 when the item is not the right tool,
        // and also applies effects and penalties.
        destroyProgress += hardness == 0 ? 1.0F : minecraft.player.getMainHandItem().getDestroySpeed(state) / hardness / 30.0F;
        if (destroyProgress >= 1.0F) {
            isDestroying = false;
            destroyProgress = 0.0F;
            serverGameMode.destroyBlock(pos);
        }
        return true;
    }

    /** Stops mining (the ABORT packet): the progress is dropped. */
    public void stopDestroyBlock() {
        isDestroying = false;
        destroyProgress = 0.0F;
        destroyBlockPos = null;
    }

    /** Attacks an entity: the server player hurts the server's copy of it. */
    public void attack(final Player player, final Entity target) {
        final Entity serverTarget = serverPlayer.level().getEntity(target.getId());
        if (serverTarget == null || serverTarget == serverPlayer) return;
        // Always deals 1 damage; vanilla uses the player's attack damage, weapon and enchantments.
        serverTarget.hurtServer(serverPlayer.level(), serverPlayer.damageSources().playerAttack(serverPlayer), 1.0F);
    }
}
