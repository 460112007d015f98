// Stand-in for Minecraft's data fixer: knows no fixes, so data passes through unchanged.
package net.minecraft.util.datafix;

import com.mojang.datafixers.DSL;
import com.mojang.datafixers.DataFixer;
import com.mojang.serialization.Dynamic;

public final class DataFixers {
    private static final DataFixer FIXER = new DataFixer() {
        @Override public <T> Dynamic<T> update(DSL.TypeReference type, Dynamic<T> input, int version, int newVersion) { return input; }
    };

    private DataFixers() {}

    public static DataFixer getDataFixer() { return FIXER; }
}
