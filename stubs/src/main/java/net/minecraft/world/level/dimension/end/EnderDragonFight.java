// Stand-in for Minecraft's ender dragon fight state of the End.
package net.minecraft.world.level.dimension.end;

import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

public class EnderDragonFight {
    private ServerLevel level;
    private boolean dragonKilled;
    private boolean previouslyKilled;
    private UUID dragonUUID;

    public EnderDragonFight(ServerLevel level) { this.level = level; }

    public void setDragon(EnderDragon dragon) { this.dragonUUID = dragon.getUUID(); this.dragonKilled = false; }

    /** Each tick of the End: a fight that tracks no dragon yet takes up a living one found in the level. */
    public void tick() {
        if (dragonUUID != null || dragonKilled) return;
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof EnderDragon dragon && dragon.isAlive()) {
                setDragon(dragon);
                return;
            }
        }
    }

    /**
     * Only flags are set in this stub; Minecraft also spawns the exit portal and a gateway.
     */
    public void setDragonKilled(EnderDragon dragon) {
        if (dragon.getUUID().equals(dragonUUID)) {
            dragonKilled = true;
            previouslyKilled = true;
        }
    }
}
