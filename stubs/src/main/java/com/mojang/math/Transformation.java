// Stand-in for Minecraft's affine transformation (translation, left rotation, scale, right rotation).
package com.mojang.math;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class Transformation {
    private final Vector3f translation;
    private final Quaternionf leftRotation;
    private final Vector3f scale;
    private final Quaternionf rightRotation;

    public Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
        this.translation = translation != null ? new Vector3f(translation) : new Vector3f();
        this.leftRotation = leftRotation != null ? new Quaternionf(leftRotation) : new Quaternionf();
        this.scale = scale != null ? new Vector3f(scale) : new Vector3f(1, 1, 1);
        this.rightRotation = rightRotation != null ? new Quaternionf(rightRotation) : new Quaternionf();
    }
    /**
     * Splits the matrix with JOML's scale and unnormalized rotation and an identity right
     * rotation, while Minecraft's Transformation keeps the matrix itself and decomposes it by
     * singular value decomposition.
     */
    public Transformation(Matrix4f matrix) {
        this(matrix.getTranslation(new Vector3f()), matrix.getUnnormalizedRotation(new Quaternionf()), matrix.getScale(new Vector3f()), new Quaternionf());
    }

    public static Transformation identity() { return new Transformation(null, null, null, null); }

    public Vector3f translation() { return new Vector3f(translation); }
    public Quaternionf leftRotation() { return new Quaternionf(leftRotation); }
    public Vector3f scale() { return new Vector3f(scale); }
    public Quaternionf rightRotation() { return new Quaternionf(rightRotation); }
    public Matrix4f getMatrix() {
        return new Matrix4f().translation(translation).rotate(leftRotation).scale(scale).rotate(rightRotation);
    }
    public Matrix4f getMatrixCopy() { return getMatrix(); }
    public Transformation compose(Transformation other) { return new Transformation(getMatrix().mul(other.getMatrix())); }

    @Override public boolean equals(Object o) {
        return o instanceof Transformation t && translation.equals(t.translation) && leftRotation.equals(t.leftRotation)
            && scale.equals(t.scale) && rightRotation.equals(t.rightRotation);
    }
    @Override public int hashCode() { return java.util.Objects.hash(translation, leftRotation, scale, rightRotation); }
}
