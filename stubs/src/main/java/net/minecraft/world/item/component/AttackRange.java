// Stand-in for Minecraft's attack range component.
package net.minecraft.world.item.component;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public record AttackRange(float minRange, float maxRange, float minCreativeRange, float maxCreativeRange,
                          float hitboxMargin, float mobFactor) {
    public static final AttackRange DEFAULT = new AttackRange(0.0F, 3.0F, 0.0F, 5.0F, 0.3F, 1.0F);

    private boolean creative(LivingEntity entity) {
        return entity instanceof Player player && player.isCreative();
    }

    public float effectiveMinRange(LivingEntity entity) {
        return creative(entity) ? minCreativeRange : entity instanceof Player ? minRange : minRange * mobFactor;
    }

    public float effectiveMaxRange(LivingEntity entity) {
        return creative(entity) ? maxCreativeRange : entity instanceof Player ? maxRange : maxRange * mobFactor;
    }

    public boolean isInRange(LivingEntity entity, Vec3 location) {
        return isInRange(entity, location, hitboxMargin);
    }

    public boolean isInRange(LivingEntity entity, Vec3 location, double margin) {
        return inRange(entity, entity.getEyePosition().distanceTo(location), margin);
    }

    public boolean isInRange(LivingEntity entity, AABB box, double margin) {
        return inRange(entity, Math.sqrt(box.distanceToSqr(entity.getEyePosition())), margin);
    }

    private boolean inRange(LivingEntity entity, double distance, double margin) {
        return distance >= effectiveMinRange(entity) - margin && distance <= effectiveMaxRange(entity) + margin;
    }
}
