// Stand-in for Minecraft's trial spawner logic: its configuration, state and ominous flag.
package net.minecraft.world.level.block.entity.trialspawner;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.ValueInput;

public class TrialSpawner {
    private FullConfig config = FullConfig.DEFAULT;
    private TrialSpawnerState state = TrialSpawnerState.INACTIVE;
    private boolean isOminous;

    public TrialSpawnerConfig normalConfig() { return config.normal().value(); }
    public TrialSpawnerConfig ominousConfig() { return config.ominous().value(); }
    public TrialSpawnerConfig activeConfig() { return isOminous ? ominousConfig() : normalConfig(); }
    public int getTargetCooldownLength() { return config.targetCooldownLength(); }
    public int getRequiredPlayerRange() { return config.requiredPlayerRange(); }
    public TrialSpawnerState getState() { return state; }
    public void setState(ServerLevel level, TrialSpawnerState state) { this.state = state; }
    public boolean isOminous() { return isOminous; }
    public void applyOminous(ServerLevel level, BlockPos pos) { isOminous = true; }
    public void removeOminous(ServerLevel level, BlockPos pos) { isOminous = false; }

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
