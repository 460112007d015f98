// Stand-in for Minecraft's set of holders (a direct list, or the members of a tag).
package net.minecraft.core;

import net.minecraft.tags.TagKey;

import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    Stream<Holder<T>> stream();
    int size();
    boolean contains(Holder<T> holder);
    Optional<TagKey<T>> unwrapKey();

    /**
     * An index past the end throws NoSuchElementException here, where the game's list-backed sets
     * throw IndexOutOfBoundsException.
     */
    default Holder<T> get(int i) { return stream().skip(i).findFirst().orElseThrow(); }
    @Override default Iterator<Holder<T>> iterator() { return stream().iterator(); }

    @SafeVarargs
    static <T> HolderSet<T> direct(Holder<T>... holders) { return direct(List.of(holders)); }
    static <T> HolderSet<T> direct(List<? extends Holder<T>> holders) {
        List<Holder<T>> list = List.copyOf(holders);
        return new HolderSet<>() {
            @Override public Stream<Holder<T>> stream() { return list.stream(); }
            @Override public int size() { return list.size(); }
            @Override public boolean contains(Holder<T> h) { return list.contains(h); }
            @Override public Optional<TagKey<T>> unwrapKey() { return Optional.empty(); }
        };
    }
    /** The members of a tag, read from the registry each time. */
    static <T> HolderSet<T> tag(Registry<T> registry, TagKey<T> tag) {
        return new HolderSet<>() {
            private List<Holder<T>> members() {
                List<Holder<T>> l = new java.util.ArrayList<>();
                registry.getTagOrEmpty(tag).forEach(l::add);
                return l;
            }
            @Override public Stream<Holder<T>> stream() { return members().stream(); }
            @Override public int size() { return members().size(); }
            @Override public boolean contains(Holder<T> h) { return h.is(tag); }
            @Override public Optional<TagKey<T>> unwrapKey() { return Optional.of(tag); }
        };
    }
}
