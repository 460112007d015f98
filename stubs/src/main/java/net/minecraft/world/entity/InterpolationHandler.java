// Stand-in for Minecraft's client position interpolation.
package net.minecraft.world.entity;

public class InterpolationHandler {
    public InterpolationHandler(Entity entity, int steps) {}
}
