// Stand-in for Minecraft's collision context (who is asking for a block's shape).
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    static CollisionContext empty() {
        return EntityCollisionContext.EMPTY;
    }

    static CollisionContext of(Entity entity) {
        return new EntityCollisionContext(entity);
    }

    default Entity getEntity() {
        return null;
    }

    /**
     * Always false, unlike Minecraft's held-item check.
     */
    default boolean isHoldingItem(net.minecraft.world.item.Item item) {
        return false;
    }
}
