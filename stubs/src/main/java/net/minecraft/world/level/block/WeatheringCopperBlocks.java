// Stand-in for Minecraft's set of a copper block in its weathering stages, plain and waxed.
package net.minecraft.world.level.block;

import java.util.function.Function;

public final class WeatheringCopperBlocks {
    private final Block unaffected, exposed, weathered, oxidized;
    private final WeatheringCopperBlocks waxed;

    private WeatheringCopperBlocks(Block unaffected, Block exposed, Block weathered, Block oxidized, WeatheringCopperBlocks waxed) {
        this.unaffected = unaffected;
        this.exposed = exposed;
        this.weathered = weathered;
        this.oxidized = oxidized;
        this.waxed = waxed;
    }

    public static WeatheringCopperBlocks create(String name, Function<String, Block> factory) {
        WeatheringCopperBlocks waxed = new WeatheringCopperBlocks(factory.apply("waxed_" + name), factory.apply("waxed_exposed_" + name),
                factory.apply("waxed_weathered_" + name), factory.apply("waxed_oxidized_" + name), null);
        return new WeatheringCopperBlocks(factory.apply(name), factory.apply("exposed_" + name),
                factory.apply("weathered_" + name), factory.apply("oxidized_" + name), waxed);
    }

    public Block unaffected() { return unaffected; }
    public Block exposed() { return exposed; }
    public Block weathered() { return weathered; }
    public Block oxidized() { return oxidized; }
    public WeatheringCopperBlocks waxed() { return waxed == null ? this : waxed; }
}
