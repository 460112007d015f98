/*
 * Runs elytra gliding inside a gravity frame. Movement and look vector are rotated into local
 * space, where local y points against gravity. The lift, dive, climb and steering steps work on
 * local components, and the result is damped and rotated back to world space. horizontalDistance
 * measures speed across gravity the same way.
 */
package com.bridaza.gravitychanger.util;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/** Elytra flight under a turned gravity: the glide is computed in the gravity frame and turned back to world space. */
public final class ElytraFlightUtil {
    private ElytraFlightUtil() {
    }

    /**
     * pitch is used as radians, since it goes straight into cos and sin; gravity is the per-call
     * pull applied along local y.
     */
    public static Vec3 updateMovement(Vec3 movement, Vec3 lookAngle, float pitch, double gravity, Direction direction) {
        Vec3 local = RotationUtil.vecWorldToPlayer(movement, direction);
        Vec3 look = RotationUtil.vecWorldToPlayer(lookAngle, direction);
        double lookHorizontal = Math.sqrt(look.x * look.x + look.z * look.z);
        double speed = Math.sqrt(local.x * local.x + local.z * local.z);
        // lift is cos² of pitch: 1 in level flight, 0 facing straight up or down; level with
        // gravity 0.08 gives a y change of 0.08 × (−1 + 0.75) = −0.02.
        double lift = Math.cos(pitch) * Math.cos(pitch);
        local = local.add(0.0, gravity * (-1.0 + lift * 0.75), 0.0);
        // While sinking, part of the fall is taken off y and added as speed along the look
        // direction.
        if (local.y < 0.0 && lookHorizontal > 0.0) {
            double dive = local.y * -0.1 * lift;
            local = local.add(look.x * dive / lookHorizontal, dive, look.z * dive / lookHorizontal);
        }
        // A negative pitch trades horizontal speed for climb, adding 3.2 times as much upward
        // speed as it removes along the look.
        if (pitch < 0.0F && lookHorizontal > 0.0) {
            double climb = speed * -Math.sin(pitch) * 0.04;
            local = local.add(-look.x * climb / lookHorizontal, climb * 3.2, -look.z * climb / lookHorizontal);
        }
        // Steers 10% of the way from the current local velocity towards the look direction at the
        // same speed; the lookHorizontal > 0 checks guard every division, so looking straight
        // along gravity skips these steps.
        if (lookHorizontal > 0.0) {
            local = local.add((look.x / lookHorizontal * speed - local.x) * 0.1, 0.0,
                    (look.z / lookHorizontal * speed - local.z) * 0.1);
        }
        // Drag of 1% across gravity and 2% along it on each call.
        return RotationUtil.vecPlayerToWorld(local.x * 0.99, local.y * 0.98, local.z * 0.99, direction);
    }

    /** The speed across gravity, as {@code horizontalDistance} is under normal gravity. */
    public static double horizontalDistance(Vec3 movement, Direction direction) {
        Vec3 local = RotationUtil.vecWorldToPlayer(movement, direction);
        return Math.sqrt(local.x * local.x + local.z * local.z);
    }
}
