// Stand-in for Minecraft's spawn placement rules.
package net.minecraft.world.entity;

public final class SpawnPlacements {
    private SpawnPlacements() {}
}
