/*
 * Game tests call FallingTreeEntity.hitPlayer on a survival player placed inside the test
 * structure. They check that a fast-moving one-log tree damages the player, that better helmets
 * lower that damage, and that distant, slow or repeated contacts do not. The tree helper detaches
 * the body from its hinge, places it just above the player and gives it a strong downward
 * velocity. Each test then moves the body, calls publish and compares the player's health against
 * the full 20. Other tests check TreeImpact.damage directly and use a save/load round trip to show
 * that the per-player hit record persists.
 */
package dev.elrerel.immersivetreechop.gametest;

import com.mojang.authlib.GameProfile;

import dev.elrerel.immersivetreechop.ImmersiveTreeChop;
import dev.elrerel.immersivetreechop.entity.FallingTreeEntity;
import dev.elrerel.immersivetreechop.server.TreeImpact;
import dev.elrerel.immersivetreechop.server.TreeScanner;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

/** Falling tree contact safety tests. */
public final class TreeImpactTests {
    /**
     * atLowerCornerOf gives the corner of relative block (3,3,3), and adding .5 on x and z centres
     * the player on it, with the feet on that block's floor.
     */
    private static Player player(GameTestHelper h) {
        Player p = h.makeMockPlayer(GameType.SURVIVAL);
        Vec3 center = Vec3.atLowerCornerOf(h.absolutePos(new BlockPos(3, 3, 3))).add(.5, 0, .5);
        p.setPos(center);
        return p;
    }

    /**
     * Roots a single oak log one block below the player's block. The owner gets a random UUID, so
     * each call has its own owner. Clearing hingePivot and hingeOffset lets the position and
     * velocity set below drive the body directly. In these tests, publish follows every position
     * change before a hit is tested.
     */
    private static FallingTreeEntity tree(GameTestHelper h, Player p) {
        BlockPos root = h.absolutePos(new BlockPos(3, 2, 3));
        FakePlayer owner = FakePlayerFactory.get(h.getLevel(), new GameProfile(UUID.randomUUID(), "treechop-hit"));
        FallingTreeEntity tree = FallingTreeEntity.create(
                h.getLevel(), new TreeScanner.Tree(root, Map.of(root, Blocks.OAK_LOG.defaultBlockState()), Map.of(), 1), Direction.NORTH, owner);
        tree.body().hingePivot = null;
        tree.body().hingeOffset = null;
        tree.body().box(new Vec3(.5, .5, .5), 80);
        tree.body().orientation.identity();
        tree.body().position = p.position().add(0, 1.9, 0);
        tree.body().velocity = new Vec3(0, -8, 0);
        tree.publish();
        return tree;
    }

    /**
     * Each call makes a new player, so every helmet starts at full health and with no hit history
     * from the earlier calls. The helmet's attribute modifiers are computed for the HEAD slot from
     * 0 and written into the base ARMOR and ARMOR_TOUGHNESS. An empty stack yields EMPTY
     * modifiers, so both values become 0. The result is 20 minus the remaining health, which
     * assumes the player starts with 20.
     */
    private static float helmetDamage(GameTestHelper h, FallingTreeEntity tree, ItemStack helmet) {
        Player p = player(h);
        p.setItemSlot(EquipmentSlot.HEAD, helmet);
        ItemAttributeModifiers attributes = helmet.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
        p.getAttribute(Attributes.ARMOR).setBaseValue(attributes.compute(Attributes.ARMOR, 0, EquipmentSlot.HEAD));
        p.getAttribute(Attributes.ARMOR_TOUGHNESS).setBaseValue(attributes.compute(Attributes.ARMOR_TOUGHNESS, 0, EquipmentSlot.HEAD));
        h.assertTrue(tree.hitPlayer(p), "moving wood hits the player");
        // The wear check is skipped for the bare-head case, because an empty stack has nothing to
        // wear.
        if (!helmet.isEmpty()) h.assertTrue(p.getItemBySlot(EquipmentSlot.HEAD).getDamageValue() > 0, "helmet takes impact wear");
        return 20 - p.getHealth();
    }

    @GameTest(templateNamespace = "minecraft", template = "igloo/top", batch = "impact")
    public static void helmetMaterialReducesActualFallingTreeDamage(GameTestHelper h) {
        // One tree serves every helmet. Each helmetDamage call puts a new player at the same spot,
        // so only the armor changes between measurements.
        FallingTreeEntity tree = tree(h, player(h));
        float bare = helmetDamage(h, tree, ItemStack.EMPTY);
        float leather = helmetDamage(h, tree, new ItemStack(Items.LEATHER_HELMET));
        float iron = helmetDamage(h, tree, new ItemStack(Items.IRON_HELMET));
        float netherite = helmetDamage(h, tree, new ItemStack(Items.NETHERITE_HELMET));
        // The comparisons are strict, so two helmets that give equal damage fail the test.
        h.assertTrue(bare > leather && leather > iron && iron > netherite,
                "better helmets reduce the actual impact: " + bare + "," + leather + "," + iron + "," + netherite);
        h.succeed();
    }

