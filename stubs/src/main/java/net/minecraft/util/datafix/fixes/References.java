// Stand-in for Minecraft's data fixer type references.
package net.minecraft.util.datafix.fixes;

import com.mojang.datafixers.DSL;

public final class References {
    private References() {}

    public static final DSL.TypeReference ITEM_STACK = reference("item_stack");
    public static final DSL.TypeReference ENTITY = reference("entity");
    public static final DSL.TypeReference PLAYER = reference("player");
    public static final DSL.TypeReference SAVED_DATA_COMMAND_STORAGE = reference("saved_data/command_storage");

    private static DSL.TypeReference reference(String name) { return () -> name; }
}
