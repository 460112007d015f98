// Stand-in for Minecraft's client position interpolation: steps an entity toward a received target position.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

public class InterpolationHandler {
    private final Entity entity;
    private int interpolationSteps;
    private int steps;
    private @Nullable Vec3 target;
    private float targetYRot;
    private float targetXRot;

    public InterpolationHandler(Entity entity) { this(entity, 3); }
    public InterpolationHandler(Entity entity, int steps) {
        this.entity = entity;
        this.interpolationSteps = steps;
    }

    public int getInterpolationSteps() { return interpolationSteps; }
    public boolean hasActiveInterpolation() { return steps > 0; }
    public @Nullable Vec3 position() { return target; }

    public void interpolateTo(Vec3 position, float yRot, float xRot) {
        if (interpolationSteps == 0) {
            entity.snapTo(position, yRot, xRot);
            cancel();
            return;
        }
        target = position;
        targetYRot = yRot;
        targetXRot = xRot;
        steps = interpolationSteps;
    }

    public void interpolate() {
        if (!hasActiveInterpolation() || target == null) return;
        double t = 1.0 / steps;
        Vec3 now = entity.position();
        entity.setPos(now.x + (target.x - now.x) * t, now.y + (target.y - now.y) * t, now.z + (target.z - now.z) * t);
        // Unlike the game, which turns the short way round, rotation steps without wrapping: going
        // from 350 toward 10 in three steps first reaches about 236.7, not 356.7.
        entity.setYRot(entity.getYRot() + (float) ((targetYRot - entity.getYRot()) * t));
        entity.setXRot(entity.getXRot() + (float) ((targetXRot - entity.getXRot()) * t));
        steps--;
    }

    public void cancel() {
        steps = 0;
        target = null;
    }
}
