// Stand-in for NeoForge's IPayloadContext: what a payload handler knows about its delivery.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The receiving side's player: the sender on the server, the local player on the client. */
    Player player();

    /** Runs the task on the receiving side's main thread; here that is at once. */
    CompletableFuture<Void> enqueueWork(Runnable task);
}
