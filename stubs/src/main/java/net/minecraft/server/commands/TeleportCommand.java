// Stand-in for Minecraft's /teleport command (not registered by the stand-in).
package net.minecraft.server.commands;

public class TeleportCommand {
}
