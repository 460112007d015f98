// Stand-in for Minecraft's inclusive min..max range.
package net.minecraft.util;

public record InclusiveRange<T extends Comparable<T>>(T minInclusive, T maxInclusive) {
    public InclusiveRange {
        if (minInclusive.compareTo(maxInclusive) > 0) throw new IllegalArgumentException("min_inclusive must be less than or equal to max_inclusive");
    }
    public InclusiveRange(T value) { this(value, value); }
    public boolean isValueInRange(T v) { return v.compareTo(minInclusive) >= 0 && v.compareTo(maxInclusive) <= 0; }
}
