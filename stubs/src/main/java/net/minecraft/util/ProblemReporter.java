// Stand-in for net.minecraft.util.ProblemReporter: where value input/output report what they could not read or write.
package net.minecraft.util;

public interface ProblemReporter {
    ProblemReporter DISCARDING = problem -> { };

    void report(String problem);
}
