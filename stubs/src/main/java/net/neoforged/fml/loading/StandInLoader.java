// Stand-in for FML's mod loading: finds the mods on the classpath, constructs their @Mod classes,
// registers their @EventBusSubscriber classes, and posts the registration events in the game's order.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class StandInLoader {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final Pattern MOD_ID = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"([^\"]+)\"");
    /** The registries mods add to, in the order the game fills them: each may use the ones before. */
    private static final List<ResourceKey<? extends Registry<?>>> REGISTRY_ORDER = List.of(
            Registries.BLOCK, Registries.ITEM, Registries.BLOCK_ENTITY_TYPE, Registries.ENTITY_TYPE,
            Registries.SOUND_EVENT, Registries.PARTICLE_TYPE, Registries.DATA_COMPONENT_TYPE);

    private static Dist loadedDist;
    private static ModContainer mod;
    private static RegisterGameTestsEvent gameTests;

    private StandInLoader() {
    }

    /**
     * Loads the mod once per run (mods cannot be unloaded): a second call for the same dist returns
     * the same container. Configs are read from and saved to gameDir/config.
     */
    public static synchronized ModContainer load(final Dist dist, final Path gameDir) {
        if (mod != null) {
            if (dist != loadedDist) throw new IllegalStateException("Mods are already loaded for " + loadedDist);
            return mod;
        }
        BuiltInRegistries.bootStrap();
        final ModFile file = findModFile();
        final IEventBus bus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        final ModContainer container = new ModContainer(file.modId(), bus, gameDir.resolve("config"));
        final ClassLoader loader = Thread.currentThread().getContextClassLoader();
        final List<Class<?>> mods = new ArrayList<>();
        for (final String name : file.classNames()) {
            final Class<?> type;
            try {
                type = Class.forName(name, false, loader);
            } catch (final ClassNotFoundException | LinkageError e) {
                continue;
            }
            final Mod modAnnotation = type.getAnnotation(Mod.class);
            if (modAnnotation != null && modAnnotation.value().equals(file.modId()) && has(modAnnotation.dist(), dist))
                mods.add(type);
            final EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            if (subscriber != null && (subscriber.modid().isEmpty() || subscriber.modid().equals(file.modId()))
                    && has(subscriber.value(), dist)) subscribe(type, bus);
        }
        // The entry class for both dists first, then the dist's own one.
        mods.sort(Comparator.comparingInt(type -> -type.getAnnotation(Mod.class).dist().length));
        for (final Class<?> type : mods) construct(type, bus, container, dist);

        // Only these seven registries get a RegisterEvent; NeoForge posts one for every registry,
        // so a mod registering into any other registry gets no event here.
        for (final ResourceKey<? extends Registry<?>> key : REGISTRY_ORDER)
            bus.post(new RegisterEvent(key, BuiltInRegistries.registry(key)));
        if (dist == Dist.CLIENT) {
            bus.post(new EntityRenderersEvent.RegisterRenderers());
            bus.post(new RegisterGuiLayersEvent());
            bus.post(new RegisterParticleProvidersEvent());
        }
        bus.post(new RegisterPayloadHandlersEvent());
        gameTests = bus.post(new RegisterGameTestsEvent());
        loadedDist = dist;
        mod = container;
        return container;
    }

    /** The loaded mod, or null before load(). */
    public static ModContainer mod() { return mod; }

    /** The game tests registered while loading, by id in registration order (empty before load()). */
    public static Map<Identifier, GameTestInstance> gameTests() {
        return gameTests == null ? Map.of() : gameTests.tests();
    }

    /** Posts RegisterCommandsEvent on the game bus with the server's dispatcher, as a starting server does. */
    public static void registerCommands(final MinecraftServer server) {
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
    }

    private static boolean has(final Dist[] dists, final Dist dist) {
        return Arrays.asList(dists).contains(dist);
    }

    /** Adds each static @SubscribeEvent method to the mod bus for mod-bus events, else to the game bus. */
    private static void subscribe(final Class<?> type, final IEventBus modBus) {
        for (final Method method : type.getDeclaredMethods()) {
            final SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
            if (subscribe == null) continue;
            if (!Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0]))
                throw new IllegalArgumentException(method + " must be static and take one event");
            addListener(IModBusEvent.class.isAssignableFrom(method.getParameterTypes()[0]) ? modBus : NeoForge.EVENT_BUS,
                    subscribe, method, method.getParameterTypes()[0].asSubclass(Event.class));
        }
    }

    private static <T extends Event> void addListener(final IEventBus bus, final SubscribeEvent subscribe,
                                                      final Method method, final Class<T> eventType) {
        method.setAccessible(true);
        bus.addListener(subscribe.priority(), subscribe.receiveCanceled(), eventType, event -> {
            try {
                method.invoke(null, event);
            } catch (final InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException r) throw r;
                if (e.getCause() instanceof Error error) throw error;
                throw new RuntimeException(e.getCause());
            } catch (final IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Calls the @Mod class's constructor with the parameters it asks for. */
    private static void construct(final Class<?> type, final IEventBus bus, final ModContainer container, final Dist dist) {
        final Constructor<?>[] constructors = type.getConstructors();
        if (constructors.length != 1) throw new IllegalStateException(type + " needs exactly one public constructor");
        final Class<?>[] parameters = constructors[0].getParameterTypes();
        final Object[] arguments = new Object[parameters.length];
        // Only IEventBus, ModContainer and Dist are supplied; FML also accepts an FMLModContainer
        // parameter, which throws here.
        for (int i = 0; i < parameters.length; i++) {
            if (parameters[i] == IEventBus.class) arguments[i] = bus;
            else if (parameters[i] == ModContainer.class) arguments[i] = container;
            else if (parameters[i] == Dist.class) arguments[i] = dist;
            else throw new IllegalStateException(type + " asks for an unsupported " + parameters[i]);
        }
        try {
            constructors[0].newInstance(arguments);
        } catch (final InvocationTargetException e) {
            throw new IllegalStateException("Failed to construct " + type, e.getCause());
        } catch (final ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to construct " + type, e);
        }
    }

    private record ModFile(String modId, List<String> classNames) {}

    /** The classpath entry holding META-INF/neoforge.mods.toml: its mod id and the classes it holds. */
    private static ModFile findModFile() {
        try {
            final Enumeration<URL> found = Thread.currentThread().getContextClassLoader().getResources(MODS_TOML);
            if (!found.hasMoreElements()) throw new IllegalStateException("No " + MODS_TOML + " on the classpath");
            // Only the first neoforge.mods.toml the class loader returns is read, whereas FML
            // loads every mod it discovers, so any further mod on the classpath is ignored.
            final URL url = found.nextElement();
            final String toml;
            try (InputStream in = url.openStream()) {
                toml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            final Matcher id = MOD_ID.matcher(toml);
            if (!id.find()) throw new IllegalStateException("No modId in " + url);
            return new ModFile(id.group(1), classNames(url));
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static List<String> classNames(final URL toml) throws IOException {
        final List<String> entries = new ArrayList<>();
        if (toml.getProtocol().equals("jar")) {
            try (JarFile jar = ((JarURLConnection) toml.openConnection()).getJarFile()) {
                jar.stream().forEach(entry -> entries.add(entry.getName()));
            }
        } else {
            final Path root;
            try {
                root = Path.of(toml.toURI()).getParent().getParent();
            } catch (final URISyntaxException e) {
                throw new IOException(e);
            }
            try (Stream<Path> files = Files.walk(root)) {
                files.forEach(path -> entries.add(root.relativize(path).toString().replace('\\', '/')));
            }
        }
        return entries.stream().filter(name -> name.endsWith(".class") && !name.contains("-"))
                .map(name -> name.substring(0, name.length() - ".class".length()).replace('/', '.')).sorted().toList();
    }
}