    @GameTest(templateNamespace = "minecraft", template = "igloo/top", batch = "impact")
    public static void treeImpactUsesWoodShapeAndIgnoresSlowContacts(GameTestHelper h) {
        Player p = player(h);
        FallingTreeEntity tree = tree(h, p);
        // Moves the body 2 blocks along x from the player, where it must not count as contact.
        tree.body().position = p.position().add(2, 1.9, 0);
        tree.publish();
        h.assertTrue(!tree.hitPlayer(p) && p.getHealth() == 20, "nearby player outside the wood collider is safe");

        tree.body().position = p.position().add(0, 1.9, 0);
        // Directly above the player again, but moving at only 0.1 downward, so a contact alone
        // must not cause damage.
        tree.body().velocity = new Vec3(0, -.1, 0);
        tree.publish();
        h.assertTrue(!tree.hitPlayer(p) && p.getHealth() == 20, "resting and gently moving wood does not damage");

        // Only the velocity changes here, with no publish, and the hit is still expected to land.
        tree.body().velocity = new Vec3(0, -8, 0);
        h.assertTrue(tree.hitPlayer(p) && p.getHealth() < 20, "a fast actual contact deals damage");
        h.succeed();
    }

    @GameTest(templateNamespace = "minecraft", template = "igloo/top", batch = "impact")
    public static void fastTreeSweepCannotSkipPlayerBetweenFrames(GameTestHelper h) {
        Player p = player(h);
        FallingTreeEntity tree = tree(h, p);
        // The frame begins with the body 2 blocks on one side of the player, moving +12 on x. It
        // ends 2 blocks on the other side. Neither end pose touches the player, so the expected
        // hit has to come from the path swept between them.
        tree.body().position = p.position().add(-2, 1, 0);
        tree.body().velocity = new Vec3(12, 0, 0);
        tree.beginPhysicsFrame();
        tree.body().position = p.position().add(2, 1, 0);
        tree.publish();
        h.assertTrue(tree.hitPlayer(p) && p.getHealth() < 20, "swept wood hits even when both end poses miss the player");
        h.succeed();
    }

    @GameTest(templateNamespace = "minecraft", template = "igloo/top", batch = "impact")
    public static void treeCannotDamageSamePlayerAgainAfterReload(GameTestHelper h) {
        Player p = player(h);
        FallingTreeEntity tree = tree(h, p);
        h.assertTrue(tree.hitPlayer(p), "first contact damages");
        float health = p.getHealth();
        // Resetting the vanilla hurt cooldown means a refused second hit must come from the tree's
        // own record of who it has hit.
        p.invulnerableTime = 0;
        h.assertTrue(!tree.hitPlayer(p) && p.getHealth() == health, "one falling tree deals one impact per player");

        CompoundTag tag = new CompoundTag();
        // Round-trips the entity through saveWithoutId and load into a new instance of the
        // registered type, then checks the UUID record on the copy.
        tree.saveWithoutId(tag);
        FallingTreeEntity loaded = new FallingTreeEntity(ImmersiveTreeChop.FALLING_TREE.get(), h.getLevel());
        loaded.load(tag);
        h.assertTrue(loaded.hasHit(p.getUUID()) && !loaded.hitPlayer(p), "impact history survives saving");
        h.succeed();
    }

    @GameTest(templateNamespace = "minecraft", template = "igloo/top", batch = "impact")
    public static void impactStrengthDependsOnMotionAndCreativeIsSafe(GameTestHelper h) {
        // Raising the first argument from 3 to 8 (with 100 fixed), or the second from 4 to 100
        // (with 5 fixed), must raise the damage. A NaN first argument must give 0, and (100,
        // 10000) must stay at or below 30.
        h.assertTrue(TreeImpact.damage(8, 100) > TreeImpact.damage(3, 100)
                && TreeImpact.damage(5, 100) > TreeImpact.damage(5, 4), "speed and mass increase impact damage");
        h.assertTrue(TreeImpact.damage(Double.NaN, 10) == 0 && TreeImpact.damage(100, 10000) <= 30,
                "invalid motion is harmless and damage is bounded");

        Player p = player(h);
        FallingTreeEntity tree = tree(h, p);
        // Sets the ability flag directly rather than switching game mode.
        p.getAbilities().invulnerable = true;
        h.assertTrue(!tree.hitPlayer(p) && p.getHealth() == 20, "creative invulnerability is respected");
        h.succeed();
    }
}
