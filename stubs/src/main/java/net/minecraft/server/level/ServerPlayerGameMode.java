// Stand-in for net.minecraft.server.level.ServerPlayerGameMode: a player breaking a block as the game does.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

public class ServerPlayerGameMode {
    private final ServerPlayer player;

    public ServerPlayerGameMode(final ServerPlayer player) { this.player = player; }

    /**
     * Posts BreakBlockEvent; if cancelled nothing changes. Else the block becomes air and, unless
     * the player is creative, its loot drops (rolled with the held tool). True if it broke.
     */
    public boolean destroyBlock(final BlockPos pos) {
        final ServerLevel level = player.level();
        final BlockState state = level.getBlockState(pos);
        if (state.isAir() || player.isSpectator() || !player.mayBuild()) return false;
        if (NeoForge.EVENT_BUS.post(new BreakBlockEvent(level, pos, state, player)).isCanceled()) return false;
        final BlockEntity blockEntity = level.getBlockEntity(pos);
        // Unlike the game, the held tool takes no wear from the break; this copy only rolls the
        // loot.
        final ItemStack tool = player.getMainHandItem().copy();
        if (!level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3)) return false;
        if (player.isCreative()) return true;
        for (final ItemStack drop : Block.getDrops(state, level, pos, blockEntity, player, tool)) {
            if (!drop.isEmpty()) level.addFreshEntity(new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, drop));
        }
        return true;
    }
}
