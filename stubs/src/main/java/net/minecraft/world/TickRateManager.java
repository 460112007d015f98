// Stand-in for Minecraft's tick rate manager (tick rate and freezing).
package net.minecraft.world;

public class TickRateManager {
    protected float tickrate = 20.0F;
    protected boolean isFrozen;

    public float tickrate() {
        return tickrate;
    }

    public void setTickRate(float rate) {
        tickrate = Math.max(rate, 1.0F);
    }

    public boolean isFrozen() {
        return isFrozen;
    }

    public void setFrozen(boolean frozen) {
        isFrozen = frozen;
    }

    /**
     * Unlike Minecraft, this ignores stepping, which lets a frozen game still run the ticks it was
     * asked to step.
     */
    public boolean runsNormally() {
        return !isFrozen;
    }
}
