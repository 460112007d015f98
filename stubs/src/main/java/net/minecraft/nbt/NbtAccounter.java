// Stand-in for Minecraft's NBT read-size quota.
package net.minecraft.nbt;

public class NbtAccounter {
    private final long quota;
    private final int maxDepth;
    private long usage;
    private int depth;

    public NbtAccounter(long quota, int maxDepth) { this.quota = quota; this.maxDepth = maxDepth; }

    public static NbtAccounter create(long quota) { return new NbtAccounter(quota, 512); }
    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(Long.MAX_VALUE, 512); }
    public static NbtAccounter uncompressedQuota() { return new NbtAccounter(104857600L, 512); }

    public void accountBytes(long bytes) {
        usage += bytes;
        if (usage > quota) throw new NbtException("Tried to read NBT tag that was too big; tried to allocate: " + usage + " bytes where max allowed: " + quota);
    }
    public void pushDepth() {
        if (++depth > maxDepth) throw new NbtException("Tried to read NBT tag with too high complexity, depth > " + maxDepth);
    }
    /**
     * Minecraft throws when popping at depth zero; here depth just goes negative.
     */
    public void popDepth() { depth--; }
    public long getUsage() { return usage; }
    public int getDepth() { return depth; }
}
