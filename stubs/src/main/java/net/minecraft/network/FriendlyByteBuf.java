// Stand-in for Minecraft's network byte buffer: a growable byte array with reader/writer indices.
package net.minecraft.network;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.IntFunction;

/**
 * Backed by a growable byte array; Minecraft's FriendlyByteBuf wraps a Netty ByteBuf and delegates
 * to it.
 */
public class FriendlyByteBuf {
    public static final int MAX_STRING_LENGTH = 32767;
    /** Bytes and indices; shared between a buffer and the buffers that wrap it. */
    private static final class Storage {
        byte[] data;
        int readerIndex;
        int writerIndex;
        Storage(byte[] data, int writerIndex) { this.data = data; this.writerIndex = writerIndex; }
    }
    private final Storage store;

    public FriendlyByteBuf() { this.store = new Storage(new byte[64], 0); }
    public FriendlyByteBuf(byte[] bytes) { this.store = new Storage(bytes.clone(), bytes.length); }
    /** Wraps the other buffer: both read and write the same bytes and indices. */
    public FriendlyByteBuf(FriendlyByteBuf source) { this.store = source.store; }

    // --- indices and raw bytes
    public int readerIndex() { return store.readerIndex; }
    /**
     * No bounds check here; Netty throws IndexOutOfBoundsException for an index below zero or
     * above writerIndex.
     */
    public FriendlyByteBuf readerIndex(int i) { store.readerIndex = i; return this; }
    public int writerIndex() { return store.writerIndex; }
    /**
     * No bounds check here; Netty throws when the index is below readerIndex or above capacity.
     */
    public FriendlyByteBuf writerIndex(int i) { store.writerIndex = i; return this; }
    public int readableBytes() { return store.writerIndex - store.readerIndex; }
    public boolean isReadable() { return readableBytes() > 0; }
    public FriendlyByteBuf clear() { store.readerIndex = store.writerIndex = 0; return this; }
    public byte[] toByteArray() { return Arrays.copyOfRange(store.data, store.readerIndex, store.writerIndex); }

    private void ensure(int n) {
        if (store.writerIndex + n > store.data.length) store.data = Arrays.copyOf(store.data, Math.max(store.data.length * 2, store.writerIndex + n));
    }
    private void need(int n) {
        if (readableBytes() < n) throw new IndexOutOfBoundsException("readerIndex(" + store.readerIndex + ") + length(" + n + ") exceeds writerIndex(" + store.writerIndex + ")");
    }

    public FriendlyByteBuf writeByte(int v) { ensure(1); store.data[store.writerIndex++] = (byte) v; return this; }
    public byte readByte() { need(1); return store.data[store.readerIndex++]; }
    public short readUnsignedByte() { return (short) (readByte() & 0xFF); }
    public FriendlyByteBuf writeBytes(byte[] b) { ensure(b.length); System.arraycopy(b, 0, store.data, store.writerIndex, b.length); store.writerIndex += b.length; return this; }
    public FriendlyByteBuf readBytes(byte[] dst) { need(dst.length); System.arraycopy(store.data, store.readerIndex, dst, 0, dst.length); store.readerIndex += dst.length; return this; }
    /**
     * Returns a byte array; Netty's readBytes(int) returns a new ByteBuf holding the bytes.
     */
    public byte[] readBytes(int n) { byte[] b = new byte[n]; readBytes(b); return b; }
    public FriendlyByteBuf skipBytes(int n) { need(n); store.readerIndex += n; return this; }

    public FriendlyByteBuf writeBoolean(boolean v) { return writeByte(v ? 1 : 0); }
    public boolean readBoolean() { return readByte() != 0; }
    public FriendlyByteBuf writeShort(int v) { writeByte(v >> 8); return writeByte(v); }
    public short readShort() { return (short) ((readByte() & 0xFF) << 8 | (readByte() & 0xFF)); }
    public int readUnsignedShort() { return readShort() & 0xFFFF; }
    public FriendlyByteBuf writeInt(int v) { writeShort(v >> 16); return writeShort(v); }
    public int readInt() { return (readShort() & 0xFFFF) << 16 | (readShort() & 0xFFFF); }
    public FriendlyByteBuf writeLong(long v) { writeInt((int) (v >> 32)); return writeInt((int) v); }
    public long readLong() { return ((long) readInt()) << 32 | (readInt() & 0xFFFFFFFFL); }
    public FriendlyByteBuf writeFloat(float v) { return writeInt(Float.floatToIntBits(v)); }
    public float readFloat() { return Float.intBitsToFloat(readInt()); }
    public FriendlyByteBuf writeDouble(double v) { return writeLong(Double.doubleToLongBits(v)); }
    public double readDouble() { return Double.longBitsToDouble(readLong()); }

    public FriendlyByteBuf writeVarInt(int v) {
        while ((v & ~0x7F) != 0) { writeByte(v & 0x7F | 0x80); v >>>= 7; }
        return writeByte(v);
    }
    public int readVarInt() {
        int value = 0, shift = 0;
        byte b;
        do {
            b = readByte();
            value |= (b & 0x7F) << shift;
            shift += 7;
            if (shift > 35) throw new RuntimeException("VarInt too big");
        } while ((b & 0x80) != 0);
        return value;
    }
    public FriendlyByteBuf writeVarLong(long v) {
        while ((v & ~0x7FL) != 0) { writeByte((int) (v & 0x7F) | 0x80); v >>>= 7; }
        return writeByte((int) v);
    }
    public long readVarLong() {
        long value = 0; int shift = 0;
        byte b;
        do {
            b = readByte();
            value |= (long) (b & 0x7F) << shift;
            shift += 7;
            if (shift > 70) throw new RuntimeException("VarLong too big");
        } while ((b & 0x80) != 0);
        return value;
    }

