// Stand-in for Minecraft's settings a new world is created with.
package net.minecraft.world.level;

/**
 * Only name, game type and hardcore are kept.
 */
public final class LevelSettings {
    private final String levelName;
    private final GameType gameType;
    private final boolean hardcore;

    public LevelSettings(String levelName, GameType gameType, boolean hardcore) {
        this.levelName = levelName;
        this.gameType = gameType;
        this.hardcore = hardcore;
    }

    public String levelName() { return levelName; }
    public GameType gameType() { return gameType; }
    public boolean hardcore() { return hardcore; }
}
