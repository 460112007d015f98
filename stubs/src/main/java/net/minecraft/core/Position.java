// Stand-in for Minecraft's read-only 3D position (x, y, z as doubles).
package net.minecraft.core;

public interface Position {
    double x();
    double y();
    double z();
}
