/*
 * Loads the packaged chop_right animation through the animation library's own loader and checks it
 * at runtime with that library's controller. clip() decodes the asset again on every call. Sampler
 * triggers the clip once, then sample() moves the controller to any clip time by setting its tick
 * and partial tick, and reads back one bone's transform. The tests cover the decoded length and
 * bones, how StrokeClock maps server ticks onto clip ticks, the hold at contact, mirroring of the
 * one-handed clip, and finite poses through recovery.
 */
package dev.elrerel.immersivetreechop.gametest;

import com.zigythebird.playeranimcore.animation.Animation;
import com.zigythebird.playeranimcore.animation.AnimationController;
import com.zigythebird.playeranimcore.animation.AnimationData;
import com.zigythebird.playeranimcore.animation.layered.modifier.MirrorModifier;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;
import com.zigythebird.playeranimcore.enums.PlayState;
import com.zigythebird.playeranimcore.loading.UniversalAnimLoader;
import com.zigythebird.playeranimcore.math.Vec3f;
import com.zigythebird.playeranimcore.molang.MolangLoader;

import dev.elrerel.immersivetreechop.animation.ChopClip;
import dev.elrerel.immersivetreechop.animation.StrokeClock;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;

import net.minecraft.gametest.framework.GameTestHelper;

/** Runtime proof against the exact packaged PAL asset, not a hand-built test clip. */
public final class ChopAnimationTests {
	/**
	 * Throws IllegalStateException if the resource is absent, the loader yields no chop_right
	 * entry, or reading fails, so a test stops at once instead of sampling null.
	 */
	private static Animation clip() {
		try (InputStream stream = ChopAnimationTests.class.getResourceAsStream("/assets/timberfall/player_animations/chopping.json")) {
			if (stream == null) throw new IllegalStateException("Missing chopping asset");
			Animation loaded = UniversalAnimLoader.loadAnimations(stream).get("chop_right");
			if (loaded == null) throw new IllegalStateException("PAL rejected chop_right");
			return loaded;
		} catch (IOException exception) {
			throw new IllegalStateException(exception);
		}
	}

	/** Drives PAL's own controller to sample bone transforms at arbitrary clip times. */
	private static final class Sampler extends AnimationController {
		Sampler(Animation animation, boolean mirror) {
			// The state callback ignores its inputs and always answers STOP, and the controller
			// starts with an empty map.
			super((controller, state, setter) -> PlayState.STOP, Map.of(), MolangLoader::createNewEngine);
			// The mirror modifier is added before the animation is triggered, so every later
			// sample passes through it.
			if (mirror) addModifierLast(new MirrorModifier());
			triggerAnimation(animation);
			// One process call at time zero sets up the triggered animation before the first
			// sample.
			process(new AnimationData(0f, 0f, false));
		}

		@Override public void registerBones() {
			// Registers the six bones that sample() can query; the four bones the asset animates
			// are among them.
			for (String name : new String[]{"body", "torso", "right_arm", "left_arm", "right_item", "left_item"}) registerPlayerAnimBone(name);
		}

		/**
		 * Reports every bone at the origin, since no player model backs this controller.
		 */
		@Override public Vec3f getBonePosition(String name) { return Vec3f.ZERO; }

		PlayerAnimBone sample(String name, float time) {
			// Splits the clip time into a whole tick and a fraction: 10.8 becomes tick 10 with 0.8
			// as the partial tick. Resetting startAnimFrom to 0 makes the clip time equal tick
			// plus fraction whatever was sampled before.
			tick = (int) time;
			startAnimFrom = 0f;
			process(new AnimationData(0f, time - tick, false));
			// A new bone takes the transform, so nothing carries over from earlier samples.
			PlayerAnimBone bone = new PlayerAnimBone(name);
			get3DTransform(bone);
			return bone;
		}
	}

	@GameTest(batch = "animation")
	public static void blockbenchAssetDecodesWithBothArmsAndBody(GameTestHelper h) {
		Animation a = clip();
		// A length of 20 ticks is one second, and shouldPlayAgain returning false means the clip
		// does not loop.
		h.assertTrue(a.length() == 20 && !a.loopType().shouldPlayAgain(null, a), "one authored second plays once");
		// Exactly these four bones are animated; the item bones carry no keys.
		h.assertTrue(a.boneAnimations().keySet().equals(Set.of("body", "torso", "right_arm", "left_arm")), "both arms and body turn survived Blockbench export");
		for (String name : new String[]{"right_arm", "left_arm"})
			h.assertTrue(a.getBone(name).rotationKeyFrames().xKeyframes().size() >= 8, "all strike and recovery keys decoded");
		h.succeed();
	}

