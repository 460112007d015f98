// Stand-in for Minecraft's camera (position, rotation and the entity it follows, kept in fields; view vectors from the rotation).
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public class Camera {
    private static final float DEG = (float) (Math.PI / 180.0);
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private Entity entity;
    private boolean detached;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, -1.0F);
    private final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f left = new Vector3f(-1.0F, 0.0F, 0.0F);
    private final Matrix4f projection = new Matrix4f();

    public Vec3 position() { return position; }
    public float xRot() { return xRot; }
    public float yRot() { return yRot; }
    public Entity entity() { return entity; }
    public boolean isDetached() { return detached; }
    public Quaternionf rotation() { return rotation; }
    public Vector3fc forwardVector() { return forwards; }
    public Vector3fc upVector() { return up; }
    public Vector3fc leftVector() { return left; }

    public void setPosition(Vec3 position) { this.position = position; }

    public void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
        rotation.rotationYXZ((float) Math.PI - yRot * DEG, -xRot * DEG, 0.0F);
        forwards.set(0.0F, 0.0F, -1.0F).rotate(rotation);
        up.set(0.0F, 1.0F, 0.0F).rotate(rotation);
        left.set(-1.0F, 0.0F, 0.0F).rotate(rotation);
    }

    public void setEntity(Entity entity) { this.entity = entity; }

    /** Follows an entity: its eye position and its view rotation. */
    public void setup(Entity entity, float partialTick) {
        this.entity = entity;
        if (entity == null) return;
        // The detached flag is not read here, so the camera always sits at the eye; in the game, a
        // detached (third-person) camera is moved back from the eye.
        setPosition(entity.getEyePosition(partialTick));
        setRotation(entity.getYRot(partialTick), entity.getXRot(partialTick));
    }
    public void setDetached(boolean detached) { this.detached = detached; }
    public void setProjection(Matrix4f matrix) { projection.set(matrix); }

    public Matrix4f getViewRotationMatrix(Matrix4f dest) {
        return dest.rotation(new Quaternionf(rotation).conjugate());
    }

    public Matrix4f getViewRotationProjectionMatrix(Matrix4f dest) {
        return dest.set(projection).mul(getViewRotationMatrix(new Matrix4f()));
    }
}
