package com.bridaza.gravitychanger.util;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

/**
 * Rotations between world space and an entity's gravity frame, in which local down is the gravity direction.
 * Each direction is a signed permutation of the axes; the two directions are exact inverses.
 */
public final class RotationUtil {
    private RotationUtil() {
    }

    /**
     * Local down (0, -1, 0) maps to the gravity direction. Under NORTH it becomes (0, 0, -1), and
     * under EAST it becomes (1, 0, 0).
     */
    public static Vec3 vecPlayerToWorld(double x, double y, double z, Direction gravity) {
        return switch (gravity) {
            case DOWN -> new Vec3(x, y, z);
            case UP -> new Vec3(-x, -y, z);
            case NORTH -> new Vec3(x, -z, y);
            case SOUTH -> new Vec3(x, z, -y);
            case WEST -> new Vec3(y, -x, z);
            case EAST -> new Vec3(-y, x, z);
        };
    }

    public static Vec3 vecPlayerToWorld(Vec3 vec, Direction gravity) {
        return vecPlayerToWorld(vec.x, vec.y, vec.z, gravity);
    }

    /**
     * Exact inverse of vecPlayerToWorld. Under NORTH, world (a, b, c) becomes (a, c, -b), and
     * turning that back gives (a, b, c) again.
     */
    public static Vec3 vecWorldToPlayer(double x, double y, double z, Direction gravity) {
        return switch (gravity) {
            case DOWN -> new Vec3(x, y, z);
            case UP -> new Vec3(-x, -y, z);
            case NORTH -> new Vec3(x, z, -y);
            case SOUTH -> new Vec3(x, -z, y);
            case WEST -> new Vec3(-y, x, z);
            case EAST -> new Vec3(y, -x, z);
        };
    }

    public static Vec3 vecWorldToPlayer(Vec3 vec, Direction gravity) {
        return vecWorldToPlayer(vec.x, vec.y, vec.z, gravity);
    }

    /**
     * A signed permutation can swap which corner is smaller on an axis. The AABB constructor sorts
     * each axis, so the result is still a valid box.
     */
    public static AABB boxPlayerToWorld(AABB box, Direction gravity) {
        Vec3 min = vecPlayerToWorld(box.minX, box.minY, box.minZ, gravity);
        Vec3 max = vecPlayerToWorld(box.maxX, box.maxY, box.maxZ, gravity);
        return new AABB(min.x, min.y, min.z, max.x, max.y, max.z);
    }

    public static AABB boxWorldToPlayer(AABB box, Direction gravity) {
        Vec3 min = vecWorldToPlayer(box.minX, box.minY, box.minZ, gravity);
        Vec3 max = vecWorldToPlayer(box.maxX, box.maxY, box.maxZ, gravity);
        return new AABB(min.x, min.y, min.z, max.x, max.y, max.z);
    }

    /** The world box of a body with these dimensions standing on {@code feet} under this gravity. */
    public static AABB makeBoxFromDimensions(EntityDimensions dimensions, Direction gravity, Vec3 feet) {
        // Width is centred on the feet, and height runs along local up. Width 0.6 and height 1.8
        // under EAST give world X from -1.8 to 0 and Y and Z from -0.3 to 0.3, before the shift by
        // feet.
        double half = dimensions.width() / 2.0;
        AABB local = new AABB(-half, 0.0, -half, half, dimensions.height(), half);
        return boxPlayerToWorld(local, gravity).move(feet);
    }

    /** The feet position that centres a body with these dimensions on the centre of {@code box} under this gravity. */
    public static Vec3 getCenterAlignedPosition(AABB box, EntityDimensions dimensions, Direction gravity) {
        // Steps back half the height along local down from the centre. Height 1.8 under DOWN puts
        // the feet 0.9 below the centre.
        return box.getCenter().add(vecPlayerToWorld(0.0, -dimensions.height() / 2.0, 0.0, gravity));
    }

    /** The rotation that takes the gravity frame to world space, as {@link #vecPlayerToWorld} does. */
    public static Quaternionf getEntityRotationQuaternion(Direction gravity) {
        // Each case turns local up the same way vecPlayerToWorld does. Under NORTH, a quarter turn
        // about X takes (0, 1, 0) to (0, 0, 1). Under WEST, minus a quarter turn about Z takes it
        // to (1, 0, 0).
        float quarter = (float) (Math.PI / 2.0);
        return switch (gravity) {
            case DOWN -> new Quaternionf();
            case UP -> new Quaternionf().rotationZ((float) Math.PI);
            case NORTH -> new Quaternionf().rotationX(quarter);
            case SOUTH -> new Quaternionf().rotationX(-quarter);
            case WEST -> new Quaternionf().rotationZ(-quarter);
            case EAST -> new Quaternionf().rotationZ(quarter);
        };
    }
}
