// Stand-in for NeoForge's RegisterGameTestsEvent: collects test environments and test instances
// in registration order; the game-test runner reads them from tests().
package net.neoforged.neoforge.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTestInstance;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterGameTestsEvent extends Event implements IModBusEvent {
    private final Map<Identifier, TestEnvironmentDefinition<?>> environments = new LinkedHashMap<>();
    private final Map<Identifier, GameTestInstance> tests = new LinkedHashMap<>();

    public Holder<TestEnvironmentDefinition<?>> registerEnvironment(final Identifier id,
                                                                     final TestEnvironmentDefinition<?> definition) {
        if (environments.putIfAbsent(id, definition) != null) throw new IllegalStateException("Duplicate test environment " + id);
        return Holder.direct(definition);
    }

    public void registerTest(final Identifier id, final GameTestInstance test) {
        if (tests.putIfAbsent(id, test) != null) throw new IllegalStateException("Duplicate game test " + id);
    }

    /** Host side: the registered tests by id, in registration order. */
    public Map<Identifier, GameTestInstance> tests() {
        return Collections.unmodifiableMap(tests);
    }
}
