// Stand-in for Minecraft's regeneration effect: heals one point every 50 >> amplifier ticks.
package net.minecraft.world.effect;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

class RegenerationMobEffect extends MobEffect {
    RegenerationMobEffect(MobEffectCategory category, int color) { super(category, color); }

    @Override public boolean applyEffectTick(ServerLevel level, LivingEntity entity, int amplifier) {
        if (entity.getHealth() < entity.getMaxHealth()) entity.heal(1.0F);
        return true;
    }

    @Override public boolean shouldApplyEffectTickThisTick(int remainingDuration, int amplifier) {
        int interval = 50 >> amplifier;
        return interval == 0 || remainingDuration % interval == 0;
    }
}
