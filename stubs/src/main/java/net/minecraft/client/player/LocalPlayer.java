// Stand-in for net.minecraft.client.player.LocalPlayer: the user's player on the client. It is paired with its
// ServerPlayer: what the user changes here (position, look, sneaking, selected slot) goes to the server, what the
// server changes (inventory, game mode, synched data, teleports) comes back, once per sync.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Unlike Minecraft's, this copies state straight to and from its paired ServerPlayer instead of
 * sending packets over a connection.
 */
public class LocalPlayer extends Player {
    private final ServerPlayer serverPlayer;
    private final ItemStack[] sentItems;
    private Vec3 lastPos;
    private float lastYRot, lastXRot;
    private boolean lastShift;
    private int lastSlot;

    /** Host: the client copy of serverPlayer (same id and profile), placed where it stands. */
    public LocalPlayer(final ClientLevel level, final ServerPlayer serverPlayer) {
        super(level, serverPlayer.getGameProfile());
        this.serverPlayer = serverPlayer;
        setId(serverPlayer.getId());
        sentItems = new ItemStack[serverPlayer.getInventory().getContainerSize()];
        java.util.Arrays.fill(sentItems, ItemStack.EMPTY);
        pull();
        final var values = serverPlayer.getEntityData().getNonDefaultValues();
        if (values != null) entityData.assignValues(values);
    }

    /** The server side of this player (what the connection would reach). */
    public ServerPlayer serverPlayer() { return serverPlayer; }

    /** Host: one exchange with the server, as the movement and container packets of a tick would do. */
    public void syncWithServer() {
        // The user's own changes go first, so the server's answer below already includes them.
        if (!position().equals(lastPos) || getYRot() != lastYRot || getXRot() != lastXRot) {
            serverPlayer.setPos(position());
            serverPlayer.setYRot(getYRot());
            serverPlayer.setXRot(getXRot());
            serverPlayer.setYHeadRot(getYRot());
        }
        if (isShiftKeyDown() != lastShift) serverPlayer.setShiftKeyDown(isShiftKeyDown());
        if (getInventory().getSelectedSlot() != lastSlot) serverPlayer.getInventory().setSelectedSlot(getInventory().getSelectedSlot());
        pull();
        final var dirty = serverPlayer.getEntityData().packDirty();
        if (dirty != null) entityData.assignValues(dirty);
        lastShift = isShiftKeyDown();
    }

    /** Takes the server's position, look, slot, game mode and changed inventory stacks. */
    private void pull() {
        if (!serverPlayer.position().equals(position()) || serverPlayer.getYRot() != getYRot()
                || serverPlayer.getXRot() != getXRot()) {
            absSnapTo(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ());
            setYRot(serverPlayer.getYRot());
            setXRot(serverPlayer.getXRot());
            setOldRot();
        }
        lastPos = position();
        lastYRot = getYRot();
        lastXRot = getXRot();
        if (gameMode() != serverPlayer.gameMode()) applyGameMode(serverPlayer.gameMode());
        final Inventory from = serverPlayer.getInventory(), to = getInventory();
        to.setSelectedSlot(from.getSelectedSlot());
        lastSlot = from.getSelectedSlot();
        // A slot is replaced only when the server's stack changed, so held stacks keep their identity. Stacks come as
        // the server player's tick broadcast them, so a change made after it arrives a tick later.
        for (int i = 0; i < sentItems.length; i++) {
            final ItemStack stack = serverPlayer.broadcastItem(i);
            if (!ItemStack.matches(stack, sentItems[i])) {
                sentItems[i] = stack.copy();
                to.setItem(i, stack.copy());
            }
        }
    }
}
