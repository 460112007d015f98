// Stand-in for Minecraft's structure lookup of a level: the structure starts placed in it.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureManager {
    private final LevelAccessor level;
    /**
     * Starts are kept in this map, keyed by packed chunk position and shared with every region
     * view, where Minecraft keeps them in the chunks themselves.
     */
    private final Map<Long, Map<Structure, StructureStart>> starts;

    public StructureManager(LevelAccessor level) { this(level, new LinkedHashMap<>()); }

    private StructureManager(LevelAccessor level, Map<Long, Map<Structure, StructureStart>> starts) {
        this.level = level;
        this.starts = starts;
    }

    public StructureManager forWorldGenRegion(LevelAccessor region) { return new StructureManager(region, starts); }

    /** Records a structure start placed with its origin in the given chunk. */
    public void setStartForStructure(ChunkPos chunk, Structure structure, StructureStart start) {
        starts.computeIfAbsent(chunk.pack(), k -> new LinkedHashMap<>()).put(structure, start);
    }

    public StructureStart getStartForStructure(ChunkPos chunk, Structure structure) {
        Map<Structure, StructureStart> inChunk = starts.get(chunk.pack());
        return inChunk == null ? null : inChunk.get(structure);
    }

    /** Every start of a matching structure whose bounds reach into the chunk. */
    public List<StructureStart> startsForStructure(int chunkX, int chunkZ, Predicate<Structure> predicate) {
        List<StructureStart> result = new ArrayList<>();
        int minX = chunkX << 4, minZ = chunkZ << 4;
        for (StructureStart start : allStarts()) {
            if (start.getStructure() == null || !predicate.test(start.getStructure()) || !start.isValid()) continue;
            if (start.getChunkPos().x() == chunkX && start.getChunkPos().z() == chunkZ
                    || start.getBoundingBox().intersects(minX, minZ, minX + 15, minZ + 15)) result.add(start);
        }
        return result;
    }

    public List<StructureStart> startsForStructure(ChunkPos chunk, Predicate<Structure> predicate) {
        return startsForStructure(chunk.x(), chunk.z(), predicate);
    }

    /** The start of a structure in the tag that has a piece covering the position, or the invalid start. */
    public StructureStart getStructureWithPieceAt(BlockPos pos, TagKey<Structure> tag) {
        // With no registry access, which is the default of this stub's LevelAccessor, no structure
        // matches the tag and the invalid start comes back.
        var registry = level.registryAccess() == null ? null : level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        for (StructureStart start : startsForStructure(pos.getX() >> 4, pos.getZ() >> 4,
                s -> registry != null && registry.wrapAsHolder(s).is(tag))) {
            for (StructurePiece piece : start.getPieces()) if (piece.getBoundingBox().isInside(pos)) return start;
        }
        return StructureStart.INVALID_START;
    }

    public List<StructureStart> allStarts() {
        List<StructureStart> result = new ArrayList<>();
        for (Map<Structure, StructureStart> m : starts.values()) result.addAll(m.values());
        return result;
    }
}
