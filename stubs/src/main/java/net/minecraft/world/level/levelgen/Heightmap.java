// Stand-in for Minecraft's heightmap (one column height per x/z in a chunk).
package net.minecraft.world.level.levelgen;

import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public class Heightmap {
    private final Types type;
    private final long[] data;

    public Heightmap(Types type, long[] data) {
        this.type = type;
        this.data = data;
    }

    /**
     * The chunk is ignored here; Minecraft sizes the data from the chunk's height.
     */
    public Heightmap(ChunkAccess chunk, Types type) {
        this(type, new long[37]);
    }

    public static void primeHeightmaps(ChunkAccess chunk, Set<Types> types) {
        for (Types type : types) chunk.getOrCreateHeightmapUnprimed(type);
    }

    public long[] getRawData() { return data; }

    public Types getType() { return type; }

    public enum Types {
        WORLD_SURFACE_WG, WORLD_SURFACE, OCEAN_FLOOR_WG, OCEAN_FLOOR, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES;

        /** Whether a block counts for this heightmap. */
        public Predicate<BlockState> isOpaque() {
            return switch (this) {
                case WORLD_SURFACE, WORLD_SURFACE_WG -> state -> !state.isAir();
                case OCEAN_FLOOR, OCEAN_FLOOR_WG -> BlockState::blocksMotion;
                case MOTION_BLOCKING -> state -> state.blocksMotion() || !state.getFluidState().isEmpty();
                case MOTION_BLOCKING_NO_LEAVES -> state -> (state.blocksMotion() || !state.getFluidState().isEmpty())
                        && !state.is(BlockTags.LEAVES);
            };
        }
    }
}
