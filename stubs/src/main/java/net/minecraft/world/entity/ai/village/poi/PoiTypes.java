// Stand-in for Minecraft's point-of-interest types, looked up by block state.
package net.minecraft.world.entity.ai.village.poi;

import net.minecraft.core.Holder;
import net.minecraft.world.level.block.state.BlockState;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public final class PoiTypes {
    private static final Map<BlockState, Holder<PoiType>> TYPE_BY_STATE = new HashMap<>();

    private PoiTypes() {}

    public static Optional<Holder<PoiType>> forState(BlockState state) { return Optional.ofNullable(TYPE_BY_STATE.get(state)); }

    public static boolean hasPoi(BlockState state) { return TYPE_BY_STATE.containsKey(state); }

    /** Registers the states a point-of-interest type covers (the host's part). */
    public static void registerBlockStates(Holder<PoiType> type) {
        for (BlockState state : type.value().matchingStates()) TYPE_BY_STATE.put(state, type);
    }
}
