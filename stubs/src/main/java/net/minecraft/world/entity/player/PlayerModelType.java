// Stand-in for Minecraft's player model kind.
package net.minecraft.world.entity.player;

public enum PlayerModelType { SLIM, WIDE }
