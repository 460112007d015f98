// Stand-in for Minecraft's trial spawner logic: its configuration, state and ominous flag; players in range wake it, it spawns its mobs, then cools down.
package net.minecraft.world.level.block.entity.trialspawner;

import com.mojang.serialization.MapCodec;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.TrialSpawnerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.phys.Vec3;

public class TrialSpawner {
    private FullConfig config = FullConfig.DEFAULT;
    private TrialSpawnerState state = TrialSpawnerState.INACTIVE;
    private boolean isOminous;
    private final Set<UUID> currentMobs = new HashSet<>();
    private int spawnedMobs;
    private long nextMobSpawnsAt, cooldownEndsAt;

    public TrialSpawnerConfig normalConfig() { return config.normal().value(); }
    public TrialSpawnerConfig ominousConfig() { return config.ominous().value(); }
    public TrialSpawnerConfig activeConfig() { return isOminous ? ominousConfig() : normalConfig(); }
    public int getTargetCooldownLength() { return config.targetCooldownLength(); }
    public int getRequiredPlayerRange() { return config.requiredPlayerRange(); }
    public TrialSpawnerState getState() { return state; }
    /**
     * Unlike Minecraft, which also writes the state into the block's state property, this stub
     * only stores it.
     */
    public void setState(ServerLevel level, TrialSpawnerState state) { this.state = state; }
    public boolean isOminous() { return isOminous; }
    public void applyOminous(ServerLevel level, BlockPos pos) { setOminous(level, pos, true); }
    public void removeOminous(ServerLevel level, BlockPos pos) { setOminous(level, pos, false); }

    private void setOminous(ServerLevel level, BlockPos pos, boolean ominous) {
        isOminous = ominous;
        BlockState block = level.getBlockState(pos);
        if (block.hasProperty(TrialSpawnerBlock.OMINOUS)) level.setBlock(pos, block.setValue(TrialSpawnerBlock.OMINOUS, ominous), Block.UPDATE_ALL);
    }

    /** One tick of the spawner (its block ominous or not): a player with a trial omen in range makes it ominous; waiting, it wakes
     *  when a player comes in range; active, it spawns its total of mobs, so many at a time, one per interval; when all are
     *  spawned and gone it cools down, then waits again. */
    public void tickServer(ServerLevel level, BlockPos pos, boolean ominous) {
        int range = getRequiredPlayerRange();
        // Creative players count here, unlike Minecraft, which ignores them and also needs line of
        // sight.
        List<ServerPlayer> inRange = level.getPlayers(p -> !p.isSpectator() && p.distanceToSqr(Vec3.atCenterOf(pos)) <= range * range);
        if (!isOminous && (ominous || inRange.stream().anyMatch(p -> p.hasEffect(MobEffects.TRIAL_OMEN)))) applyOminous(level, pos);
        currentMobs.removeIf(id -> !(level.getEntity(id) instanceof LivingEntity mob) || !mob.isAlive());
        long now = level.getGameTime();
        int players = inRange.size();
        TrialSpawnerConfig config = activeConfig();
        int extra = Math.max(0, players - 1);
        int total = (int) (config.totalMobs() + config.totalMobsAddedPerPlayer() * extra);
        int together = (int) (config.simultaneousMobs() + config.simultaneousMobsAddedPerPlayer() * extra);
        switch (state) {
            case INACTIVE, WAITING_FOR_PLAYERS -> {
                if (players > 0) {
                    spawnedMobs = 0;
                    nextMobSpawnsAt = now;
                    setState(level, TrialSpawnerState.ACTIVE);
                } else setState(level, TrialSpawnerState.WAITING_FOR_PLAYERS);
            }
            case ACTIVE -> {
                // This stub goes straight to COOLDOWN, unlike Minecraft, which first ejects
                // rewards from lootTablesToEject; the two reward states are never entered here.
                if (spawnedMobs >= total && currentMobs.isEmpty()) {
                    cooldownEndsAt = now + getTargetCooldownLength();
                    setState(level, TrialSpawnerState.COOLDOWN);
                } else if (spawnedMobs < total && currentMobs.size() < together && now >= nextMobSpawnsAt) {
                    spawnMob(level, pos).ifPresent(id -> {
                        currentMobs.add(id);
                        spawnedMobs++;
                        nextMobSpawnsAt = now + config.ticksBetweenSpawn();
                    });
                }
            }
            // Unlike Minecraft, where an ominous spawner turns back to normal when its cooldown
            // ends, the ominous flag stays set here.
            case COOLDOWN -> { if (now >= cooldownEndsAt) setState(level, TrialSpawnerState.WAITING_FOR_PLAYERS); }
            default -> { }
        }
    }

    /** One mob of the active configuration at a random spot within its spawn range, level with the spawner, if it fits there. */
    public Optional<UUID> spawnMob(ServerLevel level, BlockPos pos) {
        TrialSpawnerConfig config = activeConfig();
        RandomSource random = level.getRandom();
        // Only the tag's id is used; unlike Minecraft, the rest of the entity tag and any custom
        // spawn rules are ignored.
        EntityType<?> type = config.spawnPotentialsDefinition().getRandom(random).flatMap(data -> data.entityToSpawn().getString("id"))
                .map(id -> BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(id))).orElse(null);
        Entity entity = type == null ? null : type.create(level, EntitySpawnReason.TRIAL_SPAWNER);
        if (entity == null) return Optional.empty();
        int r = config.spawnRange();
        entity.snapTo(pos.getX() + 0.5 + random.nextInt(2 * r + 1) - r, pos.getY(), pos.getZ() + 0.5 + random.nextInt(2 * r + 1) - r,
                random.nextFloat() * 360.0F, 0.0F);
        if (!level.noCollision(entity) || !level.addFreshEntity(entity)) return Optional.empty();
        return Optional.of(entity.getUUID());
    }

    /**
     * Unlike Minecraft, only the configuration is read back; progress such as the tracked mobs is
     * not restored.
     */
    public void load(ValueInput input) {
        input.read(FullConfig.MAP_CODEC).ifPresent(c -> this.config = c);
    }

    public record FullConfig(Holder<TrialSpawnerConfig> normal, Holder<TrialSpawnerConfig> ominous, int targetCooldownLength, int requiredPlayerRange) {
        public static final FullConfig DEFAULT = new FullConfig(Holder.direct(TrialSpawnerConfig.DEFAULT), Holder.direct(TrialSpawnerConfig.DEFAULT), 36000, 14);
        private static final com.mojang.serialization.Codec<Holder<TrialSpawnerConfig>> CONFIG_CODEC =
                TrialSpawnerConfig.CODEC.xmap(Holder::direct, Holder::value);
        public static final MapCodec<FullConfig> MAP_CODEC = com.mojang.serialization.codecs.RecordCodecBuilder.mapCodec(i -> i.group(
                CONFIG_CODEC.optionalFieldOf("normal_config", DEFAULT.normal()).forGetter(FullConfig::normal),
                CONFIG_CODEC.optionalFieldOf("ominous_config", DEFAULT.ominous()).forGetter(FullConfig::ominous),
                com.mojang.serialization.Codec.INT.optionalFieldOf("target_cooldown_length", 36000).forGetter(FullConfig::targetCooldownLength),
                com.mojang.serialization.Codec.INT.optionalFieldOf("required_player_range", 14).forGetter(FullConfig::requiredPlayerRange)
        ).apply(i, FullConfig::new));
    }
}
