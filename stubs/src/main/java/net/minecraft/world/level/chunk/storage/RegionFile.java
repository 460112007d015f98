// Stand-in for Minecraft's region file: the 32x32-chunk file format (sector table, then length/compression/data per chunk).
package net.minecraft.world.level.chunk.storage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;
import net.minecraft.world.level.ChunkPos;

public class RegionFile implements AutoCloseable {
    private static final int SECTOR = 4096;
    private final RegionStorageInfo info;
    private final Path path;
    /**
     * Never read by this stub; Minecraft keeps oversized chunks in files there.
     */
    private final Path externalFileDir;
    private final FileChannel file;
    private final int[] offsets = new int[1024];

    public RegionFile(RegionStorageInfo info, Path path, Path externalFileDir, boolean sync) throws IOException {
        this.info = info;
        this.path = path;
        this.externalFileDir = externalFileDir;
        // The sync flag is ignored here; Minecraft opens the file with DSYNC when it is set.
        this.file = FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
        ByteBuffer header = ByteBuffer.allocate(SECTOR);
        if (file.size() < 2L * SECTOR) {
            file.write(ByteBuffer.allocate(2 * SECTOR), 0);
        } else {
            file.read(header, 0);
            header.flip();
            for (int i = 0; i < 1024; i++) offsets[i] = header.getInt();
        }
    }

    private static int slot(ChunkPos pos) { return (pos.x() & 31) + (pos.z() & 31) * 32; }

    public Path getPath() { return path; }

    public RegionStorageInfo info() { return info; }

    public boolean hasChunk(ChunkPos pos) { return offsets[slot(pos)] != 0; }

    public boolean doesChunkExist(ChunkPos pos) {
        try {
            return readRaw(pos) != null;
        } catch (IOException e) {
            return false;
        }
    }

    private byte[] readRaw(ChunkPos pos) throws IOException {
        int offset = offsets[slot(pos)];
        if (offset == 0) return null;
        long start = (long) (offset >>> 8) * SECTOR;
        ByteBuffer head = ByteBuffer.allocate(5);
        if (file.read(head, start) < 5) return null;
        head.flip();
        int length = head.getInt();
        if (length <= 0 || length > (offset & 255) * SECTOR) return null;
        ByteBuffer data = ByteBuffer.allocate(length);
        data.put(head.get());
        file.read(data, start + 5);
        return data.array();
    }

    public DataInputStream getChunkDataInputStream(ChunkPos pos) throws IOException {
        byte[] raw = readRaw(pos);
        if (raw == null) return null;
        InputStream data = new ByteArrayInputStream(raw, 1, raw.length - 1);
        InputStream in = switch (raw[0]) {
            case 1 -> new GZIPInputStream(data);
            case 2 -> new InflaterInputStream(data);
            case 3 -> data;
            default -> null;
        };
        return in == null ? null : new DataInputStream(in);
    }

    public DataOutputStream getChunkDataOutputStream(ChunkPos pos) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        return new DataOutputStream(new DeflaterOutputStream(bytes) {
            @Override
            public void close() throws IOException {
                super.close();
                writeChunk(pos, bytes.toByteArray());
            }
        });
    }

    private synchronized void writeChunk(ChunkPos pos, byte[] compressed) throws IOException {
        int length = compressed.length + 1;
        // This stub always appends at the file's end and never reuses freed sectors, unlike
        // Minecraft.
        int sectors = (length + 4 + SECTOR - 1) / SECTOR;
        long end = Math.max(2L * SECTOR, (file.size() + SECTOR - 1) / SECTOR * SECTOR);
        ByteBuffer out = ByteBuffer.allocate(sectors * SECTOR);
        out.putInt(length).put((byte) 2).put(compressed);
        out.rewind();
        file.write(out, end);
        offsets[slot(pos)] = (int) (end / SECTOR) << 8 | sectors;
        writeHeader();
    }

    private void writeHeader() throws IOException {
        ByteBuffer header = ByteBuffer.allocate(SECTOR);
        for (int offset : offsets) header.putInt(offset);
        header.flip();
        file.write(header, 0);
    }

    public void clear(ChunkPos pos) throws IOException {
        offsets[slot(pos)] = 0;
        writeHeader();
    }

    public void flush() throws IOException { file.force(true); }

    @Override
    public void close() throws IOException { file.close(); }
}
