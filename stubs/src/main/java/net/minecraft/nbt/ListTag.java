// Stand-in for Minecraft's NBT list tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;

    public ListTag() { this(new ArrayList<>()); }
    ListTag(List<Tag> list) { this.list = list; }

    @Override public byte getId() { return TAG_LIST; }
    /**
     * Mixed lists give the first element's id; Minecraft gives the compound id.
     */
    public byte identifyRawElementType() { return list.isEmpty() ? TAG_END : list.get(0).getId(); }
    @Override public ListTag copy() {
        List<Tag> l = new ArrayList<>();
        for (Tag t : list) l.add(t.copy());
        return new ListTag(l);
    }
    @Override public void write(DataOutput out) throws IOException {
        byte type = identifyRawElementType();
        boolean mixed = list.stream().anyMatch(t -> t.getId() != type);
        if (!mixed) {
            out.writeByte(type);
            out.writeInt(list.size());
            for (Tag t : list) t.write(out);
        } else { // heterogeneous lists are written as lists of compounds wrapping each element under ""
            out.writeByte(TAG_COMPOUND);
            out.writeInt(list.size());
            for (Tag t : list) {
                // A compound shaped {"": v} is written bare and reads back as v; Minecraft wraps
                // it again to keep it.
                if (t instanceof CompoundTag c) c.write(out);
                else { CompoundTag w = new CompoundTag(); w.put("", t); w.write(out); }
            }
        }
    }

    @Override public Tag get(int i) { return list.get(i); }
    @Override public int size() { return list.size(); }
    @Override public Tag set(int i, Tag t) { return list.set(i, t); }
    @Override public void add(int i, Tag t) { list.add(i, t); }
    @Override public Tag remove(int i) { return list.remove(i); }
    @Override public void clear() { list.clear(); }

    private Optional<Tag> opt(int i) { return i >= 0 && i < list.size() ? Optional.of(list.get(i)) : Optional.empty(); }
    public Optional<CompoundTag> getCompound(int i) { return opt(i).flatMap(Tag::asCompound); }
    public CompoundTag getCompoundOrEmpty(int i) { return getCompound(i).orElseGet(CompoundTag::new); }
    public Optional<ListTag> getList(int i) { return opt(i).flatMap(Tag::asList); }
    public ListTag getListOrEmpty(int i) { return getList(i).orElseGet(ListTag::new); }
    public Optional<String> getString(int i) { return opt(i).flatMap(Tag::asString); }
    public String getStringOr(int i, String d) { return getString(i).orElse(d); }
    public Optional<Integer> getInt(int i) { return opt(i).flatMap(Tag::asInt); }
    public int getIntOr(int i, int d) { return getInt(i).orElse(d); }
    public Optional<Long> getLong(int i) { return opt(i).flatMap(Tag::asLong); }
    public long getLongOr(int i, long d) { return getLong(i).orElse(d); }
    public Optional<Double> getDouble(int i) { return opt(i).flatMap(Tag::asDouble); }
    public double getDoubleOr(int i, double d) { return getDouble(i).orElse(d); }
    public Optional<Float> getFloat(int i) { return opt(i).flatMap(Tag::asFloat); }
    public float getFloatOr(int i, float d) { return getFloat(i).orElse(d); }
    public Stream<CompoundTag> compoundStream() { return list.stream().flatMap(t -> t.asCompound().stream()); }

    @Override public boolean equals(Object o) { return this == o || o instanceof ListTag l && list.equals(l.list); }
    @Override public int hashCode() { return list.hashCode(); }
    @Override public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) { if (i > 0) sb.append(','); sb.append(list.get(i)); }
        return sb.append(']').toString();
    }
}
