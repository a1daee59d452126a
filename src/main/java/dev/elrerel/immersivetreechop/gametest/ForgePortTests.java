/*
 * Forge game tests that check two entity types carry their extra data across the custom spawn
 * packet. Each test builds an entity on the server, writes its spawn data into a Netty buffer,
 * reads it into a blank entity of the same type and compares the two. Each test also checks that
 * the entity's add-entity packet is a custom payload packet, so that data is actually sent. Both
 * run in the same batch on a vanilla structure template, used only for a place to stand.
 */
package dev.elrerel.immersivetreechop.gametest;

import com.mojang.authlib.GameProfile;

import dev.elrerel.immersivetreechop.ImmersiveTreeChop;
import dev.elrerel.immersivetreechop.block.CutLogBlockEntity;
import dev.elrerel.immersivetreechop.entity.FallingTreeEntity;
import dev.elrerel.immersivetreechop.entity.LooseLogEntity;
import dev.elrerel.immersivetreechop.server.TreeScanner;

import io.netty.buffer.Unpooled;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import org.joml.Quaternionf;

/**
 * Turns off the class-name prefix, so the templates resolve exactly as "minecraft:igloo/top".
 */
@PrefixGameTestTemplate(false)
public final class ForgePortTests {
    @GameTest(templateNamespace = "minecraft", template = "igloo/top", batch = "forge_spawn")
    public static void carvedFallingTreeUsesForgeSpawnPacketAndPreservesGeometry(GameTestHelper helper) {
        var root = helper.absolutePos(new BlockPos(3, 2, 3));
        helper.getLevel().setBlock(root, ImmersiveTreeChop.CUT_LOG.get().defaultBlockState(), Block.UPDATE_ALL);
        // The cast relies on the CUT_LOG block creating a CutLogBlockEntity at this position; any
        // other block entity fails the test with a ClassCastException.
        var cut = (CutLogBlockEntity) helper.getLevel().getBlockEntity(root);
        cut.initialize(Blocks.BIRCH_LOG.defaultBlockState(), Direction.SOUTH);
        // One carve on the south face gives the root a non-null voxel volume, so the volume
        // comparison below covers real carved data and not only the null case.
        cut.carve(new Vec3(.5, .45, 1), Direction.SOUTH, .3f, 25);
        var owner = FakePlayerFactory.get(helper.getLevel(),
                new GameProfile(UUID.randomUUID(), "forge-spawn-test"));
        // The tree holds two birch logs, root and the block above it, plus one leaf two blocks up,
        // so the round trip covers both log and crown parts.
        var tree = FallingTreeEntity.create(helper.getLevel(), new TreeScanner.Tree(root,
                Map.of(root, Blocks.BIRCH_LOG.defaultBlockState(), root.above(),
                        Blocks.BIRCH_LOG.defaultBlockState()),
                Map.of(root.above(2), Blocks.BIRCH_LEAVES.defaultBlockState()), 1),
                .45f, new Vec3(0, 0, 1), owner, new ItemStack(Items.IRON_AXE));
        var copy = new FallingTreeEntity(ImmersiveTreeChop.FALLING_TREE.get(), helper.getLevel());
        var buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            tree.writeSpawnData(buffer);
            copy.readSpawnData(buffer);
            // No bytes left after reading shows the reader consumed exactly what the writer
            // produced; a field added to only one side would leave bytes behind or fail the read.
            helper.assertTrue(buffer.readableBytes() == 0 && copy.parts().size() == tree.parts().size(),
                    "Forge spawn data round-trips every part");
            for (int i = 0; i < tree.parts().size(); i++) {
                var original = tree.parts().get(i);
                var transported = copy.parts().get(i);
                helper.assertTrue(original.offset().equals(transported.offset())
                        && original.state().equals(transported.state()) && original.log() == transported.log()
                        && original.base() == transported.base(), "wood, crown and stump flags survive spawning");
                // Parts with no carving must stay null after transport, and carved parts must
                // match voxel for voxel.
                helper.assertTrue(original.volume() == null ? transported.volume() == null
                        : Arrays.equals(original.volume().data(), transported.volume().data()),
                        "carved voxels survive Forge spawning");
            }
            helper.assertTrue(tree.getAddEntityPacket() instanceof ClientboundCustomPayloadPacket,
                    "native Forge packet carries additional spawn data");
        } finally {
            // The pooled-style Netty buffer is reference counted, so it is released even when an
            // assertion throws.
            buffer.release();
        }
        helper.succeed();
    }

    @GameTest(templateNamespace = "minecraft", template = "igloo/top", batch = "forge_spawn")
    public static void squareLooseLogUsesForgeSpawnPacketAndPreservesLength(GameTestHelper helper) {
        // A length of 2.75 together with three items describes a grouped log, so the length check
        // covers a value other than a single block.
        var log = LooseLogEntity.create(helper.getLevel(), Blocks.SPRUCE_LOG
                .defaultBlockState(), List.of(new ItemStack(Items.SPRUCE_LOG, 3)),
                Vec3.atCenterOf(helper.absolutePos(new BlockPos(3, 3, 3))), new Quaternionf(),
                Vec3.ZERO, Vec3.ZERO, 2.75f, UUID.randomUUID());
        var copy = new LooseLogEntity(ImmersiveTreeChop.LOOSE_LOG.get(), helper.getLevel());
        var buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            log.writeSpawnData(buffer);
            copy.readSpawnData(buffer);
            helper.assertTrue(
                    buffer.readableBytes() == 0 && copy.wood().equals(log.wood()) && copy.length() == 2.75f,
                    "wood type and grouped-log length survive spawning");
            // Compares only the first collider shape's half extents, which depend on the
            // transported length and wood.
            helper.assertTrue(copy.body().shapes.get(0).half().equals(log.body().shapes.get(0).half()),
                    "client collider remains a matching square log");
            helper.assertTrue(log.getAddEntityPacket() instanceof ClientboundCustomPayloadPacket,
                    "Forge packet sends additional log data");
        } finally {
            buffer.release();
        }
        helper.succeed();
    }
}
