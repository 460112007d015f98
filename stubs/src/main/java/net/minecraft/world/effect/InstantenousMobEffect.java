// Stand-in for Minecraft's instant status effect.
package net.minecraft.world.effect;

public class InstantenousMobEffect extends MobEffect {
    public InstantenousMobEffect(MobEffectCategory category, int color) { super(category, color); }

    @Override public boolean isInstantaneous() { return true; }
    @Override public boolean shouldApplyEffectTickThisTick(int remainingDuration, int amplifier) { return remainingDuration >= 1; }
}
