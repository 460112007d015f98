/*
 * Wraps Entity.move so that, when an entity's gravity points anywhere but down, collision flags
 * and on-ground state are recomputed in the gravity frame. It first predicts the movement the move
 * will attempt: scaled by the stuck-speed multiplier, then backed off from edges. It then lets the
 * original move run and compares the prediction with the real displacement, after rotating both
 * into the gravity frame. A gap along local y counts as a vertical collision, and a gap along
 * local x or z counts as a horizontal one.
 */
package com.bridaza.gravitychanger.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.bridaza.gravitychanger.util.GravityDirectionUtil;
import com.bridaza.gravitychanger.util.RotationUtil;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(Entity.class)
public abstract class EntityMixin {
    @Shadow
    protected Vec3 stuckSpeedMultiplier;

    @Shadow
    protected abstract Vec3 maybeBackOffFromEdge(Vec3 vec, MoverType mover);

    @WrapMethod(method = "move")
    private void crystalbound$groundAlongGravity(MoverType type, Vec3 movement, Operation<Void> original) {
        Entity entity = (Entity) (Object) this;
        Direction direction = GravityDirectionUtil.getGravityDirection(entity);
        // Normal gravity and no-clip entities keep the result of the original move untouched.
        if (direction == Direction.DOWN || entity.noPhysics) {
            original.call(type, movement);
            return;
        }

        Vec3 before = entity.position();
        Vec3 expected = movement;
        // A zero multiplier means none is set; scaling by it would shrink the prediction to
        // nothing.
        if (this.stuckSpeedMultiplier.lengthSqr() > 1.0E-7) {
            expected = expected.multiply(this.stuckSpeedMultiplier);
        }
        // Without this, a stop at a ledge would show up as a gap between prediction and result and
        // read as a collision.
        expected = this.maybeBackOffFromEdge(expected, type);
        // The original move still receives the raw movement; the prediction is used only for the
        // comparison below.
        original.call(type, movement);
        Vec3 moved = entity.position().subtract(before);
        Vec3 local = RotationUtil.vecWorldToPlayer(expected, direction);
        Vec3 actual = RotationUtil.vecWorldToPlayer(moved, direction);
        // For example, expected local (0.2, -0.08, 0) and moved (0.2, 0, 0) differ by 0.08 in y
        // only, so only verticalCollision is set.
        entity.horizontalCollision = Math.abs(local.x - actual.x) > 1.0E-6
                || Math.abs(local.z - actual.z) > 1.0E-6;
        entity.verticalCollision = Math.abs(local.y - actual.y) > 1.0E-6;
        // Only a blocked move towards local down counts as landing; a blocked move away from
        // gravity does not.
        entity.verticalCollisionBelow = entity.verticalCollision && local.y < 0.0;
        entity.setOnGroundWithMovement(entity.verticalCollisionBelow, entity.horizontalCollision, moved);
    }
}
