// Stand-in for Minecraft's portal (a block that takes the entities standing in it to a destination).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.portal.TeleportTransition;
import org.jspecify.annotations.Nullable;

public interface Portal {
    /** Ticks an entity stands in the portal before it travels. */
    default int getPortalTransitionTime(ServerLevel level, Entity entity) { return 0; }

    /** Where the entity goes; null when it stays. */
    @Nullable TeleportTransition getPortalDestination(ServerLevel level, Entity entity, BlockPos pos);
}
