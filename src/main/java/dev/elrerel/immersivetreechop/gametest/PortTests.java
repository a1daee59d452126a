/*
 * Adapts annotated test classes to NeoForge's game test registration by reflection. register()
 * scans a suite for methods carrying this package's GameTest annotation. For each one it registers
 * an empty environment and a test instance, with ids built from the lowercased class and method
 * names under the timberfall namespace. run() invokes the method statically with the helper, so
 * annotated methods must be static and take a single GameTestHelper.
 */
package dev.elrerel.immersivetreechop.gametest;

import com.mojang.serialization.MapCodec;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestInstance;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;

public final class PortTests {
    // Registers every @GameTest method of the suite as its own test with an empty environment
    public static void register(RegisterGameTestsEvent event, Class<?> suite) {
        for (Method method : suite.getDeclaredMethods()) {
            GameTest spec = method.getAnnotation(GameTest.class);
            if (spec == null) continue;
            // The environment id joins class and method with an underscore, giving each test its
            // own empty AllOf environment.
            Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                    Identifier.fromNamespaceAndPath("timberfall", suite.getSimpleName().toLowerCase()
                            + "_" + method.getName().toLowerCase()),
                    new TestEnvironmentDefinition.AllOf(List.of()));
            // The structure comes from the annotation's namespace and path, for example
            // minecraft:igloo/top, and the timeout and setup ticks are copied unchanged.
            TestData<Holder<TestEnvironmentDefinition<?>>> info = new TestData<>(environment,
                    Identifier.fromNamespaceAndPath(spec.templateNamespace(), spec.template()),
                    spec.timeoutTicks(), spec.setupTicks(), true);
            // The test id joins class and method with a dot, for example
            // timberfall:landingupdatetests.<method>.
            event.registerTest(Identifier.fromNamespaceAndPath("timberfall", suite.getSimpleName().toLowerCase()
                    + "." + method.getName().toLowerCase()), new GameTestInstance(info) {
                @Override public void run(GameTestHelper helper) {
                    try {
                        method.invoke(null, helper);
                    } catch (InvocationTargetException e) {
                        // Unwrapping rethrows a test's own runtime failure, such as a helper
                        // assertion, unchanged; checked causes are wrapped.
                        if (e.getCause() instanceof RuntimeException r) throw r;
                        throw new RuntimeException(e.getCause());
                    } catch (ReflectiveOperationException e) {
                        throw new RuntimeException(e);
                    }
                }

                // The unit codec encodes no fields and always decodes back to this same instance.
                @Override public MapCodec<? extends GameTestInstance> codec() { return MapCodec.unit(this); }
                @Override protected MutableComponent typeDescription() {
                    return Component.literal("Immersive Tree Chop regression");
                }
            });
        }
    }
}
