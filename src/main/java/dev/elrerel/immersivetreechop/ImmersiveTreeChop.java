/*
 * Registers the game content the mod adds: a dust particle, three sounds, the cut log block and
 * its block entity type, and three entity types, all through deferred registers whose suppliers
 * run only when the registry events fire. The constructor attaches each register to the mod event
 * bus, adds the client config, installs listeners for network payloads and game tests, and hooks
 * the Chopping class to the game event bus. Static fields initialise in textual order, so each
 * register must be declared above the holders created from it.
 */
package dev.elrerel.immersivetreechop;

import dev.elrerel.immersivetreechop.block.CutLogBlock;
import dev.elrerel.immersivetreechop.block.CutLogBlockEntity;
import dev.elrerel.immersivetreechop.entity.FallingTreeEntity;
import dev.elrerel.immersivetreechop.entity.LegacyWoodMigrationEntity;
import dev.elrerel.immersivetreechop.entity.LooseLogEntity;
import dev.elrerel.immersivetreechop.gametest.BugfixUpdateTests;
import dev.elrerel.immersivetreechop.gametest.ChopAnimationTests;
import dev.elrerel.immersivetreechop.gametest.GameplayFixTests;
import dev.elrerel.immersivetreechop.gametest.ImmersiveTreeChopTests;
import dev.elrerel.immersivetreechop.gametest.LandingUpdateTests;
import dev.elrerel.immersivetreechop.gametest.PortTests;
import dev.elrerel.immersivetreechop.gametest.TreeImpactTests;
import dev.elrerel.immersivetreechop.gametest.TreeRecognitionTests;
import dev.elrerel.immersivetreechop.gametest.TreeSoundTests;
import dev.elrerel.immersivetreechop.gametest.Version26Tests;
import dev.elrerel.immersivetreechop.network.ChopPayload;
import dev.elrerel.immersivetreechop.network.StrokePayload;
import dev.elrerel.immersivetreechop.server.Chopping;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod("timberfall")
public final class ImmersiveTreeChop {
    public static final String ID = "timberfall";
    public static final DeferredRegister<ParticleType<?>> PARTICLES = DeferredRegister.create(Registries.PARTICLE_TYPE, ID);
    /**
     * Passing false leaves the particle subject to the client's normal particle limiting instead
     * of always rendering.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> LANDING_DUST = PARTICLES.register("landing_dust", () -> new SimpleParticleType(false));
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, ID);
    public static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(Registries.SOUND_EVENT, ID);
    /**
     * sound() reads SOUNDS, so these holders must stay below its declaration; one declared above
     * it would meet a null register during class initialisation.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> SWISH = sound("axe_swish");
    public static final DeferredHolder<SoundEvent, SoundEvent> CHOP = sound("wood_chop");
    public static final DeferredHolder<SoundEvent, SoundEvent> FALL = sound("tree_fall");

    /**
     * Creates a variable-range event, whose audible distance grows with playback volume, under an
     * identifier in the mod namespace that matches the registry name.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String name) {
        return SOUNDS.register(name, () -> SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath(ID, name)));
    }

    /**
     * noOcclusion keeps neighbouring faces rendered and dynamicShape stops the shape being cached
     * per state; setId must carry the same key the block is registered under.
     */
    public static final DeferredHolder<Block, CutLogBlock> CUT_LOG = BLOCKS.register("cut_log",
            () -> new CutLogBlock(BlockBehaviour.Properties.of().strength(2.0F).sound(SoundType.WOOD)
                    .noOcclusion().dynamicShape().setId(ResourceKey.create(Registries.BLOCK,
                            Identifier.fromNamespaceAndPath(ID, "cut_log")))));
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, ID);
    /**
     * CUT_LOG.get() runs inside the supplier, so it resolves only when block entity types are
     * registered, which happens after blocks; calling it at class load would throw.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CutLogBlockEntity>> CUT_LOG_ENTITY =
            BLOCK_ENTITIES.register("cut_log", () -> new BlockEntityType<>(CutLogBlockEntity::new, CUT_LOG.get()));
    public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, ID);
    /**
     * Tracking range is in chunks and update interval in ticks: the falling tree syncs every tick
     * within 8 chunks, the loose log every 2 ticks within 6.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<FallingTreeEntity>> FALLING_TREE = ENTITIES.register("falling_tree",
            () -> EntityType.Builder.of(FallingTreeEntity::new, MobCategory.MISC).sized(1.0F, 1.0F)
                    .clientTrackingRange(8).updateInterval(1)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath(ID, "falling_tree"))));
    public static final DeferredHolder<EntityType<?>, EntityType<LooseLogEntity>> LOOSE_LOG = ENTITIES.register("loose_log",
            () -> EntityType.Builder.of(LooseLogEntity::new, MobCategory.MISC).sized(0.84F, 0.84F)
                    .clientTrackingRange(6).updateInterval(2)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath(ID, "loose_log"))));
    /**
     * The registry name timber_log, not the field name, is the id saved entities of this type
     * carry; it syncs only once per 20 ticks within 2 chunks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<LegacyWoodMigrationEntity>> LEGACY_WOOD = ENTITIES.register("timber_log",
            () -> EntityType.Builder.of(LegacyWoodMigrationEntity::new, MobCategory.MISC).sized(1.0F, 1.0F)
                    .clientTrackingRange(2).updateInterval(20)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath(ID, "timber_log"))));

    public ImmersiveTreeChop(IEventBus bus, ModContainer container) {
        // As a CLIENT config this spec is loaded only on the client side.
        container.registerConfig(ModConfig.Type.CLIENT, ImmersiveTreeChopConfig.CLIENT);
        // Each register must be attached to the mod bus here, or its entries are never registered
        // and their holders fail on get().
        BLOCKS.register(bus);
        BLOCK_ENTITIES.register(bus);
        ENTITIES.register(bus);
        SOUNDS.register(bus);
        PARTICLES.register(bus);
        bus.addListener(ImmersiveTreeChop::network);
        bus.addListener((RegisterGameTestsEvent event) -> {
            PortTests.register(event, ImmersiveTreeChopTests.class);
            PortTests.register(event, LandingUpdateTests.class);
            PortTests.register(event, ChopAnimationTests.class);
            PortTests.register(event, GameplayFixTests.class);
            PortTests.register(event, TreeRecognitionTests.class);
            PortTests.register(event, TreeImpactTests.class);
            PortTests.register(event, TreeSoundTests.class);
            PortTests.register(event, BugfixUpdateTests.class);
            PortTests.register(event, Version26Tests.class);
        });
        // Passing a class rather than an instance subscribes its static event handler methods, and
        // to the game bus rather than the mod bus.
        NeoForge.EVENT_BUS.register(Chopping.class);
    }

    private static void network(RegisterPayloadHandlersEvent event) {
        // Client and server must register the same version string here, or NeoForge rejects the
        // connection for these payloads.
        PayloadRegistrar registrar = event.registrar("26.2-2");
        // ChopPayload travels from client to server and StrokePayload from server to client; each
        // side decodes with the codec, then runs the handle method.
        registrar.playToServer(ChopPayload.TYPE, ChopPayload.CODEC, ChopPayload::handle);
        registrar.playToClient(StrokePayload.TYPE, StrokePayload.CODEC, StrokePayload::handle);
    }
}
