// Stand-in for Minecraft's explosion as blocks see it.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public interface Explosion {
    Vec3 center();
    float radius();
    Entity getDirectSourceEntity();
    BlockInteraction getBlockInteraction();

    enum BlockInteraction { KEEP, DESTROY, DESTROY_WITH_DECAY, TRIGGER_BLOCK }
}
