// Stand-in for Minecraft's paletted container (4096 values of a 16x16x16 section).
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.function.Predicate;

public class PalettedContainer<T> {
    private final Backing<T> backing;

    public PalettedContainer(T initial) {
        Object[] values = new Object[4096];
        Arrays.fill(values, initial);
        this.backing = new Backing<>() {
            @SuppressWarnings("unchecked")
            public T get(int x, int y, int z) { return (T) values[index(x, y, z)]; }

            public void set(int x, int y, int z, T value) { values[index(x, y, z)] = value; }
        };
    }

    /** Values read from and written to somewhere else (a stand-in level's block map). */
    public PalettedContainer(Backing<T> backing) { this.backing = backing; }

    private static int index(int x, int y, int z) { return (y << 8) | (z << 4) | x; }

    public T get(int x, int y, int z) { return backing.get(x & 15, y & 15, z & 15); }

    public T getAndSet(int x, int y, int z, T value) {
        T old = get(x, y, z);
        backing.set(x & 15, y & 15, z & 15, value);
        return old;
    }

    public void set(int x, int y, int z, T value) { backing.set(x & 15, y & 15, z & 15, value); }

    public boolean maybeHas(Predicate<T> predicate) {
        for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
            if (predicate.test(backing.get(x, y, z))) return true;
        }
        return false;
    }

    public void acquire() {
    }

    public void release() {
    }

    public interface Backing<T> {
        T get(int x, int y, int z);

        void set(int x, int y, int z, T value);
    }
}
