// Stand-in for Minecraft's Tree feature (places nothing here: no world generation).
package net.minecraft.world.level.levelgen.feature;

public class TreeFeature extends Feature {
}
