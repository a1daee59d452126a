/*
 * Runs the client side of chopping. An attack press that qualifies is cancelled and turned into a
 * local stroke, which sends a ChopPayload carrying a new request id. Server replies come back
 * through receive as StrokePayloads. They are matched on player id, request id, target and seed,
 * and then acknowledge, cancel, mark a miss or confirm contact, while also feeding the chip
 * particles, the shared progress value and the camera kick. The static fields hold the one stroke
 * in flight, shared by every handler. tick ages that stroke, lets it linger after it ends, and
 * resets it through clearStroke when the level, the player's state or the held tool changes, while
 * hud draws from the cached scan or the last server progress.
 */
package dev.elrerel.immersivetreechop.client;

import dev.elrerel.immersivetreechop.ImmersiveTreeChopConfig;
import dev.elrerel.immersivetreechop.block.CutLogBlockEntity;
import dev.elrerel.immersivetreechop.network.ChopPayload;
import dev.elrerel.immersivetreechop.network.StrokePayload;
import dev.elrerel.immersivetreechop.server.Chopping;
import dev.elrerel.immersivetreechop.server.TreeScanner;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

@EventBusSubscriber(modid = "timberfall", value = Dist.CLIENT)
public final class ChopClient {
    /**
     * target is the block of the current stroke; checked is the block last scanned by canStart,
     * and setting it to null forces a rescan.
     */
    private static BlockPos target, checked;
    private static BlockPos progressTarget;
    private static TreeScanner.Tree checkedTree;
    private static TreeScanner.Failure checkedFailure = TreeScanner.Failure.NONE;
    /**
     * A value of -1 means no server progress has arrived for progressTarget yet.
     */
    private static float authoritativeProgress = -1.0F;
    private static ItemStack tool = ItemStack.EMPTY;
    private static ItemStack originalTool = ItemStack.EMPTY;
    /**
     * age counts stroke ticks up to duration, and linger counts down the ticks after a stroke
     * before it is cleared. The seed fields filter out stale or repeated server replies.
     */
    private static int age, duration, scanAge, slot, serverSeed, lastServerSeed, lastImpactSeed, linger,
            requestId, nextRequestId;
    private static boolean active, eligible, acknowledged, contactConfirmed, missed;
    private static float kick;
    private static ClientLevel currentLevel;

    /**
     * Besides the player, screen, axe and block-hit checks, this refreshes the cached tree scan
     * that hud also reads, so the result is whatever the last scan found.
     */
    private static boolean canStart() {
        var mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || mc.gameMode == null || mc.gui.screen() != null
                || !mc.player.isAlive() || mc.player.isSpectator() || mc.player.isShiftKeyDown()
                || mc.player.isUsingItem() || !Chopping.axe(mc.player.getMainHandItem())
                || !(mc.hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) return false;
        var pos = hit.getBlockPos();
        // Rescan when the target changes, otherwise refresh every 16 checks
        if (!pos.equals(checked) || scanAge++ >= 16) {
            checked = pos.immutable();
            scanAge = 0;
            var scan = TreeScanner.inspect(mc.level, pos);
            checkedTree = scan.tree();
            checkedFailure = scan.failure();
            eligible = checkedTree != null;
        }
        return eligible;
    }

