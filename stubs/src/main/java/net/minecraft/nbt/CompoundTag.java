// Stand-in for Minecraft's NBT compound tag (a string-keyed map of tags).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;

public final class CompoundTag implements Tag {
    public static final com.mojang.serialization.Codec<CompoundTag> CODEC = new com.mojang.serialization.Codec<>() {
        @Override public <T> com.mojang.serialization.DataResult<T> encode(CompoundTag input, com.mojang.serialization.DynamicOps<T> ops, T prefix) {
            return com.mojang.serialization.DataResult.success(NbtOps.toOps(ops, input));
        }
        @Override public <T> com.mojang.serialization.DataResult<com.mojang.datafixers.util.Pair<CompoundTag, T>> decode(com.mojang.serialization.DynamicOps<T> ops, T input) {
            return NbtOps.fromOps(ops, input) instanceof CompoundTag c
                ? com.mojang.serialization.DataResult.success(com.mojang.datafixers.util.Pair.of(c, ops.empty()))
                : com.mojang.serialization.DataResult.error(() -> "Not a compound tag: " + input);
        }
        @Override public String toString() { return "CompoundTag"; }
    };

    /**
     * A LinkedHashMap keeps insertion order for write, toString and forEach. The game's
     * CompoundTag is backed by a HashMap, whose iteration order does not follow insertion.
     */
    private final Map<String, Tag> tags;

    public CompoundTag() { this(new LinkedHashMap<>()); }
    CompoundTag(Map<String, Tag> tags) { this.tags = tags; }

    @Override public byte getId() { return TAG_COMPOUND; }
    @Override public CompoundTag copy() {
        Map<String, Tag> m = new LinkedHashMap<>();
        tags.forEach((k, v) -> m.put(k, v.copy()));
        return new CompoundTag(m);
    }
    @Override public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().getId());
            if (e.getValue().getId() == TAG_END) continue;
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(TAG_END);
    }

    public Set<String> keySet() { return tags.keySet(); }
    public Set<Map.Entry<String, Tag>> entrySet() { return tags.entrySet(); }
    public java.util.Collection<Tag> values() { return tags.values(); }
    public void forEach(BiConsumer<String, Tag> action) { tags.forEach(action); }
    public int size() { return tags.size(); }
    public boolean isEmpty() { return tags.isEmpty(); }
    public boolean contains(String key) { return tags.containsKey(key); }
    public Tag get(String key) { return tags.get(key); }
    public Tag put(String key, Tag value) {
        if (value == null) throw new IllegalArgumentException("Invalid null NBT value with key " + key);
        return tags.put(key, value);
    }
    public void remove(String key) { tags.remove(key); }
    public CompoundTag merge(CompoundTag other) {
        for (Map.Entry<String, Tag> e : other.tags.entrySet()) {
            Tag mine = tags.get(e.getKey());
            if (e.getValue() instanceof CompoundTag oc && mine instanceof CompoundTag mc) mc.merge(oc);
            else put(e.getKey(), e.getValue().copy());
        }
        return this;
    }

    public void putByte(String k, byte v) { put(k, ByteTag.valueOf(v)); }
    public void putShort(String k, short v) { put(k, ShortTag.valueOf(v)); }
    public void putInt(String k, int v) { put(k, IntTag.valueOf(v)); }
    public void putLong(String k, long v) { put(k, LongTag.valueOf(v)); }
    public void putFloat(String k, float v) { put(k, FloatTag.valueOf(v)); }
    public void putDouble(String k, double v) { put(k, DoubleTag.valueOf(v)); }
    public void putBoolean(String k, boolean v) { put(k, ByteTag.valueOf(v)); }
    public void putString(String k, String v) { put(k, StringTag.valueOf(v)); }
    public void putByteArray(String k, byte[] v) { put(k, new ByteArrayTag(v)); }
    public void putIntArray(String k, int[] v) { put(k, new IntArrayTag(v)); }
    public void putLongArray(String k, long[] v) { put(k, new LongArrayTag(v)); }

    private Optional<Tag> opt(String k) { return Optional.ofNullable(tags.get(k)); }
    public Optional<Byte> getByte(String k) { return opt(k).flatMap(Tag::asByte); }
    public Optional<Short> getShort(String k) { return opt(k).flatMap(Tag::asShort); }
    public Optional<Integer> getInt(String k) { return opt(k).flatMap(Tag::asInt); }
    public Optional<Long> getLong(String k) { return opt(k).flatMap(Tag::asLong); }
    public Optional<Float> getFloat(String k) { return opt(k).flatMap(Tag::asFloat); }
    public Optional<Double> getDouble(String k) { return opt(k).flatMap(Tag::asDouble); }
    public Optional<Boolean> getBoolean(String k) { return opt(k).flatMap(Tag::asBoolean); }
    public Optional<String> getString(String k) { return opt(k).flatMap(Tag::asString); }
    public Optional<byte[]> getByteArray(String k) { return opt(k).flatMap(Tag::asByteArray); }
    public Optional<int[]> getIntArray(String k) { return opt(k).flatMap(Tag::asIntArray); }
    public Optional<long[]> getLongArray(String k) { return opt(k).flatMap(Tag::asLongArray); }
    public Optional<CompoundTag> getCompound(String k) { return opt(k).flatMap(Tag::asCompound); }
    public Optional<ListTag> getList(String k) { return opt(k).flatMap(Tag::asList); }

    public byte getByteOr(String k, byte d) { return getByte(k).orElse(d); }
    public short getShortOr(String k, short d) { return getShort(k).orElse(d); }
    public int getIntOr(String k, int d) { return getInt(k).orElse(d); }
    public long getLongOr(String k, long d) { return getLong(k).orElse(d); }
    public float getFloatOr(String k, float d) { return getFloat(k).orElse(d); }
    public double getDoubleOr(String k, double d) { return getDouble(k).orElse(d); }
    public boolean getBooleanOr(String k, boolean d) { return getBoolean(k).orElse(d); }
    public String getStringOr(String k, String d) { return getString(k).orElse(d); }
    public CompoundTag getCompoundOrEmpty(String k) { return getCompound(k).orElseGet(CompoundTag::new); }
    public ListTag getListOrEmpty(String k) { return getList(k).orElseGet(ListTag::new); }

    @Override public boolean equals(Object o) { return this == o || o instanceof CompoundTag c && tags.equals(c.tags); }
    @Override public int hashCode() { return tags.hashCode(); }
    @Override public String toString() {
        StringBuilder sb = new StringBuilder("{");
        tags.forEach((k, v) -> {
            if (sb.length() > 1) sb.append(',');
            sb.append(k.matches("[A-Za-z0-9._+-]+") ? k : StringTag.quoteAndEscape(k)).append(':').append(v);
        });
        return sb.append('}').toString();
    }
}
