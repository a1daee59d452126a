/*
 * Plays the chop swing on its own player animation layer, both for the local player and for other
 * players reported over the network. startLocal begins a swing at once with seed 0 and a request
 * id; confirmLocal later adopts the server's duration and seed only if that request id still
 * matches. Remote StrokePayloads start a swing when their seed exceeds the one the layer last
 * played, and cancel it when both seed and request id match. Each frame the controller maps
 * elapsed ticks through StrokeClock onto the clip, and stops at the end of the duration or when
 * the player can no longer chop.
 */
package dev.elrerel.immersivetreechop.client;

import com.zigythebird.playeranim.animation.PlayerAnimResources;
import com.zigythebird.playeranim.animation.PlayerAnimationController;
import com.zigythebird.playeranim.api.PlayerAnimationAccess;
import com.zigythebird.playeranim.api.PlayerAnimationFactory;
import com.zigythebird.playeranimcore.animation.Animation;
import com.zigythebird.playeranimcore.animation.AnimationData;
import com.zigythebird.playeranimcore.animation.layered.modifier.MirrorModifier;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonConfiguration;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonMode;
import com.zigythebird.playeranimcore.enums.PlayState;

import dev.elrerel.immersivetreechop.animation.ChopClip;
import dev.elrerel.immersivetreechop.animation.StrokeClock;
import dev.elrerel.immersivetreechop.network.StrokePayload;
import dev.elrerel.immersivetreechop.server.Chopping;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.HumanoidArm;

public final class ChopAnimations {
    private static final Identifier LAYER = Identifier.fromNamespaceAndPath("timberfall", "chop_layer");
    private static final Identifier CLIP = Identifier.fromNamespaceAndPath("timberfall", "chop_right");

    private ChopAnimations() {
    }

    public static void register() {
        // Registers Controller as the factory for this layer, so each avatar gets its own instance
        // for layer() to find.
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(LAYER, 1500, Controller::new);
    }

    private static Controller layer(Avatar avatar) {
        // Returns null when the layer is missing or holds another controller type; every caller
        // checks for this.
        return PlayerAnimationAccess.getPlayerAnimationLayer(avatar, LAYER) instanceof Controller controller ? controller : null;
    }

    public static void startLocal(int duration, int requestId) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;
        Controller controller = layer(player);
        // Local swings start with seed 0 before the server replies, and confirmLocal fills in the
        // real seed.
        if (controller != null) controller.begin(duration, requestId, 0);
    }

    public static void confirmLocal(int duration, int requestId, int seed) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;
        Controller controller = layer(player);
        // A reply for an earlier request is ignored, so a stale confirmation cannot stretch or
        // reseed a newer swing; duration gets the same 2-tick floor as begin.
        if (controller != null && controller.requestId == requestId) {
            controller.duration = Math.max(2, duration);
            controller.seed = seed;
        }
    }

    public static void stopLocal() {
        LocalPlayer player = Minecraft.getInstance().player;
        Controller controller = player == null ? null : layer(player);
        if (controller != null) controller.cancel();
    }

    public static void receiveRemote(StrokePayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        // The local player's own strokes are skipped because startLocal has already played them.
        if (minecraft.level == null || minecraft.player == null || payload.player() == minecraft.player.getId()) return;
        if (!(minecraft.level.getEntity(payload.player()) instanceof Avatar avatar)) return;

        Controller controller = layer(avatar);
        if (controller == null) return;
        // A progress of -1 starts a remote stroke, -2 cancels it
        if (payload.progress() == -1 && payload.seed() > controller.seed) {
            controller.begin(payload.duration(), payload.requestId(), payload.seed());
        } else if (payload.progress() == -2 && payload.seed() == controller.seed && payload.requestId() == controller.requestId) {
            controller.cancel();
        }
    }

    private static final class Controller extends PlayerAnimationController {
        private int beganAt;
        private int duration = 20;
        private int requestId;
        private int seed;
        private boolean playing;

        private Controller(Avatar avatar) {
            // The state handler always returns STOP, so the layer plays only clips triggered
            // through begin.
            super(avatar, (controller, state, setter) -> PlayState.STOP);
            setFirstPersonFollowsCamera(true);
            setFirstPersonTransitionLength(2);
            setFirstPersonMode(FirstPersonMode.THIRD_PERSON_MODEL);
            setFirstPersonConfiguration(new FirstPersonConfiguration(true, true, true, true, false));
        }

        private void begin(int duration, int requestId, int seed) {
            Animation animation = PlayerAnimResources.getAnimation(CLIP);
            // If the clip is not loaded, begin does nothing and the earlier swing state is kept.
            if (animation == null) return;
            // Durations under 2 ticks are raised to 2, so a duration of 0 plays over 2 ticks.
            this.duration = Math.max(2, duration);
            this.requestId = requestId;
            this.seed = seed;
            beganAt = getAvatar().tickCount;
            playing = true;
            // Modifiers are cleared first so mirrors do not pile up across strokes; left-handed
            // avatars get one mirror, so the right-hand clip swings with the left arm.
            removeAllModifiers();
            if (getAvatar().getMainArm() == HumanoidArm.LEFT) addModifierLast(new MirrorModifier());
            // The clip is adapted according to whether the offhand is empty.
            triggerAnimation(ChopClip.withFreeOffhand(animation, getAvatar().getOffhandItem().isEmpty()));
        }

        private void cancel() {
            playing = false;
            stopTriggeredAnimation();
            stop();
        }

        @Override
        public void process(AnimationData state) {
            // Any of these ends the swing at once: not playing, dead, using an item, sneaking, or
            // no axe in the main hand.
            if (!playing || !getAvatar().isAlive() || getAvatar().isUsingItem() || getAvatar().isShiftKeyDown() || !Chopping.axe(getAvatar().getMainHandItem())) {
                cancel();
                return;
            }
            // Elapsed time counts from the avatar's tick at begin plus this frame's partial tick:
            // begun at tick 100, now at tick 103 with partial 0.5, it gives 3.5.
            float elapsed = getAvatar().tickCount - beganAt + state.getPartialTick();
            float time = StrokeClock.clipTicks(elapsed, duration);
            // The controller's tick is overwritten with the mapped clip time, and a copied
            // AnimationData carries the fraction, so the clip is sampled where StrokeClock says;
            // time 7.25 becomes tick 7 with partial 0.25.
            tick = (int) time;
            startAnimFrom = 0;
            AnimationData sample = state.copy();
            sample.setPartialTick(time - tick);
            super.process(sample);
            // The final pose is processed before the swing ends once elapsed reaches the duration.
            if (elapsed >= duration) cancel();
        }
    }
}
