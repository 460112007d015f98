// Stand-in for Minecraft's crossbow.
package net.minecraft.world.item;

import java.util.function.Predicate;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.phys.Vec3;

public class CrossbowItem extends ProjectileWeaponItem {
    public CrossbowItem(Properties properties) {
        super(properties);
    }

    public static boolean isCharged(ItemStack stack) {
        ChargedProjectiles charged = stack.getOrDefault(DataComponents.CHARGED_PROJECTILES, ChargedProjectiles.EMPTY);
        return !charged.isEmpty();
    }

    /** Ticks of drawing before a crossbow is charged. */
    public static int getChargeDuration(ItemStack stack, LivingEntity entity) {
        // This stays fixed at 25 here, ignoring the Quick Charge enchantment that shortens the
        // charge in Minecraft.
        return 25;
    }

    @Override
    public Predicate<ItemStack> getSupportedHeldProjectiles() {
        return ARROW_OR_FIREWORK;
    }

    @Override
    public Predicate<ItemStack> getAllSupportedProjectiles() {
        return ARROW_ONLY;
    }

    @Override
    public int getDefaultProjectileRange() {
        return 8;
    }

    /** Fires the charged arrows along the shooter's look (or at the target) and empties the crossbow. */
    public void performShooting(ServerLevel level, LivingEntity shooter, InteractionHand hand, ItemStack weapon,
                                float velocity, float inaccuracy, LivingEntity target) {
        ChargedProjectiles charged = weapon.set(DataComponents.CHARGED_PROJECTILES, ChargedProjectiles.EMPTY);
        if (charged == null || charged.isEmpty()) return;
        Vec3 direction = target != null
                ? target.getBoundingBox().getCenter().subtract(shooter.getEyePosition())
                : shooter.getLookAngle();
        // Unlike Minecraft, charged fireworks are skipped and multishot arrows are not spread:
        // they all fly along one line.
        for (ItemStack ammo : charged.getItems()) {
            if (!ammo.is(Items.ARROW)) continue;
            Arrow arrow = new Arrow(level, shooter, ammo.copyWithCount(1), weapon);
            arrow.shoot(direction.x, direction.y, direction.z, velocity, inaccuracy);
            level.addFreshEntity(arrow);
        }
        // Wear is one point per volley here, whereas Minecraft charges it for each projectile
        // fired.
        weapon.hurtAndBreak(1, shooter, hand);
    }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return ItemUseAnimation.CROSSBOW;
    }
}
