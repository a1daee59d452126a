// Stand-in for NeoForge's PlayerInteractEvent: a player acting on a block with a hand.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class PlayerInteractEvent extends PlayerEvent {
    private final InteractionHand hand;
    private final BlockPos pos;
    private final Direction face;

    protected PlayerInteractEvent(final Player player, final InteractionHand hand, final BlockPos pos, final Direction face) {
        super(player);
        this.hand = hand;
        this.pos = pos;
        this.face = face;
    }

    public InteractionHand getHand() { return hand; }
    public ItemStack getItemStack() { return getEntity().getItemInHand(hand); }
    public BlockPos getPos() { return pos; }
    public Level getLevel() { return getEntity().level(); }

    /**
     * Posted when a player starts (or keeps) hitting a block, on the client and on the server;
     * cancelling it stops the block from being mined.
     */
    public static class LeftClickBlock extends PlayerInteractEvent implements ICancellableEvent {
        /**
         * The action is stored but has no getter here, unlike NeoForge, where getAction() returns
         * it.
         */
        private final Action action;

        public LeftClickBlock(final Player player, final BlockPos pos, final Direction face, final Action action) {
            super(player, InteractionHand.MAIN_HAND, pos, face);
            this.action = action;
        }

        public enum Action { START, STOP, ABORT, CLIENT_HOLD }
    }
}
