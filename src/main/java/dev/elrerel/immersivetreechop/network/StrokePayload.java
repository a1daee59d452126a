/*
 * Server-to-client message describing one chop stroke. It carries the int player, the block
 * position and face, the wood block state, the progress and duration, the exact hit point, a seed,
 * the removed count and the request id. encode and decode must list these fields in the same order
 * and with the same widths. On arrival the decoded record goes straight to ChopClient.receive.
 */
package dev.elrerel.immersivetreechop.network;

import dev.elrerel.immersivetreechop.client.ChopClient;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record StrokePayload(int player, BlockPos pos, Direction face, BlockState wood,
                            float progress, int duration, Vec3 point, int seed, int removed, int requestId)
        implements CustomPacketPayload {
    public static final Type<StrokePayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("timberfall", "stroke"));
    public static final StreamCodec<RegistryFriendlyByteBuf, StrokePayload> CODEC = StreamCodec.of(
            (buf, payload) -> payload.encode(buf), StrokePayload::decode);

    public void encode(FriendlyByteBuf buf) {
        buf.writeVarInt(player);
        buf.writeBlockPos(pos);
        buf.writeEnum(face);
        // The block state travels as its numeric id from Block.getId and is rebuilt with
        // Block.stateById, so both sides need the same state id table.
        buf.writeVarInt(Block.getId(wood));
        buf.writeFloat(progress);
        buf.writeVarInt(duration);
        // The hit point is sent as three full doubles, not floats, so the client gets the exact
        // server coordinates.
        buf.writeDouble(point.x);
        buf.writeDouble(point.y);
        buf.writeDouble(point.z);
        // The seed uses a fixed four-byte writeInt, unlike the VarInt fields around it, and decode
        // must match with readInt.
        buf.writeInt(seed);
        buf.writeVarInt(removed);
        buf.writeVarInt(requestId);
    }

    public static StrokePayload decode(FriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so these reads consume the buffer in the same
        // sequence encode wrote it.
        return new StrokePayload(buf.readVarInt(), buf.readBlockPos(), buf.readEnum(Direction.class),
                Block.stateById(buf.readVarInt()), buf.readFloat(), buf.readVarInt(),
                new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()), buf.readInt(),
                buf.readVarInt(), buf.readVarInt());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(StrokePayload payload, IPayloadContext context) {
        ChopClient.receive(payload);
    }
}
