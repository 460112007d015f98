// Stand-in for Minecraft's container vehicle.
package net.minecraft.world.entity.vehicle;

public interface ContainerEntity {
}
