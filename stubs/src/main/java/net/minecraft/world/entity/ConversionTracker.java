// Stand-in for Minecraft's tracker of a mob's pending conversion (zombie to drowned, skeleton to stray, ...).
package net.minecraft.world.entity;

public class ConversionTracker {
    private final Mob mob;
    private int conversionTime = -1;

    public ConversionTracker(Mob mob) { this.mob = mob; }

    public boolean isConverting() { return conversionTime >= 0; }
    public void startConversion(int time) { conversionTime = time; }
}
