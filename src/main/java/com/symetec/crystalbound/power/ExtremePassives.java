/*
 * Applies the passive bonuses of the Shadow dome and an empowered Worldroot: speed and
 * attack-damage modifiers refreshed by attributes, an extra resistance factor applied in resist,
 * and periodic food restoration in the sustain methods. Shadow bonuses require being alive, not
 * spectating, inside a shadow dome, not impaired and not challenge-blocked, while Worldroot
 * bonuses follow WorldrootPower.empowered.
 */
package com.symetec.crystalbound.power;

import com.symetec.crystalbound.Crystalbound;
import com.symetec.crystalbound.challenge.ChallengeLocks;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.food.FoodData;

/**
 * Passive attribute, damage resistance and hunger effects of the extreme crystals.
 */
public final class ExtremePassives {
    private ExtremePassives() {}

    private static boolean shadow(ServerPlayer player) {
        return player.isAlive() && !player.isSpectator()
                && PowerService.state(player).has(Power.SHADOW)
                && ShadowRealms.insideDome(player)
                && !TimeStop.impaired(player)
                && !ChallengeLocks.extremeUseBlocked(player);
    }

    public static void attributes(ServerPlayer player) {
        MobEffectInstance speed = player.getEffect(MobEffects.SPEED);
        // Each Speed effect level adds 0.2 to this divisor, so with Speed II the Shadow bonus
        // becomes 0.4 / 1.4, about 0.286 of base speed.
        double speedMultiplier = 1.0 + (speed == null ? 0.0 : 0.2 * (speed.getAmplifier() + 1));
        modifier(player, Attributes.MOVEMENT_SPEED, "shadow_speed", shadow(player),
                0.4 / speedMultiplier,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        modifier(player, Attributes.ATTACK_DAMAGE, "shadow_strength", shadow(player),
                6.0,
                AttributeModifier.Operation.ADD_VALUE);
        modifier(player, Attributes.MOVEMENT_SPEED, "forest_speed", WorldrootPower.empowered(player),
                0.6 / speedMultiplier,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        modifier(player, Attributes.ATTACK_DAMAGE, "forest_strength", WorldrootPower.empowered(player),
                3.0,
                AttributeModifier.Operation.ADD_VALUE);
    }

    private static void modifier(ServerPlayer player, Holder<Attribute> attribute, String key,
                                 boolean active, double amount,
                                 AttributeModifier.Operation operation) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance == null) return;
        Identifier id = Crystalbound.id(key);
        AttributeModifier current = instance.getModifier(id);
        // The amount changes with the Speed effect, so a stored modifier whose amount differs is
        // removed and re-added with the new value; the tolerance ignores floating-point noise.
        if (current != null && (!active || Math.abs(current.amount() - amount) > 1.0e-9)) {
            instance.removeModifier(id);
        }
        if (active && instance.getModifier(id) == null) {
            instance.addTransientModifier(new AttributeModifier(id, amount, operation));
        }
    }

    public static float resist(ServerPlayer player, DamageSource source, float amount) {
        if (source.is(DamageTypeTags.BYPASSES_RESISTANCE)) return amount;
        int added = (shadow(player) ? 2 : 0) + (WorldrootPower.empowered(player) ? 2 : 0);
        if (added == 0) return amount;
        MobEffectInstance resistance = player.getEffect(MobEffects.RESISTANCE);
        int existing = resistance == null ? 0 : resistance.getAmplifier() + 1;
        return amount * (float) (Math.max(0.0, 1.0 - 0.2 * (existing + added))
                / Math.max(0.2, 1.0 - 0.2 * existing));
    }

    /**
     * Once every 20 ticks adds 1 food point with a saturation modifier of 0.5.
     */
    public static void sustain(ServerPlayer player) {
        if (player.tickCount % 20 == 0) {
            player.getFoodData().eat(1, 0.5F);
        }
    }

    /**
     * Between the 20-tick feedings, at tick counts divisible by 10 but not 20, saturation rises by
     * 1, capped at the current food level.
     */
    public static void sustainShadowDome(ServerPlayer player) {
        if (player.tickCount % 20 == 0) {
            sustain(player);
        } else if (player.tickCount % 10 == 0) {
            FoodData food = player.getFoodData();
            food.setSaturation(Math.min(food.getFoodLevel(), food.getSaturationLevel() + 1.0F));
        }
    }

    /**
     * Same 20-tick cadence as sustain, but with a saturation modifier of 2.0.
     */
    public static void sustainForest(ServerPlayer player) {
        if (player.tickCount % 20 == 0) {
            player.getFoodData().eat(1, 2.0F);
        }
    }
}
