// Stand-in for Minecraft's arm side.
package net.minecraft.world.entity;

public enum HumanoidArm { LEFT, RIGHT }