    @SubscribeEvent
    public static void input(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isAttack()) return;
        var mc = Minecraft.getInstance();
        // An axe attack on a stump is swallowed along with its swing, so vanilla mining never
        // begins on it.
        if (mc.player != null && mc.level != null && !mc.player.isShiftKeyDown()
                && Chopping.axe(mc.player.getMainHandItem()) && mc.hitResult instanceof BlockHitResult stumpHit
                && mc.level.getBlockEntity(stumpHit.getBlockPos()) instanceof CutLogBlockEntity cut
                && cut.stump()) {
            event.setCanceled(true);
            event.setSwingHand(false);
            return;
        }
        // While a stroke is active every attack press is consumed, so holding the key cannot start
        // block breaking; start runs only when idle.
        if (active || canStart()) {
            event.setCanceled(true);
            event.setSwingHand(false);
            if (!active) start();
        }
    }

    private static void start() {
        var mc = Minecraft.getInstance();
        var hit = (BlockHitResult) mc.hitResult;
        // Out of reach does nothing, and the press has already been cancelled by the caller.
        if (hit.getLocation().distanceTo(mc.player.getEyePosition()) > Chopping.REACH) return;
        target = hit.getBlockPos().immutable();
        // originalTool keeps the stack object for the identity check in sameTool, and tool is a
        // snapshot for comparing components later.
        originalTool = mc.player.getMainHandItem();
        tool = originalTool.copy();
        slot = mc.player.getInventory().getSelectedSlot();
        duration = Chopping.duration(tool);
        age = 0;
        linger = 0;
        active = true;
        acknowledged = contactConfirmed = missed = false;
        serverSeed = -1;
        requestId = ++nextRequestId;
        // If the counter overflows to zero or below, ids restart at 1, so a live request id is
        // always positive.
        if (requestId <= 0) requestId = nextRequestId = 1;
        ChopAnimations.startLocal(duration, requestId);
        // Mining already in progress is stopped before the chop request goes out.
        mc.gameMode.stopDestroyBlock();
        ClientPacketDistributor.sendToServer(new ChopPayload(target, requestId));
    }

    /**
     * The stroke survives only in the same slot. The untouched stack passes at once; before the
     * contact tick any other stack fails, and after it an empty hand passes only once the server
     * has confirmed contact.
     */
    private static boolean sameTool() {
        var mc = Minecraft.getInstance();
        if (mc.player.getInventory().getSelectedSlot() != slot) return false;
        var held = mc.player.getMainHandItem();
        if (held == originalTool) return true;
        if (age < Chopping.contactTick(tool)) return false;
        if (held.isEmpty()) return contactConfirmed;
        // Ignore durability loss from the stroke itself
        var comparison = held.copy();
        comparison.setDamageValue(tool.getDamageValue());
        return ItemStack.isSameItemSameComponents(comparison, tool);
    }

    /**
     * The acknowledgement flags and the seed watermarks are left alone here; start resets the
     * flags for the next stroke.
     */
    private static void clearStroke() {
        ChopAnimations.stopLocal();
        active = false;
        linger = 0;
        target = checked = null;
        checkedTree = null;
        tool = originalTool = ItemStack.EMPTY;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Pre event) {
        var mc = Minecraft.getInstance();
        // A new or null level drops all stroke, particle and seed state, so seeds from the old
        // level cannot block replies in the new one.
        if (mc.level != currentLevel) {
            currentLevel = mc.level;
            clearStroke();
            WoodChips.clear();
            LandingDust.clear();
            kick = 0.0F;
            lastServerSeed = 0;
            lastImpactSeed = 0;
            eligible = false;
            progressTarget = null;
            authoritativeProgress = -1.0F;
        }
        WoodChips.tick();
        LandingDust.tick();
        // The kick decays geometrically: from 1.0 it reads 0.0207 after nine ticks and falls below
        // shake's 0.02 cutoff after ten.
        kick *= 0.65F;
        // Idle ticks keep the scan cache current, so the HUD bar updates without any attack.
        if (!active && linger == 0 && mc.player != null && mc.gui.screen() == null) canStart();
        if ((active || linger > 0) && (mc.player == null || mc.gui.screen() != null
                || !mc.player.isAlive() || mc.player.isSpectator() || mc.player.isShiftKeyDown()
                || mc.player.isUsingItem() || !sameTool())) {
            clearStroke();
            return;
        }
        // When age reaches duration the stroke stops but keeps its target for five more ticks, so
        // late contact replies can still match it; clearing checked forces a fresh scan for the
        // next stroke.
        if (active && ++age >= duration) {
            active = false;
            linger = 5;
            checked = null;
        } else if (linger > 0 && --linger == 0) clearStroke();
    }

    public static void receive(StrokePayload stroke) {
        var mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        ChopAnimations.receiveRemote(stroke);
        // Non-negative progress from any player updates the chips and the shared progress value;
        // only the local player's current stroke with a newer seed adds kick.
        if (stroke.progress() >= 0.0F) {
            WoodChips.emit(stroke);
            progressTarget = stroke.pos().immutable();
            authoritativeProgress = stroke.progress();
            if (stroke.player() == mc.player.getId() && stroke.requestId() == requestId
                    && target != null && target.equals(stroke.pos())
                    && stroke.seed() > lastImpactSeed) {
                lastImpactSeed = stroke.seed();
                // The kick is 0.55 plus removed/420, capped at 1.05; for example, removed 105
                // gives 0.8, and the cap is reached at 210.
                if (mc.gui.screen() == null) kick = Math.min(1.05F, 0.55F + stroke.removed() / 420.0F);
            }
        }
        // Everything below applies only to replies for this player's current request on the
        // current target.
        if (stroke.player() != mc.player.getId() || stroke.requestId() != requestId
                || target == null || !target.equals(stroke.pos())) return;
        // -1: server accepted the stroke
        if (stroke.progress() == -1.0F) {
            // Only the first acknowledgement while active is taken, and only with a seed newer
            // than any seen; it adopts the server's duration.
            if (active && !acknowledged && stroke.seed() > lastServerSeed) {
                acknowledged = true;
                serverSeed = stroke.seed();
                lastServerSeed = stroke.seed();
                duration = stroke.duration();
                ChopAnimations.confirmLocal(duration, requestId, stroke.seed());
            }
            return;
        }
        // -2: server cancelled the stroke
        if (stroke.progress() == -2.0F) {
            // Once acknowledged, only a cancel with that stroke's seed counts; before that, only
            // one newer than any seen. Raising the watermark stops a repeat.
            if (acknowledged ? stroke.seed() != serverSeed : stroke.seed() <= lastServerSeed) return;
            lastServerSeed = Math.max(lastServerSeed, stroke.seed());
            clearStroke();
            return;
        }
        // Misses and contact are trusted only after acknowledgement and only for that stroke's
        // seed.
        if (!acknowledged || stroke.seed() != serverSeed) return;
        // -3: the stroke missed
        if (stroke.progress() == -3.0F) {
            missed = true;
            contactConfirmed = false;
            // Advancing age to at least the contact tick shortens what is left of the stroke and
            // moves sameTool past its early check.
            age = Math.max(age, Chopping.contactTick(tool));
            return;
        }
        if (stroke.progress() >= 0.0F) {
            contactConfirmed = true;
            missed = false;
        }
    }

    @SubscribeEvent
    public static void shake(ViewportEvent.ComputeCameraAngles event) {
        // Pitch grows by kick×0.52×scale and roll by kick×0.20×scale, mirrored for a left main
        // arm; for example, kick 1.0 at scale 1 adds 0.52 pitch and ±0.20 roll.
        if (kick < 0.02F) return;
        float s = ImmersiveTreeChopConfig.CAMERA_SHAKE.get().floatValue();
        event.setPitch(event.getPitch() + kick * 0.52F * s);
        event.setRoll(event.getRoll() + kick * 0.20F * s
                * (Minecraft.getInstance().player != null
                && Minecraft.getInstance().player.getMainArm() == HumanoidArm.LEFT ? -1 : 1));
    }

    @SubscribeEvent
    public static void extractChips(ExtractLevelRenderStateEvent event) {
        WoodChips.extract(event);
    }

    @SubscribeEvent
    public static void chips(SubmitCustomGeometryEvent event) {
        WoodChips.render(event);
    }

    public static void hud(GuiGraphicsExtractor gui, DeltaTracker delta) {
        var mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || mc.gui.hud.isHidden()
                || mc.gui.screen() != null) return;
        if (!Chopping.axe(mc.player.getMainHandItem()) || mc.player.isShiftKeyDown()
                || !(mc.hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) return;
        // A block that is not a cut log, or is a stump, gets no bar; only a stump can show the
        // hint.
        if (!(mc.level.getBlockEntity(hit.getBlockPos()) instanceof CutLogBlockEntity cut) || cut.stump()) {
            if (ImmersiveTreeChopConfig.SHOW_HINTS.get()
                    && mc.level.getBlockEntity(hit.getBlockPos()) instanceof CutLogBlockEntity stumpBlock
                    && stumpBlock.stump()) {
                gui.centeredText(mc.font, Component.translatable("timberfall.stump"),
                        gui.guiWidth() / 2, gui.guiHeight() / 2 + 24, 0xFFDDC6A7);
            }
            return;
        }
        if (!ImmersiveTreeChopConfig.SHOW_PROGRESS.get()) return;
        int x = gui.guiWidth() / 2;
        int y = gui.guiHeight() / 2 + 22;
        // A 74×6 dark box frames a 70×2 track.
        gui.fill(x - 37, y - 1, x + 37, y + 5, 0xA0000000);
        gui.fill(x - 35, y + 1, x + 35, y + 3, 0xFF46362B);
        float value;
        // A live scan of the aimed-at tree wins, then the last server progress for that block,
        // then empty.
        if (checkedTree != null && hit.getBlockPos().equals(checked)) {
            value = Chopping.progress(mc.level, checkedTree);
        } else if (hit.getBlockPos().equals(progressTarget)) {
            value = authoritativeProgress;
        } else {
            value = 0.0F;
        }
        // The value is clamped to 0..1 and scaled to 70 pixels, so 0.5 fills 35 and the initial -1
        // fills none.
        int filled = Math.round(70.0F * Math.max(0.0F, Math.min(1.0F, value)));
        gui.fill(x - 35, y + 1, x - 35 + filled, y + 3, 0xFFDFB681);
    }
}
