// Stand-in for Minecraft's dynamic ops over NBT tags (how codecs read and write tags).
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {}

    @Override public Tag empty() { return EndTag.INSTANCE; }
    @Override public Tag createNumeric(Number n) {
        if (n instanceof Byte b) return ByteTag.valueOf(b);
        if (n instanceof Short s) return ShortTag.valueOf(s);
        if (n instanceof Integer i) return IntTag.valueOf(i);
        if (n instanceof Long l) return LongTag.valueOf(l);
        if (n instanceof Float f) return FloatTag.valueOf(f);
        return DoubleTag.valueOf(n.doubleValue());
    }
    @Override public Tag createInt(int v) { return IntTag.valueOf(v); }
    @Override public Tag createLong(long v) { return LongTag.valueOf(v); }
    @Override public Tag createFloat(float v) { return FloatTag.valueOf(v); }
    @Override public Tag createDouble(double v) { return DoubleTag.valueOf(v); }
    @Override public Tag createBoolean(boolean v) { return ByteTag.valueOf(v); }
    @Override public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.box()) : DataResult.error(() -> "Not a number: " + input);
    }
    @Override public Tag createString(String v) { return StringTag.valueOf(v); }
    @Override public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.value()) : DataResult.error(() -> "Not a string: " + input);
    }
    /**
     * Every stream becomes a ListTag here. The game's NbtOps builds a ByteArrayTag, IntArrayTag or
     * LongArrayTag when all elements are bytes, ints or longs respectively.
     */
    @Override public Tag createList(Stream<Tag> input) {
        ListTag l = new ListTag();
        input.forEach(l::add);
        return l;
    }
    @Override public DataResult<Stream<Tag>> getStream(Tag input) {
        if (input instanceof ListTag l) return DataResult.success(new ArrayList<>(l).stream());
        if (input instanceof IntArrayTag a) return DataResult.success(java.util.Arrays.stream(a.getAsIntArray()).mapToObj(IntTag::valueOf));
        if (input instanceof LongArrayTag a) return DataResult.success(java.util.Arrays.stream(a.getAsLongArray()).mapToObj(LongTag::valueOf));
        if (input instanceof ByteArrayTag a) {
            List<Tag> out = new ArrayList<>();
            for (byte b : a.getAsByteArray()) out.add(ByteTag.valueOf(b));
            return DataResult.success(out.stream());
        }
        return DataResult.error(() -> "Not a list: " + input);
    }
    @Override public Tag createMap(Stream<Pair<Tag, Tag>> map) {
        CompoundTag c = new CompoundTag();
        map.forEach(p -> c.put(p.getFirst() instanceof StringTag s ? s.value() : String.valueOf(p.getFirst()), p.getSecond()));
        return c;
    }
    @Override public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
        if (!(input instanceof CompoundTag c)) return DataResult.error(() -> "Not a map: " + input);
        List<Pair<Tag, Tag>> out = new ArrayList<>();
        c.forEach((k, v) -> out.add(Pair.of(StringTag.valueOf(k), v)));
        return DataResult.success(out.stream());
    }
    @Override public DataResult<Tag> mergeToMap(Tag map, Tag key, Tag value) {
        if (!(map instanceof CompoundTag) && !(map instanceof EndTag)) return DataResult.error(() -> "mergeToMap called with not a map: " + map);
        if (!(key instanceof StringTag k)) return DataResult.error(() -> "key is not a string: " + key);
        CompoundTag out = map instanceof CompoundTag c ? c.copy() : new CompoundTag();
        out.put(k.value(), value);
        return DataResult.success(out);
    }

    /** Converts a value of any format into a tag, by walking it through its ops. */
    public static <T> Tag fromOps(DynamicOps<T> ops, T value) {
        if (value instanceof Tag t && (ops instanceof NbtOps || ops instanceof net.minecraft.resources.RegistryOps<?>)) return t;
        var map = ops.getMapValues(value).result();
        if (map.isPresent()) {
            CompoundTag c = new CompoundTag();
            map.get().forEach(p -> c.put(ops.getStringValue(p.getFirst()).result().orElse(String.valueOf(p.getFirst())), fromOps(ops, p.getSecond())));
            return c;
        }
        var s = ops.getStringValue(value).result();
        if (s.isPresent()) return StringTag.valueOf(s.get());
        var n = ops.getNumberValue(value).result();
        if (n.isPresent()) return INSTANCE.createNumeric(n.get());
        var l = ops.getStream(value).result();
        if (l.isPresent()) {
            ListTag list = new ListTag();
            l.get().forEach(e -> list.add(fromOps(ops, e)));
            return list;
        }
        return EndTag.INSTANCE;
    }
    /** Converts a tag into a value of any format, through that format's ops. */
    @SuppressWarnings("unchecked")
    public static <T> T toOps(DynamicOps<T> ops, Tag tag) {
        if (ops instanceof NbtOps || ops instanceof net.minecraft.resources.RegistryOps<?> r && r.delegate() instanceof NbtOps) return (T) tag;
        if (tag instanceof CompoundTag c) {
            List<Pair<T, T>> entries = new ArrayList<>();
            c.forEach((k, v) -> entries.add(Pair.of(ops.createString(k), toOps(ops, v))));
            return ops.createMap(entries.stream());
        }
        if (tag instanceof StringTag s) return ops.createString(s.value());
        if (tag instanceof NumericTag n) return ops.createNumeric(n.box());
        if (tag instanceof EndTag) return ops.empty();
        List<T> items = new ArrayList<>();
        INSTANCE.getStream(tag).result().ifPresent(st -> st.forEach(e -> items.add(toOps(ops, e))));
        return ops.createList(items.stream());
    }
    @Override public String toString() { return "NBT"; }
}
