// Stand-in for Minecraft's problem reporter (minimal; created by the worldgen helper, owned by core).
package net.minecraft.util;

import java.util.ArrayList;
import java.util.List;

public interface ProblemReporter {
    ProblemReporter DISCARDING = problem -> { };

    void report(String problem);

    final class Collector implements ProblemReporter {
        private final List<String> problems = new ArrayList<>();

        @Override
        public void report(String problem) { problems.add(problem); }

        public List<String> problems() { return problems; }

        public boolean isEmpty() { return problems.isEmpty(); }
    }
}
