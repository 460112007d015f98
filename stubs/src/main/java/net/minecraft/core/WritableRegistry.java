// Stand-in for Minecraft's registry that accepts new entries.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

import java.util.List;

public interface WritableRegistry<T> extends Registry<T> {
    Holder.Reference<T> register(ResourceKey<T> key, T value);
    void bindTag(TagKey<T> tag, List<Holder<T>> members);
    boolean isEmpty();
}
