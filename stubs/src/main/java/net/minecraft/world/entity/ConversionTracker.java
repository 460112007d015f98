// Stand-in for Minecraft's mob conversion bookkeeping.
package net.minecraft.world.entity;

public class ConversionTracker {
}
