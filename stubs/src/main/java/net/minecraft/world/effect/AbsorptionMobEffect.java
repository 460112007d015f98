// Stand-in for Minecraft's absorption effect: raises max absorption and fills it when started.
package net.minecraft.world.effect;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

class AbsorptionMobEffect extends MobEffect {
    AbsorptionMobEffect(MobEffectCategory category, int color) { super(category, color); }

    @Override public boolean applyEffectTick(ServerLevel level, LivingEntity entity, int amplifier) {
        return entity.getAbsorptionAmount() > 0.0F;
    }

    @Override public boolean shouldApplyEffectTickThisTick(int remainingDuration, int amplifier) { return true; }

    @Override public void onEffectStarted(LivingEntity entity, int amplifier) {
        entity.setAbsorptionAmount(Math.max(entity.getAbsorptionAmount(), 4 * (1 + amplifier)));
    }
}
