// Stand-in for Minecraft's powder snow block.
package net.minecraft.world.level.block;

import net.minecraft.world.entity.Entity;

public class PowderSnowBlock extends Block {
    public PowderSnowBlock(Properties properties) { super(properties); }

    /**
     * Always false; Minecraft lets leather boots walk on it.
     */
    public static boolean canEntityWalkOnPowderSnow(Entity entity) { return false; }
}
