// Stand-in for Minecraft's structure piece (a bounding box that places blocks into a level).
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

public abstract class StructurePiece {
    protected final StructurePieceType type;
    protected int genDepth;
    protected BoundingBox boundingBox;
    private Direction orientation;

    protected StructurePiece(StructurePieceType type, int genDepth, BoundingBox boundingBox) {
        this.type = type;
        this.genDepth = genDepth;
        this.boundingBox = boundingBox;
    }

    /**
     * Reads the box from six BBMin/BBMax ints, each 0 when missing, whereas Minecraft keeps the
     * box under one BB entry.
     */
    public StructurePiece(StructurePieceType type, CompoundTag tag) {
        this(type, tag.getIntOr("GD", 0), new BoundingBox(tag.getIntOr("BBMinX", 0), tag.getIntOr("BBMinY", 0),
                tag.getIntOr("BBMinZ", 0), tag.getIntOr("BBMaxX", 0), tag.getIntOr("BBMaxY", 0), tag.getIntOr("BBMaxZ", 0)));
        int o = tag.getIntOr("O", -1);
        this.orientation = o < 0 ? null : Direction.from2DDataValue(o);
    }

    public final CompoundTag createTag(StructurePieceSerializationContext context) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("GD", genDepth);
        tag.putInt("BBMinX", boundingBox.minX());
        tag.putInt("BBMinY", boundingBox.minY());
        tag.putInt("BBMinZ", boundingBox.minZ());
        tag.putInt("BBMaxX", boundingBox.maxX());
        tag.putInt("BBMaxY", boundingBox.maxY());
        tag.putInt("BBMaxZ", boundingBox.maxZ());
        tag.putInt("O", orientation == null ? -1 : orientation.get2DDataValue());
        addAdditionalSaveData(context, tag);
        return tag;
    }

    protected abstract void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag);

    public abstract void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
            RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos referencePos);

    public BoundingBox getBoundingBox() { return boundingBox; }

    public int getGenDepth() { return genDepth; }

    public StructurePieceType getType() { return type; }

    public BlockPos getLocatorPosition() { return boundingBox.getCenter(); }

    public Direction getOrientation() { return orientation; }

    /**
     * Only stores the direction, whereas Minecraft also sets the piece's mirror and rotation from
     * it.
     */
    public void setOrientation(Direction orientation) { this.orientation = orientation; }

    /**
     * Swaps in a moved copy instead of shifting the box in place as Minecraft does, so anything
     * else holding the old box sees no change.
     */
    public void move(int x, int y, int z) { boundingBox = boundingBox.moved(x, y, z); }
}
