// Stand-in for net.minecraft.gametest.framework.TestEnvironmentDefinition: level conditions set up around a test.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;

public interface TestEnvironmentDefinition<SavedDataType> {
    /** Changes the level for the test and returns what teardown needs to undo it. */
    SavedDataType setup(ServerLevel level);

    default void teardown(final ServerLevel level, final SavedDataType saved) {
    }

    /** Every listed environment, set up in order and torn down in reverse. */
    record AllOf(List<Holder<TestEnvironmentDefinition<?>>> definitions) implements TestEnvironmentDefinition<List<Runnable>> {
        @Override
        public List<Runnable> setup(final ServerLevel level) {
            final List<Runnable> undo = new ArrayList<>();
            for (final Holder<TestEnvironmentDefinition<?>> definition : definitions) undo.add(apply(definition.value(), level));
            return undo;
        }

        @Override
        public void teardown(final ServerLevel level, final List<Runnable> undo) {
            for (int i = undo.size() - 1; i >= 0; i--) undo.get(i).run();
        }

        private static <T> Runnable apply(final TestEnvironmentDefinition<T> definition, final ServerLevel level) {
            final T saved = definition.setup(level);
            return () -> definition.teardown(level, saved);
        }
    }
}
