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
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import org.joml.Quaternionf;

@PrefixGameTestTemplate(false)
public final class ForgePortTests {
    @GameTest(templateNamespace = "minecraft", template = "igloo/top", batch = "forge_spawn")
    public static void carvedFallingTreeUsesForgeSpawnPacketAndPreservesGeometry(GameTestHelper helper) {
        // The cut log sits at template-relative (3,2,3), which is turned into an absolute world
        // position.
        var root = helper.m_177449_(new BlockPos(3, 2, 3));
        helper.m_177100_().m_7731_(root, ImmersiveTreeChop.CUT_LOG.get().m_49966_(), 3);
        var cut = (CutLogBlockEntity) helper.m_177100_().m_7702_(root);
        cut.initialize(Blocks.f_50001_.m_49966_(), Direction.SOUTH);
        // One carve is made first so the root part has carved voxel data. This lets the volume
        // comparison below check real bytes and not only the null case.
        cut.carve(new Vec3(.5, .45, 1), Direction.SOUTH, .3f, 25);
        var owner = FakePlayerFactory.get(helper.m_177100_(),
                new GameProfile(UUID.randomUUID(), "forge-spawn-test"));
        // Two log parts, the root and the block above it, plus one crown block two blocks up. This
        // covers the wood, crown and base flags in a single entity.
        var tree = FallingTreeEntity.create(helper.m_177100_(), new TreeScanner.Tree(root,
                Map.of(root, Blocks.f_50001_.m_49966_(), root.m_7494_(),
                        Blocks.f_50001_.m_49966_()),
                Map.of(root.m_6630_(2), Blocks.f_50052_.m_49966_()), 1),
                .45f, new Vec3(0, 0, 1), owner, new ItemStack(Items.f_42386_));
        // A fresh entity receives the bytes, as a client-side copy would, so nothing carries over
        // except what passes through the buffer.
        var copy = new FallingTreeEntity(ImmersiveTreeChop.FALLING_TREE.get(), helper.m_177100_());
        var buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            tree.writeSpawnData(buffer);
            copy.readSpawnData(buffer);
            // Zero readable bytes left means the reader consumed exactly what the writer produced.
            // A field-order or length mismatch would leave bytes over or run short.
            helper.m_246336_(buffer.readableBytes() == 0 && copy.parts().size() == tree.parts().size(),
                    "Forge spawn data round-trips every part");
            for (int i = 0; i < tree.parts().size(); i++) {
                var original = tree.parts().get(i);
                var transported = copy.parts().get(i);
                helper.m_246336_(original.offset().equals(transported.offset())
                        && original.state().equals(transported.state()) && original.log() == transported.log()
                        && original.base() == transported.base(), "wood, crown and stump flags survive spawning");
                // A null volume must stay null. Otherwise the carved data arrays must match byte
                // for byte.
                helper.m_246336_(original.volume() == null ? transported.volume() == null
                        : Arrays.equals(original.volume().data(), transported.volume().data()),
                        "carved voxels survive Forge spawning");
            }
            // The spawn packet must be Forge's custom payload, because the vanilla add-entity
            // packet would not carry writeSpawnData.
            helper.m_246336_(tree.m_5654_() instanceof ClientboundCustomPayloadPacket,
                    "native Forge packet carries additional spawn data");
        } finally {
            // The pooled-allocator buffer is released even when an assertion throws.
            buffer.release();
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "minecraft", template = "igloo/top", batch = "forge_spawn")
    public static void squareLooseLogUsesForgeSpawnPacketAndPreservesLength(GameTestHelper helper) {
        // A length of 2.75 is not a whole number, so it checks that the fractional grouped length
        // survives as a float.
        var log = LooseLogEntity.create(helper.m_177100_(), Blocks.f_50000_
                .m_49966_(), List.of(new ItemStack(Items.f_41838_, 3)),
                Vec3.m_82512_(helper.m_177449_(new BlockPos(3, 3, 3))), new Quaternionf(),
                Vec3.f_82478_, Vec3.f_82478_, 2.75f, UUID.randomUUID());
        var copy = new LooseLogEntity(ImmersiveTreeChop.LOOSE_LOG.get(), helper.m_177100_());
        var buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            log.writeSpawnData(buffer);
            copy.readSpawnData(buffer);
            helper.m_246336_(
                    buffer.readableBytes() == 0 && copy.wood().equals(log.wood()) && copy.length() == 2.75f,
                    "wood type and grouped-log length survive spawning");
            // The first collider shape's half-extents are compared so that the client rebuilds the
            // same square log body from wood and length alone.
            helper.m_246336_(copy.body().shapes.get(0).half().equals(log.body().shapes.get(0).half()),
                    "client collider remains a matching square log");
            helper.m_246336_(log.m_5654_() instanceof ClientboundCustomPayloadPacket,
                    "Forge packet sends additional log data");
        } finally {
            buffer.release();
        }
        helper.m_177412_();
    }
}
