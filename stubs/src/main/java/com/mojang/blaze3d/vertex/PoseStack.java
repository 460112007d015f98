// Stand-in for Minecraft's matrix stack.
package com.mojang.blaze3d.vertex;

import com.mojang.math.Axis;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionfc;
import org.joml.Vector3f;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() { poses.push(new Pose(new Matrix4f(), new Matrix3f())); }

    public void translate(double x, double y, double z) { translate((float) x, (float) y, (float) z); }

    public void translate(float x, float y, float z) { poses.peek().pose.translate(x, y, z); }

    public void translate(org.joml.Vector3fc offset) { translate(offset.x(), offset.y(), offset.z()); }

    public void scale(float x, float y, float z) {
        Pose pose = poses.peek();
        pose.pose.scale(x, y, z);
        // Uniform scales also reach the normal matrix here, while Minecraft's PoseStack applies
        // only their signs to it.
        if (x != 0 && y != 0 && z != 0) pose.normal.scale(1 / x, 1 / y, 1 / z);
    }

    public void mulPose(Quaternionfc rotation) { rotate(rotation); }

    public void rotate(Quaternionfc rotation) {
        Pose pose = poses.peek();
        pose.pose.rotate(rotation);
        pose.normal.rotate(rotation);
    }

    public void rotateDegrees(Axis axis, float degrees) { rotate(axis.rotationDegrees(degrees)); }

    public void rotateAround(Quaternionfc rotation, float x, float y, float z) {
        Pose pose = poses.peek();
        pose.pose.rotateAround(rotation, x, y, z);
        pose.normal.rotate(rotation);
    }

    /**
     * Leaves the normal matrix as it is, unlike Minecraft's PoseStack, which also updates it
     * unless the matrix is a pure translation.
     */
    public void mulPose(Matrix4f matrix) { poses.peek().pose.mul(matrix); }

    public void pushPose() { poses.push(poses.peek().copy()); }

    public void popPose() { poses.pop(); }

    public Pose last() { return poses.peek(); }

    public boolean isEmpty() { return poses.size() == 1; }

    public void setIdentity() {
        poses.peek().pose.identity();
        poses.peek().normal.identity();
    }

    public static final class Pose {
        private final Matrix4f pose;
        private final Matrix3f normal;

        public Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f pose() { return pose; }

        public Matrix3f normal() { return normal; }

        public Vector3f transformNormal(float x, float y, float z, Vector3f out) {
            return normal.transform(x, y, z, out).normalize();
        }

        public Pose copy() { return new Pose(new Matrix4f(pose), new Matrix3f(normal)); }
    }
}
