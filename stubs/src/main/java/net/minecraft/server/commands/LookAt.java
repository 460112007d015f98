// Stand-in for Minecraft's teleport look-at target.
package net.minecraft.server.commands;

public interface LookAt {
}
