// Stand-in for Minecraft's thrown splash potion.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Nothing happens on a hit here, unlike Minecraft's splash potion, which spreads its effects
 * around the impact and then breaks.
 */
public class ThrownSplashPotion extends ThrowableItemProjectile {
    public ThrownSplashPotion(EntityType<? extends ThrownSplashPotion> type, Level level) { super(type, level); }

    public ThrownSplashPotion(Level level, LivingEntity owner, ItemStack stack) {
        super(EntityTypes.SPLASH_POTION, owner, level, stack);
    }
}
