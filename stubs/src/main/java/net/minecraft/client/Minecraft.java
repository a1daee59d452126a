// Stand-in for net.minecraft.client.Minecraft: the client singleton; joins a stand-in server's game as a mirror,
// ticks the client (keys, entities, animation layers, particles) and draws frames by recording what renderers and GUI
// layers submit.
package net.minecraft.client;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;
import com.zigythebird.playeranim.api.PlayerAnimationAccess;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    /** GUI size in scaled pixels (an 854x480 window at GUI scale 2). */
    private static final int GUI_WIDTH = 427, GUI_HEIGHT = 240;
    private static Minecraft instance;

    public ClientLevel level;
    public LocalPlayer player;
    public MultiPlayerGameMode gameMode;
    public HitResult hitResult;
    public Entity crosshairPickEntity;
    public Screen screen;
    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    public final ParticleEngine particleEngine = new ParticleEngine();
    /** Filled by EntityRenderersEvent.RegisterRenderers; renderers are made from them on join. */
    public final Map<EntityType<?>, EntityRendererProvider<?>> entityRenderers = new LinkedHashMap<>();
    public final Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> blockEntityRenderers = new LinkedHashMap<>();
    private final Map<EntityType<?>, EntityRenderer<?, ?>> entityRendererCache = new LinkedHashMap<>();
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?, ?>> blockEntityRendererCache = new LinkedHashMap<>();
    private final BlockColors blockColors = new BlockColors();
    private final ModelManager modelManager = new ModelManager();
    private Entity cameraEntity;
    private boolean paused;
    private float partialTick = 1.0F;
    private MinecraftServer server;
    private Runnable serverListener;
    /** What the last renderFrame() drew; null before the first frame. */
    public Frame lastFrame;

    /** One drawn frame: camera angles after ViewportEvent, the level state, what renderers submitted, and the GUI. */
    public record Frame(float yaw, float pitch, float roll, LevelRenderState levelState,
                        SubmitRecorder submitted, List<ParticleEngine.Drawn> particles, GuiGraphics gui) {
    }

    /**
     * Made on the first call here; in the game the instance is set when the client starts, and
     * getInstance never creates one.
     */
    public static Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    // ---- joining and leaving a game ----

    /** Host: joins the game of server as its player; the client level mirrors the player's server level. */
    public void joinGame(final MinecraftServer server, final ServerPlayer serverPlayer) {
        leaveGame();
        this.server = server;
        level = new ClientLevel(this, serverPlayer.level());
        player = new LocalPlayer(level, serverPlayer);
        level.addPlayer(player);
        gameMode = new MultiPlayerGameMode(this, serverPlayer);
        // The player's connection: payloads reach this client; other packets need no handling here.
        if (serverPlayer.connection == null) serverPlayer.connection = new ServerGamePacketListenerImpl(serverPlayer, packet -> {});
        level.syncFromServer();
        serverListener = () -> {
            if (level != null) level.syncFromServer();
        };
        server.addTickListener(serverListener);
        entityRendererCache.clear();
        blockEntityRendererCache.clear();
    }

    /** Host: leaves the game (disconnect): no level, no player. */
    public void leaveGame() {
        if (level != null) level.disconnect();
        if (server != null && serverListener != null) server.removeTickListener(serverListener);
        level = null;
        player = null;
        gameMode = null;
        hitResult = null;
        crosshairPickEntity = null;
        cameraEntity = null;
        server = null;
        particleEngine.clear();
    }

    // ---- state ----

    public Entity getCameraEntity() { return cameraEntity != null ? cameraEntity : player; }
    /**
     * The game's tracker advances with wall-clock time and reacts to pausing. This one hands out a
     * fresh tracker fixed at the value last given to setPartialTick (1 until then), whatever
     * argument it is asked with.
     */
    public DeltaTracker getDeltaTracker() { return DeltaTracker.fixed(partialTick); }
    /** Host: the partial tick the next frames are drawn at. */
    public void setPartialTick(final float partialTick) { this.partialTick = partialTick; }
    public BlockColors getBlockColors() { return blockColors; }
    public ModelManager getModelManager() { return modelManager; }
    public int getWindowWidth() { return GUI_WIDTH; }
    public int getWindowHeight() { return GUI_HEIGHT; }

    public void setScreen(final Screen screen) {
        if (this.screen != null && this.screen != screen) this.screen.removed();
        this.screen = screen;
        if (screen != null) screen.init(this, GUI_WIDTH, GUI_HEIGHT);
    }

    // ---- ticking ----

    /**
     * One client tick: server changes applied, ClientTickEvent.Pre, crosshair pick, keys, entities, animation layers and
     * particles, ClientTickEvent.Post.
     */
    public void tick() {
        // Packets that arrived since the last tick are handled first, as the game does before its tick.
        if (level != null) level.syncFromServer();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (level != null && !paused) {
            pick(1.0F);
            handleKeybinds();
            level.tickEntities();
            for (final Entity entity : level.entitiesForRendering()) {
                if (entity instanceof Avatar avatar) PlayerAnimationAccess.tick(avatar);
            }
            particleEngine.tick();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** Host: presses and releases the attack key, then runs a tick (the click is handled in it). */
    public void clickAttack() {
        options.keyAttack.setDown(true);
        options.keyAttack.setDown(false);
        tick();
    }

    private void handleKeybinds() {
        if (screen != null || player == null) return;
        boolean attacked = false;
        while (options.keyAttack.consumeClick()) attacked |= startAttack();
        if (!attacked) continueAttack(options.keyAttack.isDown());
    }

    /** The attack key: InteractionKeyMappingTriggered first; if not cancelled, attack the entity or start mining. */
    private boolean startAttack() {
        // The game first checks a miss cooldown, busy hands and whether the held item is enabled,
        // and on a MISS result it resets the attack strength and starts that cooldown. None of
        // that happens here: only entity hits and non-air block hits act.
        if (hitResult == null) return false;
        final var event = NeoForge.EVENT_BUS.post(
                new InputEvent.InteractionKeyMappingTriggered(0, options.keyAttack, InteractionHand.MAIN_HAND));
        if (event.isCanceled()) {
            if (event.shouldSwingHand()) player.swing(InteractionHand.MAIN_HAND);
            return false;
        }
        boolean started = false;
        if (hitResult instanceof EntityHitResult hit) {
            gameMode.attack(player, hit.getEntity());
        } else if (hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK
                && !level.getBlockState(hit.getBlockPos()).isAir()) {
            started = gameMode.startDestroyBlock(hit.getBlockPos(), hit.getDirection());
        }
        if (event.shouldSwingHand()) player.swing(InteractionHand.MAIN_HAND);
        return started;
    }

    /** Holding the key on a block: InteractionKeyMappingTriggered again each tick; if not cancelled, mining goes on. */
    private void continueAttack(final boolean held) {
        if (held && !player.isUsingItem() && hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK
                && !level.getBlockState(hit.getBlockPos()).isAir()) {
            final var event = NeoForge.EVENT_BUS.post(
                    new InputEvent.InteractionKeyMappingTriggered(0, options.keyAttack, InteractionHand.MAIN_HAND));
            if (event.isCanceled()) {
                if (event.shouldSwingHand()) player.swing(InteractionHand.MAIN_HAND);
                gameMode.stopDestroyBlock();
                return;
            }
            gameMode.continueDestroyBlock(hit.getBlockPos(), hit.getDirection());
            // The game swings the hand and spawns crack particles only when continueDestroyBlock
            // returns true; here the hand swings on every held tick on a block, whatever that call
            // does.
            player.swing(InteractionHand.MAIN_HAND);
        } else {
            // This branch is also reached while an item is in use or when the aimed block is air,
            // so mining stops then; in the game, neither case touches mining.
            gameMode.stopDestroyBlock();
        }
    }

    /** Sets hitResult and crosshairPickEntity from the camera entity's look: nearest block or entity in reach. */
    public void pick(final float partial) {
        final Entity camera = getCameraEntity();
        if (camera == null || level == null) return;
        final Vec3 from = camera.getEyePosition(partial);
        final Vec3 look = camera.getViewVector(partial);
        final double blockRange = player.blockInteractionRange(), entityRange = player.entityInteractionRange();
        final Vec3 to = from.add(look.scale(Math.max(blockRange, entityRange)));
        final BlockHitResult block = level.clip(new ClipContext(from, to, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, camera));
        HitResult best = block;
        double bestDistance = block.getType() == HitResult.Type.MISS ? Double.POSITIVE_INFINITY : from.distanceToSqr(block.getLocation());
        if (bestDistance > blockRange * blockRange) {
            final Vec3 end = from.add(look.scale(blockRange));
            best = BlockHitResult.miss(end, block.getDirection(), net.minecraft.core.BlockPos.containing(end));
        }
        Entity picked = null;
        final Vec3 entityEnd = from.add(look.scale(entityRange));
        for (final Entity entity : level.getEntities(camera, new AABB(from, to).inflate(1.0), e -> e.isPickable() && !e.isSpectator())) {
            final AABB box = entity.getBoundingBox().inflate(entity.getPickRadius());
            final var hit = box.contains(from) ? java.util.Optional.of(from) : box.clip(from, entityEnd);
            if (hit.isEmpty()) continue;
            final double d = from.distanceToSqr(hit.get());
            if (d < bestDistance && d <= entityRange * entityRange) {
                bestDistance = d;
                best = new EntityHitResult(entity, hit.get());
                picked = entity;
            }
        }
        hitResult = best;
        crosshairPickEntity = picked;
    }

    // ---- drawing ----

    /**
     * One frame: ViewportEvent.ComputeCameraAngles, ExtractLevelRenderStateEvent, the players' animation layers, then
     * each registered block entity and entity renderer extracts and submits (posed relative to the camera),
     * SubmitCustomGeometryEvent, the GUI layers and the open screen. Everything submitted is recorded in the returned
     * frame (also {@link #lastFrame}).
     */
    public Frame renderFrame() {
        final DeltaTracker delta = getDeltaTracker();
        final float partial = delta.getGameTimeDeltaPartialTick(false);
        final Entity camera = getCameraEntity();
        final LevelRenderState state = new LevelRenderState();
        final SubmitRecorder collector = new SubmitRecorder();
        float yaw = 0, pitch = 0, roll = 0;
        List<ParticleEngine.Drawn> particles = List.of();
        if (level != null && camera != null) {
            final var angles = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(partial,
                    camera.yRotO + (camera.getYRot() - camera.yRotO) * partial,
                    camera.xRotO + (camera.getXRot() - camera.xRotO) * partial, 0.0F));
            yaw = angles.getYaw();
            pitch = angles.getPitch();
            roll = angles.getRoll();
            final Vec3 cameraPos = camera.getEyePosition(partial);
            state.cameraRenderState.pos = cameraPos;
            state.cameraRenderState.orientation.rotationYXZ((float) Math.toRadians(-yaw + 180.0F),
                    (float) Math.toRadians(-pitch), (float) Math.toRadians(-roll));
            NeoForge.EVENT_BUS.post(new ExtractLevelRenderStateEvent(level, delta, state));
            // The players' animation layers are processed for the frame before anything is drawn.
            for (final Entity entity : level.entitiesForRendering()) {
                if (entity instanceof Avatar avatar) PlayerAnimationAccess.process(avatar, partial);
            }
            for (final BlockEntity blockEntity : level.blockEntities()) renderBlockEntity(blockEntity, partial, state, collector);
            for (final Entity entity : level.entitiesForRendering()) {
                // The camera entity is never drawn here, as in a first-person view at all times;
                // the game draws it in third-person views.
                if (entity != camera) renderEntity(entity, partial, state, collector);
            }
            NeoForge.EVENT_BUS.post(new SubmitCustomGeometryEvent(state, new PoseStack(), collector));
            particles = particleEngine.draw(partial);
        }
        final GuiGraphics gui = this.gui.render(delta);
        lastFrame = new Frame(yaw, pitch, roll, state, collector, particles, gui);
        return lastFrame;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void renderBlockEntity(final BlockEntity blockEntity, final float partial, final LevelRenderState state,
                                   final SubmitRecorder collector) {
        final BlockEntityType<?> type = blockEntity.getType();
        final BlockEntityRendererProvider provider = blockEntityRenderers.get(type);
        if (provider == null) return;
        final BlockEntityRenderer renderer = blockEntityRendererCache.computeIfAbsent(type,
                t -> provider.create(new BlockEntityRendererProvider.Context()));
        final var renderState = renderer.createRenderState();
        final Vec3 camera = state.cameraRenderState.pos;
        renderer.extractRenderState(blockEntity, renderState, partial, camera, null);
        final PoseStack pose = new PoseStack();
        final var pos = blockEntity.getBlockPos();
        pose.translate(pos.getX() - camera.x, pos.getY() - camera.y, pos.getZ() - camera.z);
        collector.setSource(blockEntity);
        renderer.submit(renderState, pose, collector, state.cameraRenderState);
        collector.setSource(null);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void renderEntity(final Entity entity, final float partial, final LevelRenderState state,
                              final SubmitRecorder collector) {
        final EntityType<?> type = entity.getType();
        final EntityRendererProvider provider = entityRenderers.get(type);
        if (provider == null) return;
        final EntityRenderer renderer = entityRendererCache.computeIfAbsent(type,
                t -> provider.create(new EntityRendererProvider.Context()));
        final var renderState = renderer.createRenderState();
        renderer.extractRenderState(entity, renderState, partial);
        final Vec3 camera = state.cameraRenderState.pos;
        final Vec3 at = entity.getPosition(partial).subtract(camera);
        final PoseStack pose = new PoseStack();
        pose.translate(at.x, at.y, at.z);
        collector.setSource(entity);
        renderer.submit(renderState, pose, collector, state.cameraRenderState);
        collector.setSource(null);
    }
}
