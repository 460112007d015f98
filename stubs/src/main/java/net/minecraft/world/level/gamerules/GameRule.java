// Stand-in for Minecraft's game rule (a category and a default value).
package net.minecraft.world.level.gamerules;

public final class GameRule<T> {
    private final GameRuleCategory category;
    private final T defaultValue;

    public GameRule(GameRuleCategory category, T defaultValue) {
        this.category = category;
        this.defaultValue = defaultValue;
    }

    public GameRuleCategory category() { return category; }

    public T defaultValue() { return defaultValue; }
}
