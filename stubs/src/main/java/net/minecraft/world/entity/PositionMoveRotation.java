// Stand-in for Minecraft's position/motion/rotation record used by teleports.
package net.minecraft.world.entity;

import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

import java.util.Set;

public record PositionMoveRotation(Vec3 position, Vec3 deltaMovement, float yRot, float xRot) {
    public static PositionMoveRotation of(Entity entity) {
        return new PositionMoveRotation(entity.position(), entity.getKnownMovement(), entity.getYRot(), entity.getXRot());
    }

    public static PositionMoveRotation of(TeleportTransition transition) {
        return new PositionMoveRotation(transition.position(), transition.deltaMovement(), transition.yRot(), transition.xRot());
    }

    public static PositionMoveRotation calculateAbsolute(PositionMoveRotation current, PositionMoveRotation change, Set<Relative> relatives) {
        double x = relatives.contains(Relative.X) ? current.position.x : 0.0;
        double y = relatives.contains(Relative.Y) ? current.position.y : 0.0;
        double z = relatives.contains(Relative.Z) ? current.position.z : 0.0;
        float yRot = relatives.contains(Relative.Y_ROT) ? current.yRot : 0.0F;
        float xRot = relatives.contains(Relative.X_ROT) ? current.xRot : 0.0F;
        // ROTATE_DELTA is never read here. Minecraft turns the current motion by the rotation
        // change before adding it; this stub adds the motion unturned.
        double dx = relatives.contains(Relative.DELTA_X) ? current.deltaMovement.x : 0.0;
        double dy = relatives.contains(Relative.DELTA_Y) ? current.deltaMovement.y : 0.0;
        double dz = relatives.contains(Relative.DELTA_Z) ? current.deltaMovement.z : 0.0;
        return new PositionMoveRotation(change.position.add(x, y, z), change.deltaMovement.add(dx, dy, dz),
            change.yRot + yRot, change.xRot + xRot);
    }
}
