/*
 * Wires the mod's client side into the event bus when the mod is constructed. It registers a
 * config screen factory, then adds listeners that attach renderers for the block entity and three
 * entity types, a HUD layer drawn above all others, and a sprite-based provider for the landing
 * dust particle. Finally it calls ChopAnimations.register directly. The nested Dust particle
 * recomputes its opacity every tick from LandingTransition.
 */
package dev.elrerel.immersivetreechop.client;

import dev.elrerel.immersivetreechop.ImmersiveTreeChop;
import dev.elrerel.immersivetreechop.animation.LandingTransition;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/**
 * Client-only entry point; it registers the mod's own configuration screen as the config menu for
 * this mod id, and the renderers, HUD layer, dust particles and chop animation layer.
 */
@Mod(value = "timberfall", dist = Dist.CLIENT)
public final class ImmersiveTreeChopClient {
    /**
     * This runs once at mod construction; the listeners fire later, when the game posts each
     * registration event.
     */
    public ImmersiveTreeChopClient(IEventBus bus, ModContainer container) {
        container.registerExtensionPoint(IConfigScreenFactory.class, (mod, parent) -> new ChopConfigScreen(parent));
        bus.addListener((EntityRenderersEvent.RegisterRenderers event) -> {
            event.registerBlockEntityRenderer(ImmersiveTreeChop.CUT_LOG_ENTITY.get(), CutLogRenderer::new);
            event.registerEntityRenderer(ImmersiveTreeChop.FALLING_TREE.get(), FallingTreeRenderer::new);
            event.registerEntityRenderer(ImmersiveTreeChop.LOOSE_LOG.get(), LooseLogRenderer::new);
            // Legacy wood only turns into loose logs on the server, so it draws nothing.
            event.registerEntityRenderer(ImmersiveTreeChop.LEGACY_WOOD.get(), NoopRenderer::new);
        });
        bus.addListener((RegisterGuiLayersEvent event) -> event.registerAboveAll(
                Identifier.fromNamespaceAndPath(ImmersiveTreeChop.ID, "chop_hud"), ChopClient::hud));
        // Each spawned dust particle gets a sprite picked at random from the registered set.
        bus.addListener((RegisterParticleProvidersEvent event) -> event.registerSpriteSet(ImmersiveTreeChop.LANDING_DUST.get(),
                sprites -> (type, level, x, y, z, dx, dy, dz, random) ->
                        new Dust(level, x, y, z, dx, dy, dz, sprites.get(random))));
        ChopAnimations.register();
    }

    /** Landing dust: drifts, slows down and fades in and out by LandingTransition.dustAlpha. */
    private static final class Dust extends SingleQuadParticle {
        /**
         * Velocity is reassigned after super, replacing whatever motion the base constructor set.
         * Friction 0.92 slows the drift each tick, the lifetime is 30 to 45 ticks, and alpha
         * starts at zero so the particle fades in.
         */
        private Dust(ClientLevel level, double x, double y, double z, double dx, double dy, double dz, TextureAtlasSprite sprite) {
            super(level, x, y, z, dx, dy, dz, sprite);
            xd = dx;
            yd = dy;
            zd = dz;
            friction = 0.92F;
            lifetime = 30 + level.getRandom().nextInt(16);
            alpha = 0;
        }

        @Override
        public void tick() {
            super.tick();
            // Alpha is recomputed after the base tick has advanced age.
            alpha = LandingTransition.dustAlpha(age, lifetime);
        }

        @Override
        protected Layer getLayer() {
            // The translucent layer lets the fractional alpha blend.
            return Layer.TRANSLUCENT;
        }
    }
}
