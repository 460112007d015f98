// Stand-in for Minecraft's death protection component (totem).
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.consume_effects.ApplyStatusEffectsConsumeEffect;
import net.minecraft.world.item.consume_effects.ConsumeEffect;

public record DeathProtection(List<ConsumeEffect> deathEffects) {
    /**
     * Lacks Minecraft's first effect, which clears all status effects before these three are
     * applied.
     */
    public static final DeathProtection TOTEM_OF_UNDYING = new DeathProtection(List.of(
            new ApplyStatusEffectsConsumeEffect(List.of(
                    new MobEffectInstance(MobEffects.REGENERATION, 900, 1),
                    new MobEffectInstance(MobEffects.ABSORPTION, 100, 1),
                    new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 800, 0)))));

    public void applyEffects(ItemStack stack, LivingEntity entity) {
        for (ConsumeEffect effect : deathEffects) effect.apply(entity.level(), stack, entity);
    }
}
