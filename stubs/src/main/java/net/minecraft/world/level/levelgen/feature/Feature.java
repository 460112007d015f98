// Stand-in for Minecraft's world generation feature (places nothing here: no world generation).
package net.minecraft.world.level.levelgen.feature;

public abstract class Feature {
}
