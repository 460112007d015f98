// Stand-in for Minecraft's 16x16x16 nibble array of light values.
package net.minecraft.world.level.chunk;

public class DataLayer {
    private byte[] data;

    public DataLayer() {
    }

    public DataLayer(byte[] data) { this.data = data; }

    private static int index(int x, int y, int z) { return y << 8 | z << 4 | x; }

    public int get(int x, int y, int z) {
        if (data == null) return 0;
        int i = index(x, y, z);
        return (data[i >> 1] >> ((i & 1) << 2)) & 15;
    }

    public void set(int x, int y, int z, int value) {
        if (data == null) data = new byte[2048];
        int i = index(x, y, z), shift = (i & 1) << 2;
        data[i >> 1] = (byte) (data[i >> 1] & ~(15 << shift) | (value & 15) << shift);
    }

    public boolean isEmpty() { return data == null; }
}
