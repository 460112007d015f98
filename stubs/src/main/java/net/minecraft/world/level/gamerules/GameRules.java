// Stand-in for Minecraft's game rules of a world (values kept in a map, defaults where unset).
package net.minecraft.world.level.gamerules;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.MinecraftServer;

public final class GameRules {
    public static final GameRule<Boolean> PVP = new GameRule<>(GameRuleCategory.PLAYER, true);
    public static final GameRule<Boolean> KEEP_INVENTORY = new GameRule<>(GameRuleCategory.PLAYER, false);
    public static final GameRule<Boolean> MOB_GRIEFING = new GameRule<>(GameRuleCategory.MOBS, true);
    public static final GameRule<Boolean> SHOW_DEATH_MESSAGES = new GameRule<>(GameRuleCategory.CHAT, true);
    public static final GameRule<Boolean> NATURAL_HEALTH_REGENERATION = new GameRule<>(GameRuleCategory.PLAYER, true);
    public static final GameRule<Boolean> ADVANCE_TIME = new GameRule<>(GameRuleCategory.UPDATES, true);
    public static final GameRule<Integer> RANDOM_TICK_SPEED = new GameRule<>(GameRuleCategory.UPDATES, 3);

    private final Map<GameRule<?>, Object> values = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(GameRule<T> rule) {
        Object value = values.get(rule);
        return value == null ? rule.defaultValue() : (T) value;
    }

    public <T> void set(GameRule<T> rule, T value, MinecraftServer server) {
        values.put(rule, value);
        net.fabricmc.fabric.api.gamerule.v1.GameRuleEvents.changeCallback(rule).invoker().onChange(value, server);
    }
}
