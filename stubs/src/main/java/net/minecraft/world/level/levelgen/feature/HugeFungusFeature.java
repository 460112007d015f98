// Stand-in for Minecraft's HugeFungus feature (places nothing here: no world generation).
package net.minecraft.world.level.levelgen.feature;

public class HugeFungusFeature extends Feature {
}
