// Stand-in for Minecraft's instant health / instant damage effect.
package net.minecraft.world.effect;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

class HealOrHarmMobEffect extends InstantenousMobEffect {
    private final boolean isHarm;

    HealOrHarmMobEffect(MobEffectCategory category, int color, boolean isHarm) {
        super(category, color);
        this.isHarm = isHarm;
    }

    /**
     * The splash scale and Minecraft's swap of heal and harm for undead are both ignored here.
     */
    @Override public boolean applyEffectTick(ServerLevel level, LivingEntity entity, int amplifier) {
        if (isHarm) entity.hurtServer(level, entity.damageSources().magic(), 6 << amplifier);
        else entity.heal(Math.max(4 << amplifier, 0));
        return true;
    }
}
