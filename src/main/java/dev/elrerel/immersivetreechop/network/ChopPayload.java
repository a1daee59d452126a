/*
 * Client-to-server request to start chopping at a block position, tagged with a request id. The
 * codec writes the position and then the id as a VarInt, and decode reads them back in the same
 * order. The handler passes both values to Chopping.begin, but only when the sender is a
 * ServerPlayer.
 */
package dev.elrerel.immersivetreechop.network;

import dev.elrerel.immersivetreechop.server.Chopping;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ChopPayload(BlockPos pos, int requestId) implements CustomPacketPayload {
    public static final Type<ChopPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("timberfall", "chop"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ChopPayload> CODEC = StreamCodec.of(
            (buf, payload) -> payload.encode(buf), ChopPayload::decode);

    public void encode(FriendlyByteBuf buf) {
        // The write order here must match the read order in decode, or the id would be read from
        // the wrong bytes.
        buf.writeBlockPos(pos);
        buf.writeVarInt(requestId);
    }

    public static ChopPayload decode(FriendlyByteBuf buf) {
        return new ChopPayload(buf.readBlockPos(), buf.readVarInt());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ChopPayload payload, IPayloadContext context) {
        // Any context whose player is not a ServerPlayer is silently ignored.
        if (context.player() instanceof ServerPlayer player) Chopping.begin(player, payload.pos, payload.requestId);
    }
}
