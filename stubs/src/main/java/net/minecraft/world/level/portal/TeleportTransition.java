// Stand-in for Minecraft's teleport transition (where an entity goes and what happens after).
package net.minecraft.world.level.portal;

import java.util.Set;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.phys.Vec3;

public record TeleportTransition(ServerLevel newLevel, Vec3 position, Vec3 deltaMovement, float yRot, float xRot,
        Set<Relative> relatives, boolean missingRespawnBlock, boolean asPassenger, PostTeleportTransition postTeleportTransition) {
    public static final PostTeleportTransition DO_NOTHING = entity -> { };
    /**
     * Does nothing here; in Minecraft this plays the portal travel sound to a player.
     */
    public static final PostTeleportTransition PLAY_PORTAL_SOUND = entity -> { };
    /**
     * Does nothing here; in Minecraft this places a portal chunk ticket at the entity's position.
     */
    public static final PostTeleportTransition PLACE_PORTAL_TICKET = entity -> { };

    public TeleportTransition(ServerLevel newLevel, Vec3 position, Vec3 deltaMovement, float yRot, float xRot,
            PostTeleportTransition postTeleportTransition) {
        this(newLevel, position, deltaMovement, yRot, xRot, Set.of(), false, false, postTeleportTransition);
    }

    public TeleportTransition(ServerLevel newLevel, Vec3 position, Vec3 deltaMovement, float yRot, float xRot,
            Set<Relative> relatives, PostTeleportTransition postTeleportTransition) {
        this(newLevel, position, deltaMovement, yRot, xRot, relatives, false, false, postTeleportTransition);
    }

    public TeleportTransition(ServerLevel newLevel, Entity entity, PostTeleportTransition postTeleportTransition) {
        this(newLevel, entity.position(), Vec3.ZERO, entity.getYRot(), entity.getXRot(), Set.of(), false, false, postTeleportTransition);
    }

    @FunctionalInterface
    public interface PostTeleportTransition {
        void onTransition(Entity entity);

        default PostTeleportTransition then(PostTeleportTransition next) {
            return entity -> { onTransition(entity); next.onTransition(entity); };
        }
    }
}
