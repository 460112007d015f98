// Stand-in for Minecraft's set of one block per dye color.
package net.minecraft.world.level.block;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.world.item.DyeColor;

public final class ColorSet<T> {
    private final Map<DyeColor, T> byColor = new EnumMap<>(DyeColor.class);

    public ColorSet(Function<DyeColor, T> factory) {
        for (DyeColor color : DyeColor.values()) byColor.put(color, factory.apply(color));
    }

    public T pick(DyeColor color) { return byColor.get(color); }
    public T orange() { return pick(DyeColor.ORANGE); }
}
