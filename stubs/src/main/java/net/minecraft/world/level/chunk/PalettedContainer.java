// Stand-in for Minecraft's paletted container (the 4096 values of a 16x16x16 section, held by a backing store).
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

public class PalettedContainer<T> {
    private final Backing<T> backing;

    /** Values read from and written to somewhere else (a stand-in level's block map). */
    public PalettedContainer(Backing<T> backing) { this.backing = backing; }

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

    /**
     * Empty in this stub; Minecraft's acquire and release catch access from two threads at once.
     */
    public void acquire() {
    }

    public void release() {
    }

    public interface Backing<T> {
        T get(int x, int y, int z);

        void set(int x, int y, int z, T value);
    }
}
