// Stand-in for Minecraft's structure (finds where it generates and builds its pieces).
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;

/**
 * Turns a generation point into a start only when its biome is one of the settings' biomes and it
 * yields pieces, always with zero references, whereas Minecraft's generate takes the reference
 * count and a biome test as arguments.
 */
public abstract class Structure {
    protected final StructureSettings settings;

    protected Structure(StructureSettings settings) { this.settings = settings; }

    public static <S extends Structure> RecordCodecBuilder<S, StructureSettings> settingsCodec(RecordCodecBuilder.Instance<S> instance) {
        return StructureSettings.CODEC.forGetter(structure -> structure.settings);
    }

    public static <S extends Structure> MapCodec<S> simpleCodec(Function<StructureSettings, S> factory) {
        return StructureSettings.CODEC.xmap(factory, structure -> structure.settings);
    }

    public abstract Optional<GenerationStub> findGenerationPoint(GenerationContext context);

    public abstract StructureType<?> type();

    public HolderSet<Biome> biomes() { return settings.biomes(); }

    /** The start where the generation point lies in one of the structure's biomes; the invalid start otherwise. */
    public StructureStart generate(Holder<Structure> self, GenerationContext context) {
        Optional<GenerationStub> stub = findGenerationPoint(context);
        if (stub.isEmpty()) return StructureStart.INVALID_START;
        BlockPos at = stub.get().position();
        if (!biomes().contains(context.biomeSource().getNoiseBiome(QuartPos.fromBlock(at.getX()), QuartPos.fromBlock(at.getY()),
                QuartPos.fromBlock(at.getZ()), context.randomState()))) return StructureStart.INVALID_START;
        StructurePiecesBuilder builder = stub.get().getPiecesBuilder();
        if (builder.isEmpty()) return StructureStart.INVALID_START;
        return new StructureStart(this, context.chunkPos(), 0, builder.build());
    }

    public record StructureSettings(HolderSet<Biome> biomes) {
        /** "biomes": a biome id or a #tag, looked up in the registries that the ops carry. */
        private static final Codec<HolderSet<Biome>> BIOMES = Codec.of("Biomes", new Codec.Writer<HolderSet<Biome>>() {
            public <T> T write(DynamicOps<T> ops, HolderSet<Biome> set) {
                return ops.createString(set.unwrapKey().map(tag -> "#" + tag.location()).orElseGet(() -> set.get(0).getRegisteredName()));
            }
        }, new Codec.Reader<HolderSet<Biome>>() {
            @SuppressWarnings("unchecked")
            public <T> DataResult<HolderSet<Biome>> read(DynamicOps<T> ops, T input) {
                if (!(ops instanceof RegistryOps<T> registryOps)) return DataResult.error(() -> "biomes need the registries");
                Registry<Biome> registry = (Registry<Biome>) registryOps.lookupProvider().lookupOrThrow(Registries.BIOME);
                return ops.getStringValue(input).flatMap(id -> id.startsWith("#")
                        ? DataResult.success(HolderSet.tag(registry, TagKey.create(Registries.BIOME, Identifier.parse(id.substring(1)))))
                        : registry.get(Identifier.parse(id)).<DataResult<HolderSet<Biome>>>map(biome -> DataResult.success(HolderSet.direct(biome)))
                                .orElseGet(() -> DataResult.error(() -> "unknown biome " + id)));
            }
        });
        public static final MapCodec<StructureSettings> CODEC = BIOMES.fieldOf("biomes").xmap(StructureSettings::new, StructureSettings::biomes);
    }

    public record GenerationContext(RegistryAccess registryAccess, ChunkGenerator chunkGenerator, BiomeSource biomeSource,
            RandomState randomState, long seed, ChunkPos chunkPos, LevelHeightAccessor heightAccessor) {
        public BiomeResolver biomeResolver() { return biomeSource.createCachingResolver(randomState); }
    }

    public record GenerationStub(BlockPos position, Consumer<StructurePiecesBuilder> generator) {
        public StructurePiecesBuilder getPiecesBuilder() {
            StructurePiecesBuilder builder = new StructurePiecesBuilder();
            generator.accept(builder);
            return builder;
        }
    }
}
