// Stand-in for Minecraft's shape helpers.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    public static final double EPSILON = 1.0E-7;
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));
    public static final AABB BLOCK_BOX = new AABB(0, 0, 0, 1, 1, 1);

    private Shapes() {}

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    public static VoxelShape create(AABB box) {
        return new VoxelShape(List.of(box));
    }

    public static VoxelShape create(double x0, double y0, double z0, double x1, double y1, double z1) {
        return create(new AABB(x0, y0, z0, x1, y1, z1));
    }

    /**
     * No check rejects a min above its max here, unlike Minecraft's Shapes.box, which throws
     * IllegalArgumentException for that.
     */
    public static VoxelShape box(double x0, double y0, double z0, double x1, double y1, double z1) {
        return create(x0, y0, z0, x1, y1, z1);
    }

    /**
     * Only appends both box lists, so overlapping or repeated boxes stay separate, whereas
     * Minecraft's or joins the shapes into one merged voxel shape.
     */
    public static VoxelShape or(VoxelShape first, VoxelShape second) {
        List<AABB> all = new ArrayList<>(first.toAabbs());
        all.addAll(second.toAabbs());
        return new VoxelShape(all);
    }

    public static VoxelShape or(VoxelShape first, VoxelShape... rest) {
        VoxelShape result = first;
        for (VoxelShape shape : rest) result = or(result, shape);
        return result;
    }

    /**
     * No check rejects an op that is true for two falses, which Minecraft's joinIsNotEmpty refuses
     * with IllegalArgumentException.
     */
    public static boolean joinIsNotEmpty(VoxelShape first, VoxelShape second, BooleanOp op) {
        TreeSet<Double> xs = new TreeSet<>(), ys = new TreeSet<>(), zs = new TreeSet<>();
        for (VoxelShape shape : List.of(first, second)) {
            for (AABB b : shape.toAabbs()) {
                xs.add(b.minX); xs.add(b.maxX);
                ys.add(b.minY); ys.add(b.maxY);
                zs.add(b.minZ); zs.add(b.maxZ);
            }
        }
        Double[] x = xs.toArray(new Double[0]), y = ys.toArray(new Double[0]), z = zs.toArray(new Double[0]);
        for (int i = 0; i + 1 < x.length; i++) {
            for (int j = 0; j + 1 < y.length; j++) {
                for (int k = 0; k + 1 < z.length; k++) {
                    double cx = (x[i] + x[i + 1]) / 2, cy = (y[j] + y[j + 1]) / 2, cz = (z[k] + z[k + 1]) / 2;
                    if (op.apply(inside(first, cx, cy, cz), inside(second, cx, cy, cz))) return true;
                }
            }
        }
        return false;
    }

    private static boolean inside(VoxelShape shape, double x, double y, double z) {
        for (AABB b : shape.toAabbs()) if (b.contains(x, y, z)) return true;
        return false;
    }

    public static double collide(Direction.Axis axis, AABB moving, Iterable<VoxelShape> shapes, double desired) {
        for (VoxelShape shape : shapes) {
            if (Math.abs(desired) < EPSILON) return 0.0;
            for (AABB other : shape.toAabbs()) {
                desired = collideBox(axis, moving, other, desired);
            }
        }
        return desired;
    }

    private static double collideBox(Direction.Axis axis, AABB moving, AABB other, double desired) {
        for (Direction.Axis a : Direction.Axis.values()) {
            if (a == axis) continue;
            if (other.max(a) - EPSILON <= moving.min(a) || other.min(a) + EPSILON >= moving.max(a)) return desired;
        }
        if (desired > 0.0 && other.min(axis) >= moving.max(axis) - EPSILON) {
            desired = Math.min(desired, other.min(axis) - moving.max(axis));
        } else if (desired < 0.0 && other.max(axis) <= moving.min(axis) + EPSILON) {
            desired = Math.max(desired, other.max(axis) - moving.min(axis));
        }
        return desired;
    }
}
