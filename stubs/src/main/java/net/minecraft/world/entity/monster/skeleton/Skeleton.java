// Stand-in for Minecraft's skeleton: converts to a stray after freezing in powder snow.
package net.minecraft.world.entity.monster.skeleton;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Skeleton extends AbstractSkeleton {
    private int conversionTime = -1;

    public Skeleton(EntityType<? extends Skeleton> type, Level level) { super(type, level); }

    /**
     * Only stored here; Minecraft counts it down to convert.
     */
    public void startFreezeConversion(int time) { conversionTime = time; }
}
