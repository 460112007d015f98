// Stand-in for Minecraft's structure start (a structure's pieces placed around one chunk).
package net.minecraft.world.level.levelgen.structure;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

public final class StructureStart {
    public static final String INVALID_START_ID = "INVALID";
    public static final StructureStart INVALID_START = new StructureStart(null, new ChunkPos(0, 0), 0, List.of());

    private final Structure structure;
    private final ChunkPos chunkPos;
    private final List<StructurePiece> pieces;
    private int references;

    public StructureStart(Structure structure, ChunkPos chunkPos, int references, List<StructurePiece> pieces) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.references = references;
        this.pieces = List.copyOf(pieces);
    }

    public static StructureStart loadStaticStart(StructurePieceSerializationContext context, CompoundTag tag, long seed) {
        String id = tag.getStringOr("id", INVALID_START_ID);
        if (INVALID_START_ID.equals(id)) return INVALID_START;
        Structure structure = context.registryAccess().lookupOrThrow(Registries.STRUCTURE).getValue(Identifier.parse(id));
        if (structure == null) return null;
        ChunkPos pos = new ChunkPos(tag.getIntOr("ChunkX", 0), tag.getIntOr("ChunkZ", 0));
        List<StructurePiece> pieces = new ArrayList<>();
        for (Tag child : tag.getListOrEmpty("Children")) {
            if (!(child instanceof CompoundTag piece)) continue;
            StructurePieceType type = BuiltInRegistries.STRUCTURE_PIECE.getValue(Identifier.parse(piece.getStringOr("id", "")));
            if (type == null) return null;
            pieces.add(type.load(context, piece));
        }
        return new StructureStart(structure, pos, tag.getIntOr("references", 0), pieces);
    }

    public CompoundTag createTag(StructurePieceSerializationContext context, ChunkPos chunkPos) {
        CompoundTag tag = new CompoundTag();
        if (!isValid()) {
            tag.putString("id", INVALID_START_ID);
            return tag;
        }
        tag.putString("id", context.registryAccess().lookupOrThrow(Registries.STRUCTURE).getKey(structure).toString());
        tag.putInt("ChunkX", chunkPos.x());
        tag.putInt("ChunkZ", chunkPos.z());
        tag.putInt("references", references);
        ListTag children = new ListTag();
        for (StructurePiece piece : pieces) {
            CompoundTag child = piece.createTag(context);
            Identifier type = BuiltInRegistries.STRUCTURE_PIECE.getKey(piece.getType());
            if (type != null) child.putString("id", type.toString());
            children.add(child);
        }
        tag.put("Children", children);
        return tag;
    }

    /** Lets every piece that reaches into the box place its blocks. */
    public void placeInChunk(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
            RandomSource random, BoundingBox box, ChunkPos chunkPos) {
        if (pieces.isEmpty()) return;
        // Takes the first piece's full center, whereas Minecraft uses its center X and Z with the
        // box's minimum Y.
        BlockPos reference = pieces.getFirst().getBoundingBox().getCenter();
        for (StructurePiece piece : pieces) {
            if (piece.getBoundingBox().intersects(box)) piece.postProcess(level, structureManager, generator, random, box, chunkPos, reference);
        }
    }

    public BoundingBox getBoundingBox() {
        BoundingBox box = null;
        for (StructurePiece piece : pieces) {
            BoundingBox b = piece.getBoundingBox();
            box = box == null ? new BoundingBox(b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ()) : box.encapsulate(b);
        }
        // With no pieces this gives a one-block box at the origin, whereas Minecraft throws; the
        // box is also recomputed on every call here rather than cached.
        return box == null ? new BoundingBox(0, 0, 0, 0, 0, 0) : box;
    }

    public boolean isValid() { return !pieces.isEmpty(); }

    public ChunkPos getChunkPos() { return chunkPos; }

    public Structure getStructure() { return structure; }

    public List<StructurePiece> getPieces() { return pieces; }
}