    public FriendlyByteBuf writeUtf(String s) { return writeUtf(s, MAX_STRING_LENGTH); }
    public FriendlyByteBuf writeUtf(String s, int maxLength) {
        if (s.length() > maxLength) throw new EncoderException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        writeVarInt(b.length);
        return writeBytes(b);
    }
    public String readUtf() { return readUtf(MAX_STRING_LENGTH); }
    public String readUtf(int maxLength) {
        int n = readVarInt();
        if (n > maxLength * 3) throw new DecoderException("The received encoded string buffer length is longer than maximum allowed (" + n + " > " + maxLength * 3 + ")");
        if (n < 0) throw new DecoderException("The received encoded string buffer length is less than zero! Weird string!");
        String s = new String(readBytes(n), StandardCharsets.UTF_8);
        if (s.length() > maxLength) throw new DecoderException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        return s;
    }

    public FriendlyByteBuf writeUUID(UUID id) { writeLong(id.getMostSignificantBits()); return writeLong(id.getLeastSignificantBits()); }
    public UUID readUUID() { return new UUID(readLong(), readLong()); }
    public FriendlyByteBuf writeBlockPos(BlockPos p) { return writeLong(p.asLong()); }
    public BlockPos readBlockPos() { return BlockPos.of(readLong()); }
    public FriendlyByteBuf writeIdentifier(Identifier id) { return writeUtf(id.toString()); }
    public Identifier readIdentifier() { return Identifier.parse(readUtf(MAX_STRING_LENGTH)); }
    public FriendlyByteBuf writeEnum(Enum<?> e) { return writeVarInt(e.ordinal()); }
    public <T extends Enum<T>> T readEnum(Class<T> type) { return type.getEnumConstants()[readVarInt()]; }
    public FriendlyByteBuf writeByteArray(byte[] b) { writeVarInt(b.length); return writeBytes(b); }
    public byte[] readByteArray() { return readByteArray(readableBytes()); }
    public byte[] readByteArray(int max) {
        int n = readVarInt();
        if (n > max) throw new DecoderException("ByteArray with size " + n + " is bigger than allowed " + max);
        return readBytes(n);
    }
    public FriendlyByteBuf writeVarIntArray(int[] a) { writeVarInt(a.length); for (int v : a) writeVarInt(v); return this; }
    /**
     * Takes the read length as given; Minecraft throws DecoderException when it exceeds the
     * readable bytes.
     */
    public int[] readVarIntArray() { int[] a = new int[readVarInt()]; for (int i = 0; i < a.length; i++) a[i] = readVarInt(); return a; }
    public FriendlyByteBuf writeLongArray(long[] a) { writeVarInt(a.length); for (long v : a) writeLong(v); return this; }
    /**
     * Takes the read length as given; Minecraft throws DecoderException when it exceeds the
     * readable bytes divided by eight.
     */
    public long[] readLongArray() { long[] a = new long[readVarInt()]; for (int i = 0; i < a.length; i++) a[i] = readLong(); return a; }

    public FriendlyByteBuf writeNbt(CompoundTag tag) {
        if (tag == null) return writeByte(0);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            NbtIo.write(tag, new DataOutputStream(bytes));
            return writeBytes(bytes.toByteArray());
        } catch (IOException e) { throw new EncoderException(e); }
    }
    public CompoundTag readNbt() {
        // Peeks the array without checking readable bytes, so an empty buffer may see stale bytes;
        // Minecraft's read throws IndexOutOfBoundsException.
        if (store.data[store.readerIndex] == 0) { store.readerIndex++; return null; }
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(store.data, store.readerIndex, readableBytes());
            int before = in.available();
            CompoundTag tag = NbtIo.read(new DataInputStream(in), NbtAccounter.create(2097152L));
            store.readerIndex += before - in.available();
            return tag;
        } catch (IOException e) { throw new DecoderException(e); }
    }

    public <T> void writeCollection(Collection<T> c, BiConsumer<? super FriendlyByteBuf, T> writer) {
        writeVarInt(c.size());
        for (T t : c) writer.accept(this, t);
    }
    public <T, C extends Collection<T>> C readCollection(IntFunction<C> factory, Function<? super FriendlyByteBuf, T> reader) {
        int n = readVarInt();
        C c = factory.apply(n);
        for (int i = 0; i < n; i++) c.add(reader.apply(this));
        return c;
    }
    public <T> List<T> readList(Function<? super FriendlyByteBuf, T> reader) { return readCollection(ArrayList::new, reader); }
    public <T> void writeNullable(T value, BiConsumer<? super FriendlyByteBuf, T> writer) {
        writeBoolean(value != null);
        if (value != null) writer.accept(this, value);
    }
    public <T> T readNullable(Function<? super FriendlyByteBuf, T> reader) { return readBoolean() ? reader.apply(this) : null; }

    /**
     * Nested here; Minecraft throws Netty's io.netty.handler.codec EncoderException and
     * DecoderException, so catch clauses differ.
     */
    public static class EncoderException extends RuntimeException {
        public EncoderException(String m) { super(m); }
        public EncoderException(Throwable t) { super(t); }
    }
    public static class DecoderException extends RuntimeException {
        public DecoderException(String m) { super(m); }
        public DecoderException(Throwable t) { super(t); }
    }
}
