// Stand-in for Minecraft's projectile deflection.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.util.RandomSource;

@FunctionalInterface
public interface ProjectileDeflection {
    ProjectileDeflection NONE = (projectile, entity, random) -> {};

    void deflect(Projectile projectile, Entity entity, RandomSource random);
}
