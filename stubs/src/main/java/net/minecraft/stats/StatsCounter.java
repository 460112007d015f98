// Stand-in for Minecraft's statistics counter (stat name -> value).
package net.minecraft.stats;

import java.util.LinkedHashMap;
import java.util.Map;

public class StatsCounter {
    /**
     * Keyed by stat name strings, where Minecraft keys Stat objects.
     */
    protected final Map<String, Integer> stats = new LinkedHashMap<>();

    public void setValue(String stat, int value) { stats.put(stat, value); }
    public void increment(String stat, int by) { stats.merge(stat, by, Integer::sum); }
    public int getValue(String stat) { return stats.getOrDefault(stat, 0); }
}
