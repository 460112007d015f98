// Stand-in for Minecraft's projectile helpers.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import org.jspecify.annotations.Nullable;

public final class ProjectileUtil {
    private ProjectileUtil() {}

    /**
     * Always builds a plain Arrow and adds power times 0.1 to its damage, unlike Minecraft, which
     * builds the arrow from the ammo's own arrow item and sets damage from power and difficulty.
     */
    public static AbstractArrow getMobArrow(LivingEntity shooter, ItemStack ammo, float power, @Nullable ItemStack weapon) {
        Arrow arrow = new Arrow(shooter.level(), shooter, ammo.copyWithCount(1), weapon);
        arrow.setBaseDamage(arrow.getBaseDamage() + power * 0.1);
        return arrow;
    }
}
