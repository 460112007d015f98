// Stand-in for Minecraft's hunger state: food level, saturation, exhaustion and the regeneration clock.
package net.minecraft.world.food;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;
    private float exhaustionLevel;
    private int tickTimer;

    public void eat(int nutrition, float saturationModifier) {
        foodLevel = Math.clamp(nutrition + foodLevel, 0, 20);
        saturationLevel = Math.clamp(nutrition * saturationModifier * 2.0F + saturationLevel, 0.0F, foodLevel);
    }

    public void eat(FoodProperties food) {
        foodLevel = Math.clamp(food.nutrition() + foodLevel, 0, 20);
        saturationLevel = Math.clamp(food.saturation() + saturationLevel, 0.0F, foodLevel);
    }

    public void tick(ServerPlayer player) {
        ServerLevel level = player.level();
        if (exhaustionLevel > 4.0F) {
            exhaustionLevel -= 4.0F;
            if (saturationLevel > 0.0F) saturationLevel = Math.max(saturationLevel - 1.0F, 0.0F);
            else foodLevel = Math.max(foodLevel - 1, 0);
        }
        boolean naturalRegen = level.getGameRules().get(net.minecraft.world.level.gamerules.GameRules.NATURAL_HEALTH_REGENERATION);
        if (naturalRegen && saturationLevel > 0.0F && player.isHurt() && foodLevel >= 20) {
            tickTimer++;
            if (tickTimer >= 10) {
                float amount = Math.min(saturationLevel, 6.0F);
                player.heal(amount / 6.0F);
                addExhaustion(amount);
                tickTimer = 0;
            }
        } else if (naturalRegen && foodLevel >= 18 && player.isHurt()) {
            tickTimer++;
            if (tickTimer >= 80) {
                player.heal(1.0F);
                addExhaustion(6.0F);
                tickTimer = 0;
            }
        } else if (foodLevel <= 0) {
            tickTimer++;
            if (tickTimer >= 80) {
                // Starving hurts only above 10 health whatever the difficulty, unlike Minecraft,
                // which on normal also hurts down to 1 health and on hard down to death.
                if (player.getHealth() > 10.0F) player.hurtServer(level, player.damageSources().starve(), 1.0F);
                tickTimer = 0;
            }
        } else {
            tickTimer = 0;
        }
    }

    public void addExhaustion(float amount) { exhaustionLevel = Math.min(exhaustionLevel + amount, 40.0F); }
    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int foodLevel) { this.foodLevel = foodLevel; }
    public float getSaturationLevel() { return saturationLevel; }
    public void setSaturation(float saturation) { this.saturationLevel = saturation; }
    public boolean needsFood() { return foodLevel < 20; }
}
