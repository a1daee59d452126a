package dev.elrerel.immersivetreechop.entity;

import dev.elrerel.immersivetreechop.Game;
import dev.elrerel.immersivetreechop.server.Chopping;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.Test;

class ScratchTest {
    @Test
    void explore() {
        try (Game game = new Game()) {
            BlockPos root = game.oak(new BlockPos(0, 64, 3), 5);
            game.face(root);
            int strikes = 0;
            while (game.level.getEntitiesOfClass(FallingTreeEntity.class, new net.minecraft.world.phys.AABB(root).inflate(10), e -> true).isEmpty() && strikes < 60) {
                System.out.println("strike " + Chopping.applyStrike(game.player, root, Direction.SOUTH));
                strikes++;
            }
            System.out.println("strikes " + strikes + " hp " + game.player.getHealth());
            for (int t = 0; t < 200; t++) {
                game.tick(1);
                var trees = game.level.getEntitiesOfClass(FallingTreeEntity.class, new net.minecraft.world.phys.AABB(root).inflate(20), e -> true);
                var logs = game.level.getEntitiesOfClass(LooseLogEntity.class, new net.minecraft.world.phys.AABB(root).inflate(20), e -> true);
                if (t % 5 == 0 || !logs.isEmpty()) {
                    for (var tr : trees) System.out.println(t + " tree " + tr.position() + " landed " + tr.landed() + " la " + tr.landingAge() + " hinge " + tr.body().hingePivot + " hp " + game.player.getHealth());
                    for (var l : logs) System.out.println(t + " log " + l.position() + " len " + l.length() + " drops " + l.drops() + " sleep " + l.body().sleeping);
                }
                if (!logs.isEmpty() && t > 100) break;
            }
            System.out.println("inv " + game.player.getInventory().getNonEquipmentItems());
            for (Entity e : game.level.getEntitiesOfClass(Entity.class, new net.minecraft.world.phys.AABB(root).inflate(20), e -> true)) System.out.println(e);
        }
    }
}
