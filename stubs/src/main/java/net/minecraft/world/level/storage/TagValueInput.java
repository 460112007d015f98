// Stand-in for Minecraft's value input that reads from a compound tag.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

public class TagValueInput implements ValueInput {
    private final ProblemReporter problemReporter;
    private final HolderLookup.Provider lookup;
    private final DynamicOps<Tag> ops;
    private final CompoundTag input;

    TagValueInput(ProblemReporter problemReporter, HolderLookup.Provider lookup, DynamicOps<Tag> ops, CompoundTag input) {
        this.problemReporter = problemReporter;
        this.lookup = lookup;
        this.ops = ops;
        this.input = input;
    }

    public static ValueInput create(ProblemReporter reporter, HolderLookup.Provider lookup, CompoundTag tag) {
        return new TagValueInput(reporter, lookup, lookup.createSerializationContext(NbtOps.INSTANCE), tag);
    }

    @Override
    public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag tag = input.get(key);
        // On a parse error this gives empty and reports nothing; Minecraft reports the failure to
        // the problem reporter and returns any partial value.
        return tag == null ? Optional.empty() : codec.parse(ops, tag).result();
    }

    @Override
    public <T> Optional<T> read(MapCodec<T> codec) { return codec.codec().parse(ops, input).result(); }

    @Override
    public Optional<ValueInput> child(String key) {
        // Shares this reporter; Minecraft gives each child a reporter scoped to the key's path.
        return input.getCompound(key).map(tag -> new TagValueInput(problemReporter, lookup, ops, tag));
    }

    @Override
    public ValueInput childOrEmpty(String key) {
        return new TagValueInput(problemReporter, lookup, ops, input.getCompoundOrEmpty(key));
    }

    @Override
    public boolean getBooleanOr(String key, boolean fallback) { return input.getBooleanOr(key, fallback); }

    @Override
    public byte getByteOr(String key, byte fallback) { return input.getByteOr(key, fallback); }

    @Override
    public int getShortOr(String key, short fallback) { return input.getShortOr(key, fallback); }

    @Override
    public Optional<Integer> getInt(String key) { return input.getInt(key); }

    @Override
    public int getIntOr(String key, int fallback) { return input.getIntOr(key, fallback); }

    @Override
    public long getLongOr(String key, long fallback) { return input.getLongOr(key, fallback); }

    @Override
    public Optional<Long> getLong(String key) { return input.getLong(key); }

    @Override
    public float getFloatOr(String key, float fallback) { return input.getFloatOr(key, fallback); }

    @Override
    public double getDoubleOr(String key, double fallback) { return input.getDoubleOr(key, fallback); }

    @Override
    public Optional<String> getString(String key) { return input.getString(key); }

    @Override
    public String getStringOr(String key, String fallback) { return input.getStringOr(key, fallback); }

    @Override
    public Optional<int[]> getIntArray(String key) { return input.getIntArray(key); }

    @Override
    public HolderLookup.Provider lookup() { return lookup; }
}
