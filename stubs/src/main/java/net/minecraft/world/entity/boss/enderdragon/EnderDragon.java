// Stand-in for Minecraft's ender dragon.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.end.EnderDragonFight;

public class EnderDragon extends Mob implements Enemy {
    private final EnderDragonFight dragonFight;
    public int dragonDeathTime;

    public EnderDragon(EntityType<? extends EnderDragon> type, Level level) {
        super(type, level);
        dragonFight = level instanceof ServerLevel server ? server.getDragonFight() : null;
    }

    /** The dragon's death takes 200 ticks; at its end the End's fight is told of the kill and the dragon is gone. */
    @Override protected void tickDeath() {
        // Drops no experience and stays put while dying, unlike Minecraft's dragon.
        if (++dragonDeathTime == 200 && level() instanceof ServerLevel) {
            if (dragonFight != null) dragonFight.setDragonKilled(this);
            remove(RemovalReason.KILLED);
        }
    }
}
