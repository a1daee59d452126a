package dev.elrerel.immersivetreechop.server;

import static org.junit.jupiter.api.Assertions.*;

import dev.elrerel.immersivetreechop.Game;
import dev.elrerel.immersivetreechop.ImmersiveTreeChop;
import dev.elrerel.immersivetreechop.block.CutLogBlockEntity;
import dev.elrerel.immersivetreechop.entity.FallingTreeEntity;
import dev.elrerel.immersivetreechop.network.ChopPayload;
import dev.elrerel.immersivetreechop.network.StrokePayload;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** Jobs 2, 3, 4, 10, 11 and 14: chopping on the server, from the payload, the ticks, the events and the command. */
class ChoppingTest {
    private static final BlockPos ROOT = new BlockPos(0, 64, -3);

    /** The client asks for a stroke at pos; returns the stroke payloads that came back. */
    private static List<StrokePayload> request(BlockPos pos) {
        NetworkRegistry.DELIVERED.clear();
        ClientPacketDistributor.sendToServer(new ChopPayload(pos, 7));
        return strokes();
    }

    private static List<StrokePayload> strokes() {
        return NetworkRegistry.DELIVERED.stream().map(NetworkRegistry.Delivery::payload)
                .filter(StrokePayload.class::isInstance).map(StrokePayload.class::cast).toList();
    }

    private static long played(Game game, Supplier<SoundEvent> sound) {
        return game.level.sounds.stream().filter(s -> s.sound().value() == sound.get()).count();
    }

    private static void face(Game game, BlockPos pos, net.minecraft.core.Direction side) {
        var c = net.minecraft.world.phys.Vec3.atCenterOf(pos).add(0, -0.5, 0);
        var n = net.minecraft.world.phys.Vec3.atLowerCornerOf(side.getUnitVec3i());
        game.player.setPos(c.add(n.scale(1.5)));
        game.player.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES, c.add(n.scale(0.5)).add(0, 0.45, 0));
    }

    @Test
    void explore() {
        try (Game game = new Game()) {
            game.oak(ROOT, 6);
            game.face(ROOT);
            System.out.println(request(ROOT));
            System.out.println(request(ROOT));
            NetworkRegistry.DELIVERED.clear();
            game.tick(7);
            System.out.println(strokes() + " " + game.level.getBlockState(ROOT));
            game.tick(1);
            System.out.println(strokes() + " " + game.level.getBlockState(ROOT) + " " + game.player.getMainHandItem().getDamageValue());
            game.tick(8);
            for (int i = 0; i < 40 && game.level.getEntitiesOfClass(FallingTreeEntity.class, new net.minecraft.world.phys.AABB(ROOT).inflate(10)).isEmpty(); i++) {
                face(game, ROOT, List.of(net.minecraft.core.Direction.SOUTH, net.minecraft.core.Direction.EAST, net.minecraft.core.Direction.NORTH, net.minecraft.core.Direction.WEST).get(i % 4));
                System.out.println(i + " " + request(ROOT));
                NetworkRegistry.DELIVERED.clear();
                game.tick(16);
                System.out.println(strokes());
            }
            System.out.println(game.level.getEntitiesOfClass(FallingTreeEntity.class, new net.minecraft.world.phys.AABB(ROOT).inflate(10)));
            System.out.println(game.player.receivedMessages());
        }
    }
}
