// Stand-in for Minecraft's structure placement rule.
package net.minecraft.world.level.levelgen.structure.placement;

public abstract class StructurePlacement {
}
