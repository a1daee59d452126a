package dev.elrerel.immersivetreechop.client;

import dev.elrerel.immersivetreechop.Game;
import dev.elrerel.immersivetreechop.network.ChopPayload;
import dev.elrerel.immersivetreechop.network.StrokePayload;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import com.zigythebird.playeranim.api.PlayerAnimationAccess;

import org.junit.jupiter.api.Test;

class ChopClientTest {
    @Test
    void probe() {
        try (Game game = new Game()) {
            BlockPos root = game.oak(new BlockPos(0, 64, 3), 5);
            game.face(root);
            game.tick(1);
            System.out.println("hit " + game.client.hitResult + " " + game.client.hitResult.getLocation() + " eye " + game.client.player.getEyePosition());
            NetworkRegistry.DELIVERED.clear();
            game.client.clickAttack();
            for (var d : NetworkRegistry.DELIVERED) System.out.println("D " + d.payload());
            var layer = PlayerAnimationAccess.getPlayerAnimationLayer(game.client.player, Identifier.fromNamespaceAndPath("timberfall", "chop_layer"));
            System.out.println("layer " + layer + " active " + (layer != null && layer.isActive()) + " swing " + game.client.player.swinging + " destroying " + game.client.gameMode.isDestroying());
            for (int i = 0; i < 25; i++) {
                NetworkRegistry.DELIVERED.clear();
                game.tick(1);
                var f = game.client.renderFrame();
                System.out.println(i + " pitch " + f.pitch() + " roll " + f.roll() + " xrot " + game.client.player.getXRot() + " subs " + f.submitted().from(null).size()
                        + " gui " + f.gui().drawn() + " active " + layer.isActive());
                for (var d : NetworkRegistry.DELIVERED) System.out.println("  D " + d.payload());
            }
        }
    }
}
