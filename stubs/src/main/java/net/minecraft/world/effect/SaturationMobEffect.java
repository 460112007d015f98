// Stand-in for Minecraft's saturation effect: feeds a player each tick.
package net.minecraft.world.effect;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

class SaturationMobEffect extends InstantenousMobEffect {
    SaturationMobEffect(MobEffectCategory category, int color) { super(category, color); }

    @Override public boolean applyEffectTick(ServerLevel level, LivingEntity entity, int amplifier) {
        if (entity instanceof Player player) player.getFoodData().eat(amplifier + 1, 1.0F);
        return true;
    }
}
