/*
 * Checks RotationUtil's gravity-relative conversions. For every gravity direction it checks that
 * local down maps onto that direction, that world-to-player and player-to-world undo each other
 * exactly, and that the entity quaternion turns a vector the same way. For east gravity it checks
 * that a 0.6 by 1.8 player box lies along x from the feet and converts back.
 */
package com.bridaza.gravitychanger.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class RotationUtilTest {
    /**
     * The components are distinct, non-zero and mixed in sign, so a swapped or negated axis would
     * change the result.
     */
    private static final Vec3 V = new Vec3(0.25, -1.5, 3.0);

    @Test
    void localDownIsGravityAndTheTwoDirectionsAreInverse() {
        for (Direction gravity : Direction.values()) {
            Vec3 down = RotationUtil.vecPlayerToWorld(0, -1, 0, gravity);
            // A delta of 0.0 demands an exact match with the direction's unit step.
            assertEquals(0.0, down.distanceTo(new Vec3(gravity.getStepX(), gravity.getStepY(), gravity.getStepZ())), 0.0, gravity.toString());
            // Vec3 equality is exact, so the round trip must introduce no rounding at all.
            assertEquals(V, RotationUtil.vecWorldToPlayer(RotationUtil.vecPlayerToWorld(V, gravity), gravity));
            assertEquals(V, RotationUtil.vecPlayerToWorld(RotationUtil.vecWorldToPlayer(V, gravity), gravity));
            Vector3f turned = RotationUtil.getEntityRotationQuaternion(gravity).transform(new Vector3f(0.25F, -1.5F, 3.0F));
            Vec3 expected = RotationUtil.vecPlayerToWorld(V, gravity);
            // Vector3f works in floats, so the quaternion result is compared with a 1e-5
            // tolerance.
            assertEquals(expected.x, turned.x, 1e-5);
            assertEquals(expected.y, turned.y, 1e-5);
            assertEquals(expected.z, turned.z, 1e-5);
        }
    }

    @Test
    void bodyBoxStandsOnItsFeetAndCentresBackOnTheBox() {
        EntityDimensions player = EntityDimensions.scalable(0.6F, 1.8F);
        Vec3 feet = new Vec3(10, 64, -3);
        AABB box = RotationUtil.makeBoxFromDimensions(player, Direction.EAST, feet);
        // Under east gravity the body lies along x, from the feet toward west.
        assertEquals(feet.x - 1.8, box.minX, 1e-6);
        // The body spans 1.8 along x, so the box runs from 8.2 to 10 with the feet at maxX.
        assertEquals(feet.x, box.maxX, 1e-6);
        assertEquals(0.6, box.getYsize(), 1e-6);
        // Converting the box back to a centre-aligned position must land on the same feet point.
        assertEquals(0.0, feet.distanceTo(RotationUtil.getCenterAlignedPosition(box, player, Direction.EAST)), 1e-9);
        assertEquals(box, RotationUtil.boxPlayerToWorld(RotationUtil.boxWorldToPlayer(box, Direction.EAST), Direction.EAST));
    }
}
