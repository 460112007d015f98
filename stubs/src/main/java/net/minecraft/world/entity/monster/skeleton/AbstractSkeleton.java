// Stand-in for Minecraft's skeleton base: shoots an arrow at its target.
package net.minecraft.world.entity.monster.skeleton;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public abstract class AbstractSkeleton extends Monster {
    protected AbstractSkeleton(EntityType<? extends AbstractSkeleton> type, Level level) { super(type, level); }

    /** Picks the ranged or melee goal from the held weapon; the stand-in keeps no combat goals. */
    public void reassessWeaponGoal() {}

    public void performRangedAttack(LivingEntity target, float power) {
        ItemStack weapon = getMainHandItem();
        // Always a plain arrow from the main hand, and no shooting sound, unlike Minecraft, which
        // picks the projectile for the weapon in the bow hand and plays a sound.
        AbstractArrow arrow = ProjectileUtil.getMobArrow(this, new ItemStack(Items.ARROW), power, weapon);
        double dx = target.getX() - getX();
        double dy = target.getY(0.3333333333333333) - arrow.getY();
        double dz = target.getZ() - getZ();
        double distance = Math.sqrt(dx * dx + dz * dz);
        if (level() instanceof ServerLevel server) {
            Projectile.spawnProjectileUsingShoot(arrow, server, weapon, dx, dy + distance * 0.2, dz, 1.6F,
                14 - server.getDifficulty().getId() * 4);
        }
    }
}
