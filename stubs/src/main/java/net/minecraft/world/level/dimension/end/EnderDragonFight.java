// Stand-in for Minecraft's ender dragon fight state of the End.
package net.minecraft.world.level.dimension.end;

import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

public class EnderDragonFight {
    private ServerLevel level;
    private boolean dragonKilled;
    private boolean previouslyKilled;
    private UUID dragonUUID;

    public EnderDragonFight(ServerLevel level) { this.level = level; }

    public void setDragon(EnderDragon dragon) { this.dragonUUID = dragon.getUUID(); this.dragonKilled = false; }

    public void setDragonKilled(EnderDragon dragon) {
        if (dragon.getUUID().equals(dragonUUID)) {
            dragonKilled = true;
            previouslyKilled = true;
        }
    }
}
