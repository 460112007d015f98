// Stand-in for Fabric API's game rule change events: one event per rule, fired when its value is set.
package net.fabricmc.fabric.api.gamerule.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.gamerules.GameRule;

public final class GameRuleEvents {
    private static final Map<GameRule<?>, Event<ChangeCallback<?>>> CALLBACKS = new ConcurrentHashMap<>();

    private GameRuleEvents() {
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> Event<ChangeCallback<T>> changeCallback(GameRule<T> rule) {
        return (Event) CALLBACKS.computeIfAbsent(rule, r -> new Event<ChangeCallback<?>>(ls -> (ChangeCallback<Object>) (value, server) -> {
            for (ChangeCallback<?> l : ls) ((ChangeCallback<Object>) l).onChange(value, server);
        }));
    }

    @FunctionalInterface
    public interface ChangeCallback<T> {
        void onChange(T value, MinecraftServer server);
    }
}
