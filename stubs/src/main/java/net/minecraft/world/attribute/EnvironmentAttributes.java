// Stand-in for Minecraft's environment attribute constants.
package net.minecraft.world.attribute;

import net.minecraft.world.level.MoonPhase;

public final class EnvironmentAttributes {
    public static final EnvironmentAttribute<MoonPhase> MOON_PHASE = new EnvironmentAttribute<>(
            (level, pos) -> MoonPhase.values()[(int) Math.floorMod(level.getDefaultClockTime() / 24000L, (long) MoonPhase.values().length)]);

    private EnvironmentAttributes() {}
}
