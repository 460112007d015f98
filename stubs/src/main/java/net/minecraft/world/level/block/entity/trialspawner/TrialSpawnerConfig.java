// Stand-in for Minecraft's trial spawner configuration.
package net.minecraft.world.level.block.entity.trialspawner;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.InclusiveRange;
import net.minecraft.util.random.WeightedList;
import net.minecraft.world.level.SpawnData;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Unlike Minecraft's configuration, this stub has no items_to_drop_when_ominous field.
 */
public record TrialSpawnerConfig(int spawnRange, float totalMobs, float simultaneousMobs, float totalMobsAddedPerPlayer,
                                 float simultaneousMobsAddedPerPlayer, int ticksBetweenSpawn,
                                 WeightedList<SpawnData> spawnPotentialsDefinition,
                                 WeightedList<ResourceKey<LootTable>> lootTablesToEject) {
    /**
     * Unlike Minecraft's default, which lists reward loot tables, this default's lootTablesToEject
     * is empty.
     */
    public static final TrialSpawnerConfig DEFAULT = builder().build();

    private record Mobs(float total, float simultaneous, float totalPerPlayer, float simultaneousPerPlayer) {}

    private static final MapCodec<Mobs> MOBS_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.FLOAT.optionalFieldOf("total_mobs", 6.0F).forGetter(Mobs::total),
            Codec.FLOAT.optionalFieldOf("simultaneous_mobs", 2.0F).forGetter(Mobs::simultaneous),
            Codec.FLOAT.optionalFieldOf("total_mobs_added_per_player", 2.0F).forGetter(Mobs::totalPerPlayer),
            Codec.FLOAT.optionalFieldOf("simultaneous_mobs_added_per_player", 1.0F).forGetter(Mobs::simultaneousPerPlayer)
    ).apply(i, Mobs::new));

    private static final Codec<InclusiveRange<Integer>> LIGHT_RANGE = Codec.INT.listOf().xmap(
            l -> new InclusiveRange<>(l.get(0), l.get(1)), r -> List.of(r.minInclusive(), r.maxInclusive()));

    /**
     * Both light limits are required here and must be two-number lists; Minecraft also accepts a
     * min_inclusive/max_inclusive object and defaults each limit to 0 to 15 when it is absent.
     */
    private static final Codec<SpawnData.CustomSpawnRules> RULES_CODEC = RecordCodecBuilder.create(i -> i.group(
            LIGHT_RANGE.fieldOf("block_light_limit").forGetter(SpawnData.CustomSpawnRules::blockLightLimit),
            LIGHT_RANGE.fieldOf("sky_light_limit").forGetter(SpawnData.CustomSpawnRules::skyLightLimit)
    ).apply(i, SpawnData.CustomSpawnRules::new));

    /**
     * Unlike Minecraft's SpawnData codec, this one reads no equipment field; it is always left
     * empty.
     */
    private static final Codec<SpawnData> SPAWN_DATA_CODEC = RecordCodecBuilder.create(i -> i.group(
            CompoundTag.CODEC.fieldOf("entity").forGetter(SpawnData::entityToSpawn),
            RULES_CODEC.optionalFieldOf("custom_spawn_rules").forGetter(SpawnData::customSpawnRules)
    ).apply(i, (entity, rules) -> new SpawnData(entity, rules, Optional.empty())));

    private static final Codec<ResourceKey<LootTable>> LOOT_KEY = Codec.STRING.xmap(
            s -> ResourceKey.create(Registries.LOOT_TABLE, Identifier.parse(s)), k -> k.identifier().toString());

    private record Entry<E>(E data, int weight) {}

    private static <E> Codec<WeightedList<E>> weighted(Codec<E> element) {
        Codec<Entry<E>> entry = RecordCodecBuilder.create(i -> i.group(
                element.fieldOf("data").forGetter(Entry<E>::data),
                Codec.INT.optionalFieldOf("weight", 1).forGetter(Entry<E>::weight)
        ).apply(i, Entry::new));
        return entry.listOf().xmap(list -> {
            WeightedList.Builder<E> b = WeightedList.builder();
            for (Entry<E> e : list) b.add(e.data(), e.weight());
            return b.build();
        }, w -> w.unwrap().stream().map(x -> new Entry<>(x.value(), x.weight())).toList());
    }

    public static final Codec<TrialSpawnerConfig> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.optionalFieldOf("spawn_range", 4).forGetter(TrialSpawnerConfig::spawnRange),
            MOBS_CODEC.forGetter(c -> new Mobs(c.totalMobs(), c.simultaneousMobs(), c.totalMobsAddedPerPlayer(), c.simultaneousMobsAddedPerPlayer())),
            Codec.INT.optionalFieldOf("ticks_between_spawn", 40).forGetter(TrialSpawnerConfig::ticksBetweenSpawn),
            weighted(SPAWN_DATA_CODEC).optionalFieldOf("spawn_potentials", WeightedList.of()).forGetter(TrialSpawnerConfig::spawnPotentialsDefinition),
            weighted(LOOT_KEY).optionalFieldOf("loot_tables_to_eject", WeightedList.of()).forGetter(TrialSpawnerConfig::lootTablesToEject)
    ).apply(i, (range, mobs, ticks, potentials, loot) -> new TrialSpawnerConfig(range, mobs.total(), mobs.simultaneous(),
            mobs.totalPerPlayer(), mobs.simultaneousPerPlayer(), ticks, potentials, loot)));

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private int spawnRange = 4;
        private float totalMobs = 6.0F;
        private float simultaneousMobs = 2.0F;
        private float totalMobsAddedPerPlayer = 2.0F;
        private float simultaneousMobsAddedPerPlayer = 1.0F;
        private int ticksBetweenSpawn = 40;
        private WeightedList<SpawnData> spawnPotentialsDefinition = WeightedList.of();
        private WeightedList<ResourceKey<LootTable>> lootTablesToEject = WeightedList.of();

        public Builder spawnRange(int v) { spawnRange = v; return this; }
        public Builder totalMobs(float v) { totalMobs = v; return this; }
        public Builder simultaneousMobs(float v) { simultaneousMobs = v; return this; }
        public Builder totalMobsAddedPerPlayer(float v) { totalMobsAddedPerPlayer = v; return this; }
        public Builder simultaneousMobsAddedPerPlayer(float v) { simultaneousMobsAddedPerPlayer = v; return this; }
        public Builder ticksBetweenSpawn(int v) { ticksBetweenSpawn = v; return this; }
        public Builder spawnPotentialsDefinition(WeightedList<SpawnData> v) { spawnPotentialsDefinition = v; return this; }
        public Builder lootTablesToEject(WeightedList<ResourceKey<LootTable>> v) { lootTablesToEject = v; return this; }

        public TrialSpawnerConfig build() {
            return new TrialSpawnerConfig(spawnRange, totalMobs, simultaneousMobs, totalMobsAddedPerPlayer,
                    simultaneousMobsAddedPerPlayer, ticksBetweenSpawn, spawnPotentialsDefinition, lootTablesToEject);
        }
    }
}
