// Stand-in for Minecraft's voxel shape, held as a list of boxes.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class VoxelShape {
    private final List<AABB> boxes;

    public VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public List<AABB> toAabbs() {
        return Collections.unmodifiableList(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB result = boxes.get(0);
        for (AABB box : boxes) result = result.minmax(box);
        return result;
    }

    public double min(Direction.Axis axis) {
        return boxes.isEmpty() ? Double.POSITIVE_INFINITY : bounds().min(axis);
    }

    public double max(Direction.Axis axis) {
        return boxes.isEmpty() ? Double.NEGATIVE_INFINITY : bounds().max(axis);
    }

    public VoxelShape move(double x, double y, double z) {
        List<AABB> moved = new ArrayList<>(boxes.size());
        for (AABB box : boxes) moved.add(box.move(x, y, z));
        return new VoxelShape(moved);
    }

    public VoxelShape move(Vec3 v) {
        return move(v.x, v.y, v.z);
    }

    /**
     * Returns this shape unchanged, unlike Minecraft's optimize, which rebuilds it into a
     * simplified shape.
     */
    public VoxelShape optimize() {
        return this;
    }

    public VoxelShape singleEncompassing() {
        return boxes.isEmpty() ? this : new VoxelShape(List.of(bounds()));
    }

    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        if (boxes.isEmpty()) return null;
        Vec3 dir = to.subtract(from);
        if (dir.lengthSqr() < 1.0E-7) return null;
        Vec3 probe = from.add(dir.scale(0.001));
        for (AABB box : boxes) {
            if (box.move(pos).contains(probe)) {
                return new BlockHitResult(from, facing(dir), pos, true);
            }
        }
        return AABB.clip(boxes, from, to, pos);
    }

    private static Direction facing(Vec3 d) {
        double ax = Math.abs(d.x), ay = Math.abs(d.y), az = Math.abs(d.z);
        if (ax >= ay && ax >= az) return d.x > 0 ? Direction.WEST : Direction.EAST;
        if (ay >= az) return d.y > 0 ? Direction.DOWN : Direction.UP;
        return d.z > 0 ? Direction.NORTH : Direction.SOUTH;
    }

    public double collide(Direction.Axis axis, AABB moving, double desired) {
        return Shapes.collide(axis, moving, List.of(this), desired);
    }

    @Override
    public String toString() {
        return "VoxelShape" + boxes;
    }
}
