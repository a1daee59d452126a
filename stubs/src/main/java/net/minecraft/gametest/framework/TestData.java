// Stand-in for net.minecraft.gametest.framework.TestData: how a game test runs (environment, template, ticks).
package net.minecraft.gametest.framework;

import net.minecraft.resources.Identifier;

/**
 * @param structure  the template the test stands in (the stand-in lays a plain floor instead)
 * @param maxTicks   ticks the test may take before it times out
 * @param setupTicks ticks waited before the test function runs
 */
public record TestData<EnvironmentType>(EnvironmentType environment, Identifier structure, int maxTicks,
                                        int setupTicks, boolean required) {
}
