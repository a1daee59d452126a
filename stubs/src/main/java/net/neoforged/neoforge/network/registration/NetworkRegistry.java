// Stand-in for NeoForge's NetworkRegistry: keeps the registered payloads and delivers one to the
// other side by encoding it with its codec, decoding it again and running its handler; it records
// each delivered payload (as decoded) for the host to read.
package net.neoforged.neoforge.network.registration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import io.netty.buffer.Unpooled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.connection.ConnectionType;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    private record Registration<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler, boolean toServer, String version) {
        void deliver(final CustomPacketPayload payload, final Player receiver) {
            final RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(),
                    receiver.level().registryAccess(), ConnectionType.NEOFORGE);
            try {
                codec.encode(buffer, cast(payload));
                final T received = codec.decode(buffer);
                if (buffer.isReadable()) throw new IllegalStateException("Payload " + payload.type() + " left "
                        + buffer.readableBytes() + " bytes unread");
                DELIVERED.add(new Delivery(received, receiver));
                handler.handle(received, new Context(receiver));
            } finally {
                buffer.release();
            }
        }

        @SuppressWarnings("unchecked")
        private T cast(final CustomPacketPayload payload) { return (T) payload; }
    }

    private record Context(Player player) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(final Runnable task) {
            // Runs the task at once on the calling thread, unlike NeoForge, which queues it for
            // the main thread.
            task.run();
            return CompletableFuture.completedFuture(null);
        }
    }

    private static final Map<CustomPacketPayload.Type<?>, Registration<?>> PAYLOADS = new HashMap<>();

    /** A payload as the receiving side decoded it, and the player it reached. */
    public record Delivery(CustomPacketPayload payload, Player receiver) {}

    /** Host: every delivered payload, in order; tests may read and clear it. */
    public static final List<Delivery> DELIVERED = new ArrayList<>();

    private NetworkRegistry() {
    }

    static <T extends CustomPacketPayload> void register(final CustomPacketPayload.Type<T> type,
            final StreamCodec<? super RegistryFriendlyByteBuf, T> codec, final IPayloadHandler<T> handler,
            final boolean toServer, final String version) {
        // A second registration of the same type silently replaces the first here, unlike
        // NeoForge, which rejects it.
        PAYLOADS.put(type, new Registration<>(codec, handler, toServer, version));
    }

    /**
     * Host side: sends a payload across to the receiving side's player (toServer: the sending
     * client's ServerPlayer; otherwise the client's local player) and runs its handler there.
     */
    public static void deliver(final CustomPacketPayload payload, final Player receiver, final boolean toServer) {
        final Registration<?> registration = PAYLOADS.get(payload.type());
        if (registration == null) throw new IllegalStateException("Unregistered payload " + payload.type());
        if (registration.toServer() != toServer)
            throw new IllegalStateException("Payload " + payload.type() + " cannot be sent " + (toServer ? "to the server" : "to clients"));
        registration.deliver(payload, receiver);
    }
}