	@GameTest(batch = "animation")
	public static void serverContactMapsToAuthoredHoldForEveryToolDuration(GameTestHelper h) {
		// For each duration from 6 to 22, integer halving gives the contact tick (7 gives 3, 8
		// gives 4), and each must land on clip tick 10. Eighth-tick frames then check that the
		// mapping stays finite, never decreases and never exceeds 20.
		for (int duration = 6; duration <= 22; duration++) {
			int contact = duration / 2;
			float previous = -1f;
			h.assertTrue(StrokeClock.clipTicks(contact, duration) == 10f, "odd/even server contact lands on the authored half-second");
			for (int frame = 0; frame <= duration * 8; frame++) {
				float time = StrokeClock.clipTicks(frame / 8f, duration);
				h.assertTrue(Float.isFinite(time) && time >= previous && time <= 20f, "clip clock stays finite, monotonic and bounded");
				previous = time;
			}
		}
		// Both NaN and negative elapsed time map to clip time 0.
		h.assertTrue(StrokeClock.clipTicks(Float.NaN, 16) == 0f && StrokeClock.clipTicks(-1f, 16) == 0f, "invalid timing cannot reach the decoder");
		h.succeed();
	}

	@GameTest(batch = "animation")
	public static void decodedStrokeAcceleratesLaterallyAndPausesAtContact(GameTestHelper h) {
		Sampler s = new Sampler(clip(), false);
		// Between 7.5 and 10 the x rotation must not change while y falls by more than 1.4. From
		// 10 to 10.8 all three axes must stay within 0.0001.
		PlayerAnimBone wind = s.sample("right_arm", 7.5f);
		PlayerAnimBone impact = s.sample("right_arm", 10f);
		PlayerAnimBone hold = s.sample("right_arm", 10.8f);
		h.assertTrue(Math.abs(wind.rotation.x - impact.rotation.x) < 0.0001 && wind.rotation.y - impact.rotation.y > 1.4f, "powered arc changes horizontal rotation while arm elevation holds");
		h.assertTrue(Math.abs(impact.rotation.x - hold.rotation.x) < 0.0001 && Math.abs(impact.rotation.y - hold.rotation.y) < 0.0001 && Math.abs(impact.rotation.z - hold.rotation.z) < 0.0001, "main arm holds briefly at the authored contact");
		h.succeed();
	}

	@GameTest(batch = "animation")
	public static void handednessAndOccupiedOffhandPreserveAuthoredClip(GameTestHelper h) {
		Animation a = clip();
		// Passing false yields a clip without left_arm, and the source clip must keep its own.
		Animation one = ChopClip.withFreeOffhand(a, false);
		h.assertTrue(!one.boneAnimations().containsKey("left_arm") && a.boneAnimations().containsKey("left_arm"), "one-handed masking leaves the shared two-handed asset intact");
		PlayerAnimBone right = new Sampler(one, false).sample("right_arm", 10f);
		PlayerAnimBone left = new Sampler(one, true).sample("left_arm", 10f);
		// The mirrored left arm must equal the right arm with y and z negated and x unchanged.
		h.assertTrue(Math.abs(right.rotation.x - left.rotation.x) < 0.0001 && Math.abs(right.rotation.y + left.rotation.y) < 0.0001 && Math.abs(right.rotation.z + left.rotation.z) < 0.0001, "PAL mirrors the leading arm for a left-handed axe");
		h.succeed();
	}

	@GameTest(batch = "animation")
	public static void decodedRecoveryIsFiniteAndReturnsToNeutral(GameTestHelper h) {
		Sampler s = new Sampler(clip(), false);
		// 160 eighth-tick frames cover clip times 0 to 19.875 on all four animated bones.
		for (int frame = 0; frame < 160; frame++)
			for (String name : new String[]{"right_arm", "left_arm", "body", "torso"}) {
				PlayerAnimBone pose = s.sample(name, frame / 8f);
				h.assertTrue(Float.isFinite(pose.rotation.x) && Float.isFinite(pose.rotation.y) && Float.isFinite(pose.rotation.z), "PAL interpolation remains finite");
			}
		// 19.999 sits just under the 20-tick length, where the last keys should leave both arms
		// within 0.002 of zero.
		PlayerAnimBone end = s.sample("right_arm", 19.999f);
		PlayerAnimBone support = s.sample("left_arm", 19.999f);
		h.assertTrue(Math.abs(end.rotation.x) < 0.002 && Math.abs(end.rotation.y) < 0.002 && Math.abs(support.rotation.x) < 0.002, "last authored keys return both arms to neutral before PAL restores vanilla");
		h.succeed();
	}
}
