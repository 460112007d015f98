// Stand-in for Minecraft's 16x16x16 chunk section position.
package net.minecraft.core;

/**
 * offset is inherited here and returns a plain Vec3i. In Minecraft, SectionPos overrides offset so
 * that it returns a SectionPos.
 */
public class SectionPos extends Vec3i {
    public static final int SECTION_BITS = 4, SECTION_SIZE = 16, SECTION_MASK = 15;

    private SectionPos(int x, int y, int z) { super(x, y, z); }

    public static SectionPos of(int x, int y, int z) { return new SectionPos(x, y, z); }
    public static SectionPos of(BlockPos pos) { return of(blockToSectionCoord(pos.getX()), blockToSectionCoord(pos.getY()), blockToSectionCoord(pos.getZ())); }
    public static SectionPos of(Position p) { return of(BlockPos.containing(p)); }
    public static SectionPos of(net.minecraft.world.level.ChunkPos chunk, int y) { return of(chunk.x(), y, chunk.z()); }
    public static SectionPos of(long packed) { return of(x(packed), y(packed), z(packed)); }

    public static int blockToSectionCoord(int c) { return c >> 4; }
    public static int blockToSectionCoord(double c) { return (int) Math.floor(c) >> 4; }
    public static int sectionRelative(int c) { return c & 15; }
    public static int sectionToBlockCoord(int c) { return c << 4; }
    public static int sectionToBlockCoord(int c, int offset) { return (c << 4) + offset; }
    public static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | ((long) y & 0xFFFFFL) | ((long) z & 0x3FFFFFL) << 20;
    }
    public static int x(long packed) { return (int) (packed << 0 >> 42); }
    public static int y(long packed) { return (int) (packed << 44 >> 44); }
    public static int z(long packed) { return (int) (packed << 22 >> 42); }

    public long asLong() { return asLong(getX(), getY(), getZ()); }
    public int x() { return getX(); }
    public int y() { return getY(); }
    public int z() { return getZ(); }
    public int minBlockX() { return sectionToBlockCoord(getX()); }
    public int minBlockY() { return sectionToBlockCoord(getY()); }
    public int minBlockZ() { return sectionToBlockCoord(getZ()); }
    public int maxBlockX() { return sectionToBlockCoord(getX(), 15); }
    public int maxBlockY() { return sectionToBlockCoord(getY(), 15); }
    public int maxBlockZ() { return sectionToBlockCoord(getZ(), 15); }
    public BlockPos origin() { return new BlockPos(minBlockX(), minBlockY(), minBlockZ()); }
    public BlockPos center() { return origin().offset(8, 8, 8); }
    public net.minecraft.world.level.ChunkPos chunk() { return new net.minecraft.world.level.ChunkPos(getX(), getZ()); }
}
